/*
 * Drives the sign-in screen through its UI against the test server. loginWith() starts from the
 * splash screen, fills both fields and clicks log in. Each test then checks where the app went and
 * what MySharedPreference holds. A good login stores the user id, a token and the user JSON and
 * opens the passcode check. A wrong password must leave the token empty, and empty fields must
 * start no screen.
 */
package com.briteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.briteno.ui.activity.ChangePinActivity;
import com.briteno.ui.activity.LoginActivity;
import com.briteno.ui.activity.SplashActivity;
import com.briteno.utils.Constent;
import com.briteno.utils.MySharedPreference;

import org.json.JSONObject;
import org.junit.Test;

public class SignInTest extends AppTestBase {

    private LoginActivity loginWith(String username, String password) {
        // Each call begins at SplashActivity, which without a stored token moves on to
        // LoginActivity.
        launch(SplashActivity.class);
        LoginActivity login = follow(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_user_name)).setText(username);
        ((EditText) login.findViewById(R.id.login_user_pswd)).setText(password);
        login.findViewById(R.id.login_user_login).performClick();
        return login;
    }

    @Test
    public void seedAccountSignsInAndOpensThePasscodeCheck() throws Exception {
        LoginActivity login = loginWith("driver1", "secret123");
        ChangePinActivity pin = follow(ChangePinActivity.class);
        // The passcode screen opens in check mode, and the login screen finishes behind it.
        assertEquals("check_pin", pin.getIntent().getStringExtra(Constent.PIN_REQUEST_FOR));
        assertTrue(login.isFinishing());
        MySharedPreference prefs = new MySharedPreference(app);
        assertEquals("1", prefs.getString(prefs.USER_ID));
        // Only that some token was stored is checked, not its value.
        assertNotEquals("", prefs.getString(prefs.ACCESS_TOKEN));
        JSONObject user = new JSONObject(prefs.getString(prefs.USER_DATA));
        // The stored user JSON carries the seed driver's email as the server knows it.
        assertEquals(server.driver(1).get("email").getAsString(), user.getString("email"));
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        LoginActivity login = loginWith("driver1", "wrong");
        assertEquals("Invalid username or password", waitForSnackbar(login));
        // No token is stored after the failed attempt.
        assertEquals("", new MySharedPreference(app).getString("access_token"));
    }

    /** Each empty-field case has its own text, and none reaches the server. */
    @Test
    public void emptyFieldsGetTheirOwnMessages() {
        String[][] cases = {{"", "", "Please enter Username And Password"},
                {"", "secret123", "Please enter Username"}, {"driver1", "", "Please enter Password"}};
        for (String[] c : cases) {
            LoginActivity login = loginWith(c[0], c[1]);
            assertEquals(c[2], waitForSnackbar(login));
            idle();
            // No screen is started after the message, so the login screen stays where it is.
            assertEquals(null, nextStarted());
        }
    }
}
