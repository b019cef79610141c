// The start command (not a test): starts the stand-in of the ride service's server and of
// Google's Directions (StubServer), points the app at it, launches SplashActivity under
// Robolectric and prints the screen it leads to with its visible texts.
// Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package com.briteno.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briteno.ui.activity.SplashActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @BeforeClass
    public static void startServer() {
        StubServer.shared();
    }

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.shared();
        System.out.println("Server stand-in: " + server.url() + " (sign in as driver1 / secret123)");
        Robolectric.buildActivity(SplashActivity.class).setup();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            System.out.println("SplashActivity opened no other screen.");
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen =
                (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("Screen shown: " + screen.getName());
        print(activity.getWindow().getDecorView());
    }

    /** Prints each visible TextView (EditText and Button are TextViews) with its text and hint. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            String text = String.valueOf(t.getText()).trim();
            String hint = t.getHint() == null ? "" : t.getHint().toString().trim();
            if (!text.isEmpty() || !hint.isEmpty()) {
                System.out.println("  " + t.getClass().getSimpleName() + ": \"" + text + "\""
                        + (hint.isEmpty() ? "" : " (hint: \"" + hint + "\")"));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
