/*
 * Runs the driver app end to end under Robolectric against the test server from AppTestBase. The
 * server pushes a ride request, and the test collects the screen the app starts and builds it by
 * hand. It then clicks through accept, call, start, cancel and tariff pricing. await() pulls
 * started intents from the queue and builds the one matching screen, so each step must collect the
 * screen the previous action started before asserting on it. Ringing is judged from every
 * MediaPlayer the app creates, gathered by the @Before hook, and acceptedRide() leaves a live
 * ActiveRideActivity in activeRide for the tests that continue from an accepted ride.
 */
package com.briteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.briteno.pojo.RideDataPojo;
import com.briteno.ui.activity.ActiveRideActivity;
import com.briteno.ui.activity.DashboardActivity;
import com.briteno.ui.activity.GetRideActivity;
import com.briteno.utils.Constent;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A customer's ride request reaches the driver, who carries the ride through. */
public class RideTest extends AppTestBase {
    /**
     * Every MediaPlayer created during the current test, so ringing() can ask whether any of them
     * is playing.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void ringtone() {
        // Gives every media source a one-hour length (3,600,000 ms) and no preparation delay, so
        // the ringtone cannot end by itself during the test's clock jumps.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        // Records each player as the app creates it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void requestShowsTheCustomerRingsAndAcceptOpensTheActiveRide() throws Exception {
        openDashboard();
        // Customer 101 asks for a priority ride; the returned id is used to read the ride back
        // from the server.
        int rideId = request(101, -22.5700, 17.0800, "priority");
        // Only the request screen is expected; null means the screen that launched it is not
        // checked.
        ActivityController<GetRideActivity> screen = await(GetRideActivity.class, null);
        GetRideActivity request = screen.get();
        // The price is read from the server, so the screen must show exactly what the server
        // stored.
        String price = server.ride(rideId).price;
        assertEquals("N$ " + price, text(request.findViewById(R.id.txt_price)));
        // The pickup and drop-off names passed by request() come back as the info line, with this
        // exact spacing.
        assertEquals("From : Independence Ave\nTo:Sam Nujoma Dr", text(request.findViewById(R.id.map_get_ride_info)));
        // A priority request gets a yellow background; the economy test below expects black.
        assertEquals(request.getColor(R.color.yellow_A700),
                ((ColorDrawable) request.findViewById(R.id.map_get_ride1).getBackground()).getColor());
        assertTrue(ringing());

        request.findViewById(R.id.map_get_ride_accept).performClick();
        await(ActiveRideActivity.class, null);
        // Accepting must both start ActiveRideActivity and set the ride's status on the server to
        // 1.
        assertEquals(1, server.ride(rideId).status);
        waitFor("the request to close", request::isFinishing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));   // past the answer window
        // The real sleep and the idle after it let background work from the timeout post back
        // before the snackbar is checked.
        Thread.sleep(500);
        idle();
        assertEquals(null, snackbarText(request));   // no reject, and no "Try again" for one
        close(screen);
        // Once the request screen is destroyed, no recorded player may still be playing.
        assertFalse(ringing());
        // The accepted ride is kept in the app's list with the server's id and price and a
        // creation time.
        RideDataPojo kept = app.getRideDataList().get(0);
        assertEquals(String.valueOf(rideId), kept.getRide_id());
        assertEquals(price, kept.getRidePrice());
        assertFalse(kept.getRideCreateAt().isEmpty());
    }

    @Test
    public void unansweredRequestIsRejectedAfterThirtySecondsAndBackDoesNothing() throws Exception {
        openDashboard();
        int rideId = request(102, -22.5700, 17.0800, "economy");
        GetRideActivity request = await(GetRideActivity.class, null).get();
        // An economy request gets a black background.
        assertEquals(request.getColor(R.color.black),
                ((ColorDrawable) request.findViewById(R.id.map_get_ride1).getBackground()).getColor());
        // Back is pressed at once to show it neither closes the screen nor declines the ride: 29
        // seconds later the screen is open and the server still has driver 1 on the ride.
        request.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(request.isFinishing());
        assertEquals(1, server.ride(rideId).driverId);

        // One more second reaches 30 seconds, and the timeout rejects the ride: driver 1 joins
        // rejectedBy, status returns to 0, the dashboard opens and the request screen finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        follow(DashboardActivity.class);
        assertTrue(server.ride(rideId).rejectedBy.contains(1));
        assertEquals(0, server.ride(rideId).status);
        waitFor("the request to close", request::isFinishing);
        // The app no longer counts itself as handling a request.
        assertFalse(app.isInRideRequest);
    }

    @Test
    public void driverCallsStartsAndFollowsTheRoute() throws Exception {
        int rideId = acceptedRide(101, -22.5940, 17.0830, "economy");
        ActiveRideActivity active = activeRide;
        View info = infoPanel(active);
        assertEquals("maria", text(info.findViewById(R.id.user_name)));
        assertEquals("N$ " + server.ride(rideId).price, text(info.findViewById(R.id.txt_price)));
        // Before the start, the route is drawn toward the pickup, and the single customer marker
        // sits there.
        waitFor("the route to the pickup", () -> routeEndsAt(active.getMap(), -22.5609, 17.0658));
        assertEquals(new LatLng(-22.5609, 17.0658), active.getCustomerMarkerList().get(0).getPosition());

        info.findViewById(R.id.user_info_call).performClick();
        // The call button opens the dialer with the customer's number rather than placing a call.
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+264 811111111", dial.getDataString());

        info.findViewById(R.id.user_info_start_ride).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cf_ok).performClick();
        // Starting asks for confirmation first; only after cf_ok does the server's status become
        // 3.
        waitFor("the ride to start", () -> server.ride(rideId).status == 3);
        // The panel swaps the start button for complete, and the kept ride's status becomes
        // RIDE_START.
        waitFor("complete in place of start", () -> info.findViewById(R.id.user_info_complete_ride).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, info.findViewById(R.id.user_info_start_ride).getVisibility());
        assertEquals(Constent.RIDE_START, app.getRideDataList().get(0).getRideStatus());
        // Once started, the route and the marker move to the destination given in the request.
        waitFor("the route to the destination", () -> routeEndsAt(active.getMap(), -22.5940, 17.0830));
        assertEquals(new LatLng(-22.5940, 17.0830), active.getCustomerMarkerList().get(0).getPosition());
    }

    @Test
    public void secondRequestAddsARideAndCancelledRidesLeaveTheList() throws Exception {
        int first = acceptedRide(101, -22.5940, 17.0830, "economy");
        ActiveRideActivity active = activeRide;
        View info = infoPanel(active);
        // A second request, from customer 102, arrives while a ride is active.
        int second = request(102, -22.4800, 17.0400, "priority");
        // This request screen must be launched by the active ride screen, which it names in
        // RIDE_REQUEST_FROM.
        GetRideActivity request = await(GetRideActivity.class, "ActiveRideActivity").get();
        request.findViewById(R.id.map_get_ride_accept).performClick();
        waitFor("the request to close", request::isFinishing);
        // The request screen was built on its own, so its OK result is handed to the active screen
        // by hand; after that the panel's list is expected to grow to two rides.
        shadowOf(active).receiveResult(request.getIntent(), Activity.RESULT_OK, null);
        RecyclerView rides = info.findViewById(R.id.rv_user_info);
        waitFor("two rides in the list", () -> rides.getAdapter().getItemCount() == 2);
        List<?> markers = ReflectionHelpers.getField(active.getMap(), "markers");
        // Five markers are the car plus two per ride, 1 + 2 × 2, so both rides are drawn at once.
        assertEquals("the car, and a dot and a label for each ride", 5, markers.size());
        assertEquals(1, server.ride(second).status);
        // The first kept ride stays the selected one after the second is added.
        assertTrue(app.getRideDataList().get(0).getChecked());

        // Lets the list lay out, so the second row's view holder exists to click.
        settle();
        // Clicking the second row's name shows that ride's customer and server price in the panel.
        rides.findViewHolderForLayoutPosition(1).itemView.findViewById(R.id.txt_user_name).performClick();
        assertEquals("david", text(info.findViewById(R.id.user_name)));
        assertEquals("N$ " + server.ride(second).price, text(info.findViewById(R.id.txt_price)));

        server.cancelRideAsCustomer(second);
        // The customer's cancel removes that ride from the list, and the panel falls back to the
        // remaining ride.
        waitFor("the customer's cancel", () -> app.getRideDataList().size() == 1);
        assertEquals("maria", text(info.findViewById(R.id.user_name)));

        info.findViewById(R.id.user_info_cancel).performClick();
        // The driver's own cancel goes through a yes dialog; the server then marks the ride 5, the
        // list empties and the active screen finishes back to the dashboard.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_yes).performClick();
        follow(DashboardActivity.class);
        assertEquals(5, server.ride(first).status);
        assertTrue(app.getRideDataList().isEmpty());
        assertTrue(active.isFinishing());
    }

    @Test
    public void ridesWithoutAPriceArePricedByTheServersTariffTiers() throws Exception {
        // Rides put straight into the list carry no price, so the screen must compute each one
        // from the server's tariff tiers by distance and type.
        signIn();
        app.getRideDataList().add(keptRide("1", "economy", -22.5880));    // 3 km: up to five
        app.getRideDataList().add(keptRide("2", "economy", -22.6242));    // 7 km: over five
        app.getRideDataList().add(keptRide("3", "priority", -22.6694));   // 12 km: ten and above
        ActiveRideActivity active = launch(ActiveRideActivity.class);
        View info = infoPanel(active);
        TextView price = info.findViewById(R.id.txt_price);
        // The first ride is selected at launch, so its price shows without a click.
        waitFor("the economy price up to 5 km", () -> text(price).equals("N$ 20"));
        RecyclerView rides = info.findViewById(R.id.rv_user_info);
        // Clicking a row reprices that ride: 7 km economy gives N$ 30 and 12 km priority gives N$
        // 70.
        rides.findViewHolderForLayoutPosition(1).itemView.performClick();
        waitFor("the economy price over 5 km", () -> text(price).equals("N$ 30"));
        rides.findViewHolderForLayoutPosition(2).itemView.performClick();
        waitFor("the priority price over 10 km", () -> text(price).equals("N$ 70"));
        // The computed price is written back into the kept ride as "70", without the currency
        // prefix.
        assertEquals("70", app.getRidePojo("3").getRidePrice());
    }

    @Test
    public void aRideWhoseRowIsOffScreenIsStillSelectedWithItsPrice() throws Exception {
        signIn();
        // Sixteen economy rides, all 3 km except ride 2 at 7 km, so there are enough rows to
        // scroll one away, and ride 2's price differs from ride 1's.
        for (int i = 1; i <= 16; i++) app.getRideDataList().add(keptRide(String.valueOf(i), "economy", i == 2 ? -22.6242 : -22.5880));
        ActiveRideActivity active = launch(ActiveRideActivity.class);
        View info = infoPanel(active);
        TextView price = info.findViewById(R.id.txt_price);
        // The first ride is priced at launch as 3 km economy, N$ 20.
        waitFor("the first ride's price", () -> text(price).equals("N$ 20"));
        app.eco_5_L = "";   // the rates are fetched again
        RecyclerView rides = info.findViewById(R.id.rv_user_info);
        rides.setItemAnimator(null);   // no frames run here to end the row's change animation
        rides.findViewHolderForLayoutPosition(1).itemView.performClick();
        rides.scrollBy(100_000, 0);   // its row leaves the screen before its price comes
        // Ride 2's row is recycled away, yet its price must still reach the panel and the kept
        // ride must end up checked.
        assertEquals(null, rides.findViewHolderForLayoutPosition(1));
        waitFor("the second ride's price", () -> text(price).equals("N$ 30"));
        assertTrue(app.getRidePojo("2").getChecked());
    }

    // ---- helpers

    private static RideDataPojo keptRide(String id, String type, double desLat) {
        // A priceless kept ride from a fixed pickup to a point at the same longitude, so the
        // destination latitude alone sets the distance: -22.5880 is about 3 km from -22.5609.
        RideDataPojo ride = new RideDataPojo();
        ride.setRide_id(id);
        ride.setRide_type(type);
        ride.setPick_lat(-22.5609);
        ride.setPick_long(17.0658);
        ride.setDes_lat(desLat);
        ride.setDes_long(17.0658);
        ride.setUserInfo(new RideDataPojo.UserInfo());
        ride.getUserInfo().setUserName("Customer number " + id);
        return ride;
    }

    /**
     * Set by acceptedRide() and read by the tests that continue with the live active ride screen.
     */
    private ActiveRideActivity activeRide;

    /** Dashboard, a request from the customer at Independence Ave, accepted; the active ride screen is kept. */
    private int acceptedRide(int customer, double desLat, double desLng, String type) throws Exception {
        DashboardActivity dashboard = openDashboard();
        int rideId = request(customer, desLat, desLng, type);
        ActivityController<GetRideActivity> request = await(GetRideActivity.class, null);
        request.get().findViewById(R.id.map_get_ride_accept).performClick();
        activeRide = await(ActiveRideActivity.class, null).get();
        // The request screen must finish on its own after accepting, before the test tears it
        // down.
        waitFor("the request to close", request.get()::isFinishing);
        dashboard.finish();   // finishAffinity: the task holds only the active rides
        close(request);
        return rideId;
    }

    private int request(int customer, double desLat, double desLng, String type) {
        // Driver 1, the pickup at Independence Ave (-22.5609, 17.0658) and both place names are
        // fixed; only customer, destination and type vary.
        return server.sendRideRequest(1, customer, -22.5609, 17.0658, desLat, desLng, "Independence Ave", "Sam Nujoma Dr",
                type, 0);
    }

    /** follow(), keeping the controller to close it later; the one screen started must come from `from`, if given. */
    private <T extends Activity> ActivityController<T> await(Class<T> screen, String from) {
        List<Intent> found = new ArrayList<>();
        // Drains every intent started so far and keeps those for this screen; intents for other
        // screens are dropped.
        Runnable collect = () -> {
            for (Intent next = nextStarted(); next != null; next = nextStarted()) {
                if (screen.getName().equals(next.getComponent().getClassName())) found.add(next);
            }
        };
        waitFor(screen.getSimpleName() + " to start", () -> {
            collect.run();
            return !found.isEmpty();
        });
        settle();
        // After a short settle, drains again, so a duplicate start is counted and fails the check
        // for exactly one.
        collect.run();
        assertEquals(screen.getSimpleName() + " screens started", 1, found.size());
        if (from != null) assertEquals(from, found.get(0).getStringExtra(Constent.RIDE_REQUEST_FROM));
        // The screen is built from the very intent the app sent, so its extras reach onCreate, and
        // setup() runs it up to resumed.
        ActivityController<T> controller = Robolectric.buildActivity(screen, found.get(0)).setup();
        idle();
        return controller;
    }

    private static void close(ActivityController<?>... screens) {
        // Runs each screen through pause, stop and destroy so its teardown runs, then idles for
        // anything it posted.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        idle();
    }

    /** The ride panel, added half a second after the map is ready. */
    private static View infoPanel(ActiveRideActivity active) {
        // Moves the clock 600 ms, past the half-second delay, then polls for the fragment by its
        // tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor("the ride panel", () -> active.getSupportFragmentManager().findFragmentByTag("CustomerInfoFragment") != null);
        settle();
        return active.getCustomerInfoFragment().requireView();
    }

    private static void settle() {
        // A 100 ms step lets posted layout and UI work run without reaching longer timers such as
        // the 30-second request timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private boolean ringing() {
        // True while any player the app created is in the STARTED state.
        return players.stream().anyMatch(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Whether the one route drawn on the map stand-in ends at the point. */
    private static boolean routeEndsAt(GoogleMap map, double lat, double lng) {
        // Reads the drawn polylines through reflection. Exactly one must exist, and its last point
        // must lie within 1e-5 degrees of the target.
        List<Polyline> lines = ReflectionHelpers.getField(map, "polylines");
        if (lines.size() != 1) return false;
        LatLng end = lines.get(0).getPoints().get(lines.get(0).getPoints().size() - 1);
        return Math.abs(end.latitude - lat) < 1e-5 && Math.abs(end.longitude - lng) < 1e-5;
    }
}
