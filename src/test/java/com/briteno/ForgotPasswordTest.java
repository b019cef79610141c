/*
 * Checks the forgot-password screen, reached from the login screen, against the stub server. A
 * registered driver's email gets the success message, and an address the server does not know gets
 * its error text.
 */
package com.briteno;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.briteno.ui.activity.ForgotPassword;
import com.briteno.ui.activity.LoginActivity;
import com.briteno.ui.activity.SplashActivity;

import org.junit.Test;

public class ForgotPasswordTest extends AppTestBase {

    /**
     * Types the address and taps send. Each call overwrites whatever the field already held, so
     * one screen can send twice.
     */
    private void send(ForgotPassword screen, String email) {
        ((EditText) screen.findViewById(R.id.fp_email)).setText(email);
        screen.findViewById(R.id.fp_send).performClick();
    }

    @Test
    public void registeredEmailGetsTheServersAnswerAndAnUnknownOneItsError() {
        launch(SplashActivity.class);
        LoginActivity login = follow(LoginActivity.class);
        login.findViewById(R.id.login_user_forgot_pswd).performClick();
        ForgotPassword screen = follow(ForgotPassword.class);

        // The address comes from the stub server's own driver record, so the server is sure to
        // know it.
        send(screen, server.driver(2).get("email").getAsString());
        assertEquals("We have e-mailed your password reset link!", waitForSnackbar(screen));

        send(screen, "nobody@example.com");
        String unknown = "We can't find a user with that e-mail address.";
        // The success snackbar from the first send may still be up, so this polls until the text
        // becomes the error instead of taking the first snackbar it sees.
        waitFor("the unknown-email error", () -> unknown.equals(snackbarText(screen)));
    }
}
