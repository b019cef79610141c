/*
 * Checks the launcher's branch on sign-in state. With no stored token, the splash screen opens
 * login and finishes. After signIn(), a second launch goes straight to the passcode screen in
 * check mode.
 */
package com.briteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briteno.ui.activity.ChangePinActivity;
import com.briteno.ui.activity.LoginActivity;
import com.briteno.ui.activity.SplashActivity;
import com.briteno.utils.Constent;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensLoginWithoutTokenAndThePasscodeCheckWithOne() throws Exception {
        SplashActivity splash = launch(SplashActivity.class);
        follow(LoginActivity.class);
        assertTrue(splash.isFinishing());

        signIn();
        launch(SplashActivity.class);
        ChangePinActivity pin = follow(ChangePinActivity.class);
        assertEquals("check_pin", pin.getIntent().getStringExtra(Constent.PIN_REQUEST_FOR));
    }
}
