// Stand-in for the Pix picker screen: lets the system picker choose an image, copies it into a
// file under the cache folder (Options path) and answers with [path] in Pix.IMAGE_RESULTS.
package com.fxn.pix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class PixActivity extends Activity {
    static final String EXTRA_PATH = "com.fxn.pix.path";
    private static final int PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // Opens the system content picker for one existing image; unlike Pix's own camera
            // screen, nothing is captured and the Options count is not applied.
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(pick, PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        File file = resultCode == RESULT_OK && data != null && data.getData() != null ? copy(data.getData()) : null;
        if (file == null) {
            setResult(RESULT_CANCELED);
        } else {
            ArrayList<String> paths = new ArrayList<>();
            paths.add(file.getAbsolutePath());
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(Pix.IMAGE_RESULTS, paths));
        }
        finish();
    }

    private File copy(Uri uri) {
        String path = getIntent().getStringExtra(EXTRA_PATH);
        File dir = new File(getCacheDir(), path == null ? "" : path);
        dir.mkdirs();
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + "." + extension(uri));
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null) throw new IOException("no stream");
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return file;
        } catch (Exception e) {
            file.delete();
            return null;
        }
    }

    private String extension(Uri uri) {
        try {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
            return ext == null ? "jpg" : ext;
        } catch (RuntimeException e) {
            return "jpg";
        }
    }
}
