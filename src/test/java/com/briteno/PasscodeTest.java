/*
 * Covers the keypad screen ChangePinActivity in its three uses. It creates a passcode on the first
 * run after sign-in, demands it on later launches, and changes it from the profile. The passcode
 * is stored under "PIN" in MySharedPreference. press taps keys from a short script and then idles
 * once, shown reads back the four digit boxes, and dashboardStarted waits for the dashboard intent
 * that marks a passed check.
 */
package com.briteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.briteno.ui.activity.ChangePinActivity;
import com.briteno.ui.activity.DashboardActivity;
import com.briteno.ui.activity.SplashActivity;
import com.briteno.ui.activity.UserProfileActivity;
import com.briteno.utils.Constent;
import com.briteno.utils.MySharedPreference;

import org.junit.Test;

import java.time.Duration;

public class PasscodeTest extends AppTestBase {
    /**
     * Indexed by digit, so KEYS[d] is the key for digit d.
     */
    private static final int[] KEYS = {R.id.CP_num0, R.id.CP_num1, R.id.CP_num2, R.id.CP_num3, R.id.CP_num4,
            R.id.CP_num5, R.id.CP_num6, R.id.CP_num7, R.id.CP_num8, R.id.CP_num9};

    /** Presses the keypad: digits, 'C' for clear, 'S' for save/done. */
    private static void press(ChangePinActivity pin, String keys) {
        for (char k : keys.toCharArray()) {
            // Only digits, 'C' and 'S' are allowed. Any other character gives an index outside 0
            // to 9 and throws.
            int id = k == 'C' ? R.id.CP_num_c : k == 'S' ? R.id.CP_save : KEYS[k - '0'];
            pin.findViewById(id).performClick();
        }
        // A single idle after the whole script runs what the taps posted.
        idle();
    }

    private static String shown(ChangePinActivity pin) {
        StringBuilder s = new StringBuilder();
        // Empty boxes add nothing, so the result holds only the digits entered.
        for (int id : new int[]{R.id.CP_pin_1, R.id.CP_pin_2, R.id.CP_pin_3, R.id.CP_pin_4}) {
            s.append(((TextView) pin.findViewById(id)).getText());
        }
        return s.toString();
    }

    private ChangePinActivity fromLauncher() {
        launch(SplashActivity.class);
        return follow(ChangePinActivity.class);
    }

    private void dashboardStarted() {
        // A one-slot array lets the lambda hand out the intent it drained, since a lambda cannot
        // assign a local variable.
        Intent[] found = new Intent[1];
        waitFor("the Dashboard to start", () -> {
            Intent next = nextStarted();
            found[0] = next;
            return next != null;
        });
        assertEquals(DashboardActivity.class.getName(), found[0].getComponent().getClassName());
        // The dashboard is expected to be started with the check-pin flag set.
        assertTrue(found[0].getBooleanExtra(Constent.CHECK_PIN, false));
    }

    @Test
    public void firstRunCreatesThePasscodeAndLaterRunsNeedIt() throws Exception {
        // Signing in with no passcode is what makes the screen offer to create one.
        signIn("driver1", "secret123", null);
        ChangePinActivity pin = fromLauncher();
        assertEquals("Create Passcode", ((TextView) pin.findViewById(R.id.CP_title)).getText().toString());
        press(pin, "4711S");
        dashboardStarted();
        assertTrue(pin.isFinishing());
        assertEquals("4711", new MySharedPreference(app).getString("PIN"));

        pin = fromLauncher();
        // Once a passcode is stored, the save key reads "Done".
        assertEquals("Done", ((TextView) pin.findViewById(R.id.CP_save)).getText().toString());
        press(pin, "4711S");
        dashboardStarted();   // after the app's server answered Ping
        assertTrue(pin.isFinishing());
    }

    /** Later runs: a wrong passcode and an incomplete one are refused with their own texts. */
    @Test
    public void wrongOrIncompletePasscodeIsRefused() throws Exception {
        signIn();   // passcode 1234
        ChangePinActivity pin = fromLauncher();
        // Three digits are refused with the field message. The digits stay, so "5" below completes
        // 1235, which is wrong.
        press(pin, "123S");
        assertEquals("Please enter passcode", ((TextView) pin.findViewById(R.id.CP_ph_msg)).getText().toString());
        press(pin, "5S");
        assertEquals("Pass code does not match", waitForSnackbar(pin));
        // Two seconds of main-looper time pass, and still nothing is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(nextStarted());
        assertEquals("1234", new MySharedPreference(app).getString("PIN"));
    }

    /** C takes back the last digit wherever the cursor is; a fifth digit is ignored. */
    @Test
    public void keypadTypesAndClearsTheLastDigit() throws Exception {
        signIn();
        ChangePinActivity pin = fromLauncher();
        press(pin, "12");
        assertEquals("12", shown(pin));
        press(pin, "C");
        assertEquals("1", shown(pin));
        press(pin, "345");
        assertEquals("1345", shown(pin));
        press(pin, "6");
        assertEquals("1345", shown(pin));
        press(pin, "CC");
        assertEquals("13", shown(pin));
        press(pin, "9");
        assertEquals("139", shown(pin));
        // Five clears on three digits empty the boxes, and the extra clears do nothing. Only the 2
        // remains.
        press(pin, "CCCCC2");
        assertEquals("2", shown(pin));
    }

    @Test
    public void profileChangesThePasscodeAndGoesBack() throws Exception {
        // The profile page is reached from the dashboard drawer, so this runs signed in with a
        // passcode already set.
        openDashboard().findViewById(R.id.nav_holder_profile).performClick();
        UserProfileActivity profile = follow(UserProfileActivity.class);
        profile.findViewById(R.id.user_profile_change_pin).performClick();
        ChangePinActivity pin = follow(ChangePinActivity.class);
        press(pin, "9876S");
        assertEquals("Pass code successfully changed", waitForSnackbar(pin));
        assertEquals("9876", new MySharedPreference(app).getString("PIN"));
        // The screen closes on its own within a second of the success message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(pin.isFinishing());
    }
}
