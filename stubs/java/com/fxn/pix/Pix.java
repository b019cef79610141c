// Stand-in for the Pix image picker: starts PixActivity, which answers with the picked image's file path.
package com.fxn.pix;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

public class Pix {
    public static final String IMAGE_RESULTS = "image_results";

    private Pix() {
    }

    public static void start(FragmentActivity activity, Options options) {
        Intent intent = new Intent(activity, PixActivity.class).putExtra(PixActivity.EXTRA_PATH, options.path);
        activity.startActivityForResult(intent, options.requestCode);
    }
}
