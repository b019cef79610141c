/*
 * Runs the whole app against the stub server. dashboard() opens the Dashboard, starts the
 * GoogleService it asked for and waits for the app's socket. Tests then act as the GPS (fix), the
 * main-looper clock (pass) and the server side (status, dailyTime and server calls). Assertions
 * read both what the screens and notifications show and what the server stores.
 */
package com.briteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.briteno.customviews.SwitchButtonGreen;
import com.briteno.locationservices.GoogleService;
import com.briteno.locationservices.LocationUpdatesService;
import com.briteno.pojo.DriverCarPojo;
import com.briteno.ui.activity.*;
import com.briteno.utils.Constent;
import com.briteno.utils.MySharedPreference;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DashTest extends AppTestBase {
    /**
     * The exact snackbar text shown while the app's socket is down;
     * socketStateShowsAndSelfDisconnectReconnects compares against it.
     */
    private static final String OFFLINE = "Please Check your internet Connection and try again.";

    /** From the launcher (openDashboard); the test plays the system and runs the GoogleService the Dashboard starts. */
    private DashboardActivity dashboard() throws Exception {
        DashboardActivity dashboard = openDashboard();
        // Drains every service start the app recorded. Only GoogleService intents are built and
        // given one onStartCommand; any other start is simply consumed.
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            if (s.getComponent().getClassName().equals(GoogleService.class.getName())) {
                Robolectric.buildService(GoogleService.class, s).create().startCommand(0, 1);
            }
        }
        // openDashboard waits only until the server sees driver 1. This also waits for the app's
        // own socket, which the tests below disconnect and read.
        waitFor("the app's socket", () -> app.getSocket().connected());
        return dashboard;
    }

    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The fix is stamped with the current wall and elapsed-realtime clocks. simulateLocation
        // hands it to the listeners registered on the shadow LocationManager.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private static void pass(long millis) {
        // Unlike the frame-by-frame pass in DashRulesTest, this moves the clock in one jump and
        // runs every task due in that span, which suits minute-long timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int status(int driver) {
        // Reads the server's record for the driver. In these tests 1 means online and 0 means
        // offline.
        return server.driver(driver).get("status").getAsInt();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String shown(Activity a) {
        return text(a.getWindow().getDecorView(), R.id.txt_online_status);
    }

    /** Today's online time as the server keeps it (null: none); a non-null argument is stored first. */
    private String dailyTime(String set) {
        // Authorises with the token that signIn stored. A null argument sends a GET to
        // getuseronlinetime; otherwise it POSTs the value to updatedailytime. Checked exceptions
        // are wrapped so this can be called inside waitFor's BooleanSupplier.
        Request.Builder r = new Request.Builder().header("Authorization", "Bearer " + new MySharedPreference(app).getString("access_token"))
                .url(server.url() + "/api/" + (set == null ? "getuseronlinetime" : "updatedailytime"));
        if (set != null) r.post(new FormBody.Builder().add("daily_time", set).build());
        try (Response res = new OkHttpClient().newCall(r.build()).execute()) {
            JSONObject data = new JSONObject(res.body().string()).optJSONObject("data");
            return data == null ? null : data.getString("daily_time");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void switchTakesTheDriverOnlineAndOffline() throws Exception {
        DashboardActivity d = dashboard();
        SwitchButtonGreen sw = d.findViewById(R.id.sb_online_offline_status);
        assertEquals("offline", shown(d));
        sw.performClick();
        assertEquals("online", shown(d));
        waitFor("the server to see him online", () -> status(1) == 1);
        // Going online counts one minute immediately, so a fresh day reads 00:01:00.
        waitFor("today's online time", () -> "00:01:00".equals(dailyTime(null)));
        sw.performClick();
        assertEquals("offline", shown(d));
        waitFor("the server to see him offline", () -> status(1) == 0);
        // While the socket is down, a tap on the switch is undone: it stays unchecked, shows
        // offline, and the server keeps status 0.
        app.getSocket().disconnect();
        waitFor("the socket down", () -> !app.getSocket().connected());
        sw.performClick();
        pass(100);
        assertFalse(sw.isChecked());
        assertEquals("offline", shown(d));
        assertEquals(0, status(1));
    }

    /** Waits for today's online time to be this, and checks that it stays so. */
    private void dailyTimeIs(String time) throws InterruptedException {
        waitFor("online time " + time, () -> time.equals(dailyTime(null)));
        // The extra sleep and looper run give any late, duplicate count time to land, so the
        // second read catches it.
        Thread.sleep(300);
        idle();
        assertEquals(time, dailyTime(null));
    }

    @Test
    public void onlineTimeGrowsEachMinuteOnlineFromTheStoredOne() throws Exception {
        DashboardActivity d = dashboard();
        SwitchButtonGreen sw = d.findViewById(R.id.sb_online_offline_status);
        // Worked example: the stored time is 01:59:30. Going online adds one minute at once
        // (02:00:30) and each further 60 s adds another. 120 s offline adds nothing, and
        // destroying the Dashboard stops the count, so the time stays at 02:03:30.
        dailyTime("01:59:30");
        sw.performClick();
        dailyTimeIs("02:00:30");
        pass(60_000);
        dailyTimeIs("02:01:30");
        sw.performClick();   // offline: the count stops
        pass(120_000);
        dailyTimeIs("02:01:30");
        sw.performClick();   // online again: one count, from the stored time
        dailyTimeIs("02:02:30");
        pass(60_000);
        dailyTimeIs("02:03:30");
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(d);
        pass(120_000);
        dailyTimeIs("02:03:30");
    }

    @Test
    public void theSocketNeedsNoPhoneStatePermission() throws Exception {
        // setUpApp grants this permission, so it is revoked before any screen opens. The waits
        // inside openDashboard are the whole check: a timeout fails the test.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        openDashboard();   // up to the driver's socket on the server
    }

    @Test
    public void fixesMoveTheOwnCarAndReachTheServer() throws Exception {
        DashboardActivity d = dashboard();
        fix(-22.5609, 17.0658);
        // The server stores the position as a string, so it is compared to the text "-22.5609".
        waitFor("the server's position", () -> server.driver(1).get("latitude").getAsString().equals("-22.5609"));
        pass(3000);
        assertEquals(new LatLng(-22.5609, 17.0658), d.getOwnMarker().getPosition());
        assertEquals(new LatLng(-22.5609, 17.0658), d.getMap().getCameraPosition().target);
        // Only the longitude grows, by 0.01, so the own marker should turn to face east. Rotation
        // is checked within half a degree.
        fix(-22.5609, 17.0758);
        waitFor("the server's new position", () -> server.driver(1).get("longitude").getAsString().equals("17.0758"));
        pass(1200);
        assertEquals(new LatLng(-22.5609, 17.0758), d.getOwnMarker().getPosition());
        assertEquals(90, d.getOwnMarker().getRotation(), 0.5);   // heading east
    }

    private DriverCarPojo other(int id) {
        // Linear search by id. It returns null once that driver is no longer listed, which is how
        // the test sees him leave.
        for (DriverCarPojo p : app.nearByDriveList) if (p.id == id) return p;
        return null;
    }

    @Test
    public void driversAroundBecomeMarkersAndFollowTheirPositions() throws Exception {
        dashboard();
        fix(-22.5609, 17.0658);
        waitFor("the drivers around", () -> app.nearByDriveList.size() == 3);   // driver 5 is offline
        for (int id = 2; id <= 4; id++) assertTrue(other(id).carMarker.isVisible());
        IO.Options options = new IO.Options();
        // forceNew gives this socket its own Manager rather than the one IO keeps for the host, so
        // it is a separate connection from the app's.
        options.forceNew = true;
        Socket driver2 = IO.socket(server.url() + "/?user_id=2&device_id=2", options).connect();
        try {
            waitFor("driver 2", () -> server.connected(2));
            // The arguments are the driver id, latitude, longitude and a flag. Sent with 1, the
            // driver keeps his listing; sent with 0 (below), he drops off the list, his marker is
            // hidden and the server sets his status to 0.
            driver2.emit("updatelatlong", 2, -22.57, 17.09, 1);
            waitFor("driver 2 to move", () -> "-22.57".equals(other(2).latitude));
            pass(1200);
            Marker marker = other(2).carMarker;
            assertEquals(new LatLng(-22.57, 17.09), marker.getPosition());
            driver2.emit("updatelatlong", 2, -22.57, 17.09, 0);
            waitFor("driver 2 to leave", () -> other(2) == null);
            assertFalse(marker.isVisible());
            assertEquals(0, status(2));
        } finally {
            // closeSocket in the base class clears only the app's socket and IO's cached managers,
            // so this extra socket is closed here.
            driver2.disconnect();
        }
    }

    @Test
    public void drawerOpensEveryScreen() throws Exception {
        DashboardActivity d = dashboard();
        d.findViewById(R.id.map_opennav_bt).performClick();
        DrawerLayout drawer = d.findViewById(R.id.drawer_layout);
        for (int frame = 0; frame < 60; frame++) {   // Robolectric draws no frames: scroll as drawing does
            drawer.computeScroll();
            pass(16);
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        int[] items = {R.id.nav_holder_profile, R.id.ll_add_hike, R.id.ll_account, R.id.ll_history, R.id.ll_help};
        // Must match items index by index. Each click has to start that screen, and the built
        // screen must not finish itself at once.
        Class<?>[] screens = {UserProfileActivity.class, AddRideActivity.class, PaymentActivity.class,
                YourHikeActivity.class, HelpActivity.class};
        for (int i = 0; i < items.length; i++) {
            d.findViewById(items[i]).performClick();
            assertFalse(follow(screens[i].asSubclass(Activity.class)).isFinishing());
        }
    }

    @Test
    public void socketStateShowsAndSelfDisconnectReconnects() throws Exception {
        DashboardActivity d = dashboard();
        // Dropping the socket on the client side shows OFFLINE; connecting again shows "connect".
        app.getSocket().disconnect();
        waitFor("the offline snackbar", () -> OFFLINE.equals(snackbarText(d)));
        app.getSocket().connect();
        waitFor("the connect snackbar", () -> "connect".equals(snackbarText(d)));
        String session = app.getSocket().id();
        // The server ends the session itself. The app is expected to reconnect with a new socket
        // id, be seen by the server again, and leave no OFFLINE snackbar behind.
        server.selfDisconnect(1);
        waitFor("a new session", () -> app.getSocket().connected() && !session.equals(app.getSocket().id()));
        waitFor("the server to address it", () -> server.connected(1));
        assertNotEquals(OFFLINE, snackbarText(d));
    }

    @Test
    public void deactivationShowsItsScreenAndReactivationAsksThePasscode() throws Exception {
        DashboardActivity d = dashboard();
        d.findViewById(R.id.sb_online_offline_status).performClick();
        waitFor("online", () -> status(1) == 1);
        // The driver is online before deactivation. The app must open DeactivatedActivity, finish
        // the Dashboard, set OnlineStatus and the server status to 0, and redraw the notification
        // as "Offline".
        server.setActivation(1, false);
        follow(DeactivatedActivity.class);
        assertTrue(d.isFinishing());
        assertEquals(0, app.OnlineStatus);
        assertEquals(0, status(1));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        View notification = shadowOf(nm).getAllNotifications().get(0).contentView.apply(app, new FrameLayout(app));
        assertEquals("Offline", text(notification, R.id.online_status));
        server.setActivation(1, true);
        ChangePinActivity pin = follow(ChangePinActivity.class);
        assertEquals("check_pin", pin.getIntent().getStringExtra(Constent.PIN_REQUEST_FOR));
        enterPin(pin);
        assertEquals("offline", shown(follow(DashboardActivity.class)));   // as he was left, not as he chose before
    }

    @Test
    public void statusNotificationTogglesAndForwardsRideRequests() throws Exception {
        DashboardActivity d = dashboard();
        // Reflection fetches the service instance that openDashboard's bind setup handed to the
        // Dashboard, so notification taps can be delivered to that same object.
        Field bound = DashboardActivity.class.getDeclaredField("mService");   // what the Dashboard bound
        bound.setAccessible(true);
        LocationUpdatesService service = (LocationUpdatesService) bound.get(d);
        // The notification's RemoteViews are inflated into a throwaway FrameLayout, so their texts
        // can be read and their views clicked like an ordinary layout.
        View shown = shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        assertEquals("Tomas", text(shown, R.id.txt_user_name));
        assertEquals("Offline", text(shown, R.id.online_status));
        shown.findViewById(R.id.online_status).performClick();
        Intent tap = shadowOf(app).getNextStartedService();
        assertEquals("requestStatus", tap.getAction());
        // Robolectric only records the started service, so the recorded requestStatus intent is
        // passed to the bound service by hand.
        service.onStartCommand(tap, 0, 2);
        waitFor("the server to see him online", () -> status(1) == 1);
        waitFor("the Dashboard to follow", () -> "online".equals(shown(d)));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        View redrawn = shadowOf(nm).getAllNotifications().get(0).contentView.apply(app, new FrameLayout(app));
        assertEquals("Online", text(redrawn, R.id.online_status));
        shown.findViewById(R.id.ll_root).performClick();   // the rest of the notification opens the app
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Returns the id of the ride the server sends to driver 1; the ride screen's extra must
        // carry that id.
        int ride = server.sendRideRequest(1, 101, -22.56, 17.06, -22.59, 17.08, "A", "B", "economy", 0);
        Intent[] found = new Intent[1];
        waitFor("the service's ride screen", () -> {   // the one started from the service's own task
            // Several screens may be started. The last one flagged FLAG_ACTIVITY_CLEAR_TASK is
            // kept and must be GetRideActivity.
            for (Intent i; (i = nextStarted()) != null; ) {
                if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) found[0] = i;
            }
            return found[0] != null;
        });
        assertEquals(GetRideActivity.class.getName(), found[0].getComponent().getClassName());
        assertEquals(ride, new JSONObject(found[0].getStringExtra(Constent.RIDE_REQUEST_DATA)).getInt("ride_id"));
    }
}
