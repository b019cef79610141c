/*
 * Checks how a session is ended once the same driver signs in elsewhere. The test opens the
 * Dashboard, logs in again over HTTP so the server keeps only the new token, then opens the
 * history screen, whose request still carries the old token. It expects the fixed alert, and after
 * its positive button Login opens, history finishes and the stored token and user id are empty.
 */
package com.briteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.briteno.ui.activity.DashboardActivity;
import com.briteno.ui.activity.LoginActivity;
import com.briteno.ui.activity.YourHikeActivity;
import com.briteno.utils.MySharedPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ForcedLogoutTest extends AppTestBase {

    /** The same driver signs in on a second device: the server keeps only that device's token. */
    private void signInOnSecondDevice() throws Exception {
        // Unlike signIn, this stores nothing in preferences, so the app keeps its first token.
        Request request = new Request.Builder().url(server.url() + "/api/login")
                .post(new FormBody.Builder().add("username", "driver1").add("password", "secret123").build())
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(response.body().string().contains("access_token"));
        }
    }

    private static String text(Dialog dialog) {
        TextView view = dialog.findViewById(android.R.id.message);
        // Gives "" when the dialog has no message view, so the wait can compare strings without a
        // null check.
        return view == null ? "" : view.getText().toString();
    }

    @Test
    public void staleTokenShowsTheAlertClearsTheSessionAndOpensLogin() throws Exception {
        DashboardActivity dashboard = openDashboard();   // this device, signed in
        signInOnSecondDevice();
        dashboard.findViewById(R.id.ll_history).performClick();
        YourHikeActivity history = follow(YourHikeActivity.class);

        String message = "This account use on another device, To use on this device please try to login again.";
        // The alert appears only after the network answer, so the wait polls the latest dialog
        // until it is an AlertDialog that is showing with exactly this message.
        waitFor("the logout alert", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && message.equals(text(ShadowDialog.getLatestDialog())));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        follow(LoginActivity.class);
        assertTrue(history.isFinishing());
        MySharedPreference prefs = new MySharedPreference(app);
        assertEquals("", prefs.getString(prefs.ACCESS_TOKEN));
        assertEquals("", prefs.getString(prefs.USER_ID));
    }
}
