package com.briteno;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briteno.locationservices.LocationUpdatesService;
import com.briteno.stub.StubServer;
import com.briteno.superclass.MyApplication;
import com.briteno.ui.activity.ChangePinActivity;
import com.briteno.ui.activity.DashboardActivity;
import com.briteno.utils.Constent;
import com.briteno.utils.MySharedPreference;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** What every test shares: the server stand-in, the app, waiting, and finding screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StubServer server;
    protected MyApplication app;

    @BeforeClass
    public static void startServer() {
        server = StubServer.shared();
    }

    @Before
    public void setUpApp() {
        server.reset();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // Android creates the manifest's content providers at start; Robolectric leaves them.
        Robolectric.setupContentProvider(PicassoProvider.class);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA);
    }

    /**
     * Each test's application has its own socket; close it without a last disconnect event, so no
     * old app hears later events or posts to the next test's main looper.
     */
    @After
    public void closeSocket() throws Exception {
        Field field = MyApplication.class.getDeclaredField("mSocket");
        field.setAccessible(true);
        Socket socket = (Socket) field.get(app);
        if (socket != null) {
            socket.off();
            socket.disconnect();
        }
        // IO keeps one Manager (and its Socket, with every listener) per host for the JVM: forget it.
        Field managers = IO.class.getDeclaredField("managers");
        managers.setAccessible(true);
        ((java.util.Map<?, ?>) managers.get(null)).clear();
    }

    /** Signs in over the server's login as LoginActivity does, and stores what it stores. */
    protected String signIn(String username, String password, String pin) throws Exception {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(server.url() + "/api/login")
                .post(new FormBody.Builder().add("username", username).add("password", password).build())
                .build();
        JSONObject answer;
        try (Response response = client.newCall(request).execute()) {
            answer = new JSONObject(response.body().string());
        }
        MySharedPreference prefs = new MySharedPreference(app);
        prefs.putString(prefs.ACCESS_TOKEN, answer.getString("access_token"));
        prefs.putString(prefs.USER_DATA, answer.getString("user"));
        prefs.putString(prefs.USER_ID, answer.getJSONObject("user").getString("id"));
        if (pin != null) prefs.putString("PIN", pin);
        return answer.getString("access_token");
    }

    protected String signIn() throws Exception {
        return signIn("driver1", "secret123", "1234");
    }

    /**
     * Signs in as driver1, passes the passcode check on the keypad and returns the Dashboard once
     * its socket is connected. Robolectric binds no service by itself, so the Dashboard's binding
     * gets a real LocationUpdatesService's binder.
     */
    protected DashboardActivity openDashboard() throws Exception {
        signIn();
        Intent bind = new Intent(app, LocationUpdatesService.class);
        LocationUpdatesService service = Robolectric.buildService(LocationUpdatesService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationUpdatesService.class), service.onBind(bind));
        ChangePinActivity pin = launch(ChangePinActivity.class,
                new Intent(app, ChangePinActivity.class).putExtra(Constent.PIN_REQUEST_FOR, "check_pin"));
        enterPin(pin);
        DashboardActivity dashboard = follow(DashboardActivity.class);
        waitFor("the driver's socket", () -> server.connected(1));
        return dashboard;
    }

    /** Keys in driver1's passcode, 1234, and saves. */
    protected static void enterPin(ChangePinActivity pin) {
        for (int key : new int[] {R.id.CP_num1, R.id.CP_num2, R.id.CP_num3, R.id.CP_num4, R.id.CP_save}) {
            pin.findViewById(key).performClick();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    protected static <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** The next screen the app started, or null. */
    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Waits for the app to start the given screen and builds it from that intent. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Class<T> screen) {
        Intent[] found = new Intent[1];
        waitFor(screen.getSimpleName() + " to start", () -> {
            Intent next = nextStarted();
            while (next != null && (next.getComponent() == null || !screen.getName().equals(next.getComponent().getClassName()))) {
                next = nextStarted();
            }
            found[0] = next;
            return next != null;
        });
        return launch(screen, found[0]);
    }

    /** The text of the snackbar shown over the activity, or null. */
    protected static String snackbarText(Activity activity) {
        TextView view = find(activity.getWindow().getDecorView(), R.id.snackbar_text);
        return view == null ? null : view.getText().toString();
    }

    protected static String waitForSnackbar(Activity activity) {
        waitFor("a snackbar", () -> snackbarText(activity) != null);
        return snackbarText(activity);
    }

    private static TextView find(View view, int id) {
        if (view.getId() == id && view instanceof TextView) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                TextView found = find(group.getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }
}
