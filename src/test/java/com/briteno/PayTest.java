/*
 * Drives an accepted ride to its end against the stub server. It changes the destination mid-ride,
 * collects payment with a coupon and a rating, handles free rides, then checks fare tiers,
 * discount rounding and coupon rules on screens launched directly with a made-up ride. activeRide
 * and completeRide walk the screens in order and keep rideId for later server.ride look-ups;
 * returnResult hands each finished screen's result back by hand. DeviceGeocoder answers every
 * Geocoder's reverse look-up from one static list that pickDestination fills. latAt gives
 * latitudes due south of the pickup at exact distances, so tiers can be hit on their edges.
 */
package com.briteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.briteno.pojo.RideDataPojo;
import com.briteno.stub.StubServer;
import com.briteno.ui.activity.ActiveRideActivity;
import com.briteno.ui.activity.ChangeDestinationActivity;
import com.briteno.ui.activity.CollectPaymentActivity;
import com.briteno.ui.activity.DashboardActivity;
import com.briteno.ui.activity.GetRideActivity;
import com.briteno.ui.activity.ScanQrActivity;
import com.briteno.utils.Constent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Change the destination of an active ride, collect its payment. */
@Config(shadows = PayTest.DeviceGeocoder.class)
public class PayTest extends AppTestBase {
    /** The device's geocoder (Robolectric's keeps addresses per instance; the app makes one per look-up). */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static so it reaches whichever instance the app creates. It outlives each test, so
         * activeRide resets it.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Returns the whole list whatever point or maximum is asked.
            return addresses;
        }
    }

    private static final double PICK_LAT = -22.5609, PICK_LNG = 17.0658;
    private int rideId;

    /** Dashboard → the customer's request → accept → the active ride. */
    private ActiveRideActivity activeRide(double desLat, String rideType, int free) throws Exception {
        // Clears any address left by an earlier test, so the first look-up finds nothing.
        DeviceGeocoder.addresses = Collections.emptyList();
        openDashboard();
        // The destination shares the pickup's longitude, so its distance is set by desLat alone.
        // For example, -22.6240 lies 0.0631 degrees south, about 7.0 km.
        rideId = server.sendRideRequest(1, 101, PICK_LAT, PICK_LNG, desLat, PICK_LNG,
                "Independence Ave", "Klein Windhoek", rideType, free);
        // Accepting the incoming request leads to the active ride screen.
        tap(follow(GetRideActivity.class), R.id.map_get_ride_accept);
        ActiveRideActivity active = follow(ActiveRideActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the ride panel comes 500 ms after the map
        return active;
    }

    private CollectPaymentActivity completeRide(ActiveRideActivity active) {
        tap(active, R.id.user_info_start_ride);
        tap(dialogWith(R.id.cf_ok), R.id.cf_ok);
        // Waits for the server to record the start, status 3, before completing. Completing opens
        // the payment screen.
        waitFor("the ride to start", () -> server.ride(rideId).status == 3);
        tap(active, R.id.user_info_complete_ride);
        return follow(CollectPaymentActivity.class);
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void tap(Dialog d, int id) {
        d.findViewById(id).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static Dialog dialogWith(int viewId) {
        // Only the latest dialog is considered, so a dialog still open behind a newer one is never
        // returned.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Hands the finished screen's result back to the screen that started it. */
    private static void returnResult(Activity from, Activity to) {
        // The result is matched by the intent that started from. idle then runs what the result
        // handler posted.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    /** Pans the map to a point the device's geocoder knows as this address; Set and Confirm when asked. */
    private static void pickDestination(ChangeDestinationActivity change, double lat, String address, boolean confirm) {
        Address a = new Address(Locale.getDefault());
        a.setAddressLine(0, address);
        DeviceGeocoder.addresses = Collections.singletonList(a);
        // Zoom 16, due south at the pickup's longitude. The camera move starts the look-up that
        // fills the address.
        change.getMap().moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(lat, PICK_LNG), 16f, 0f, 0f)));
        waitFor("the address", () -> address.equals(change.getDestAddress()));
        if (confirm) {
            tap(change, R.id.set_destination);
            // The first tap pins the destination and the second asks to confirm it, as the first
            // test shows step by step.
            tap(change, R.id.set_destination);
        }
    }

    private ChangeDestinationActivity openChangeDestination(ActiveRideActivity active) {
        tap(active, R.id.user_info_start_ride);
        // The start dialog offers changing the destination beside confirming the start.
        tap(dialogWith(R.id.cf_change_des), R.id.cf_change_des);
        return follow(ChangeDestinationActivity.class);
    }

    @Test
    public void changeDestinationOfAnActiveRide() throws Exception {
        ActiveRideActivity active = activeRide(-22.5880, "economy", 0);
        for (int i = 0; i < 8; i++) {   // more rides than the screen is wide: this ride's row scrolls off it
            RideDataPojo other = new RideDataPojo();
            other.setRide_id("9" + i);
            other.setUserInfo(new RideDataPojo.UserInfo());
            other.getUserInfo().setUserName("Customer number 9" + i);
            app.getRideDataList().add(other);
        }
        active.getCustomerInfoFragment().notifyCustomerData();
        idle();
        ((RecyclerView) active.findViewById(R.id.rv_user_info)).scrollBy(100_000, 0);
        ChangeDestinationActivity change = openChangeDestination(active);
        tap(change, R.id.set_destination);
        // Set with no address yet is refused.
        assertEquals("Please select address, To Change Location!", waitForSnackbar(change));

        pickDestination(change, -22.6240, "Olympia, Windhoek", false);
        assertEquals("Olympia, Windhoek", text(change, R.id.destination_address));
        tap(change, R.id.set_destination);
        assertNotNull(change.getDestMarker());
        tap(change, R.id.set_destination);
        Dialog price = dialogWith(R.id.np_no);
        // 7.0 km as an economy ride costs 30, in the 5001 to 10000 m tier.
        assertEquals("Your new charge for this hike is $30. Do you accept the new fee?", text(price, R.id.np_txt_msg));
        tap(price, R.id.np_no);
        // Declining the fee removes the pin and restores the button label.
        assertNull(change.getDestMarker());
        assertEquals("Set Destination", text(change, R.id.set_destination));

        pickDestination(change, -22.6240, "Olympia, Windhoek", true);
        tap(dialogWith(R.id.np_yes), R.id.np_yes);
        // The new destination and price reach the active screen only through this result.
        returnResult(change, active);
        assertEquals("Olympia, Windhoek", app.getRideDataList().get(0).getDes_address());
        assertEquals("30", app.getRideDataList().get(0).getRidePrice());
        tap(dialogWith(R.id.cf_ok), R.id.cf_ok);   // the start dialog again
        // The server's ride is read only after the start is confirmed, so the new destination and
        // price travel with the start.
        waitFor("the ride to start", () -> server.ride(rideId).status == 3);
        StubServer.Ride ride = server.ride(rideId);
        assertEquals("Olympia, Windhoek", ride.desAddress);
        assertEquals(-22.6240, ride.desLat, 1e-6);
        assertEquals("30", ride.price);
    }

    @Test
    public void collectPaymentWithACouponAndRate() throws Exception {
        ActiveRideActivity active = activeRide(-22.6240, "economy", 0);
        CollectPaymentActivity collect = completeRide(active);
        // 7.0 km economy is 30, and the distance is shown to one decimal.
        waitFor("the fare", () -> text(collect, R.id.ride_amount).equals("N$30.0"));
        assertEquals("7.0 km", text(collect, R.id.ride_km));

        tap(collect, R.id.ll_scan_qr);
        ScanQrActivity scan = follow(ScanQrActivity.class);
        // The scanned text is the coupon's JSON, with an expiry far in the future.
        scan.handleResult(new Result(coupon("SAVE10", "10", "2099-12-31 23:59:59"), null, null, null));
        Dialog found = dialogWith(R.id.dop_ok);
        assertEquals("Coupon Contains 10% Discount", text(found, R.id.dop_info));
        tap(found, R.id.dop_ok);
        waitFor("the coupon check", scan::isFinishing);
        returnResult(scan, collect);
        // 10% off the 30 fare gives 27.
        assertEquals("N$27.0", text(collect, R.id.ride_amount));

        tap(collect, R.id.ride_done);
        Dialog rating = dialogWith(R.id.rating_submit);
        StubServer.Ride ride = server.ride(rideId);
        assertEquals(4, ride.status);
        // The stored amount is the discounted one, and the 3.0 taken off is stored separately.
        assertEquals(27.0, ride.amount, 0.001);
        assertEquals(3.0, ride.discount, 0.001);
        assertEquals(7.0, ride.km, 0.05);
        ((ViewGroup) rating.findViewById(R.id.rating_f)).getChildAt(3).performClick();   // the fourth star
        tap(rating, R.id.rating_submit);
        waitFor("the rating", collect::isFinishing);
        // The fourth star is stored as a rating of 4.
        assertEquals(4.0, server.ride(rideId).friendRating, 0.001);

        returnResult(collect, active);
        // Finishing the payment empties the app's ride list and returns to the dashboard.
        assertTrue(app.getRideDataList().isEmpty());
        assertEquals(DashboardActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void freeRideStaysFreeWithinFiveKmAndOverItBecomesThePaidTypePicked() throws Exception {
        ActiveRideActivity active = activeRide(-22.5880, "economy", 1);
        ChangeDestinationActivity change = openChangeDestination(active);
        // At exactly 5000 m the free ride keeps a price of 0, and only a plain confirm is asked.
        pickDestination(change, latAt(5000), "Eros, Windhoek", true);   // 5 km is still free
        Dialog free = dialogWith(R.id.np_yes);
        assertEquals("confirm Destination?", text(free, R.id.np_txt_msg));
        tap(free, R.id.np_yes);
        returnResult(change, active);
        assertEquals("Eros, Windhoek", app.getRideDataList().get(0).getDes_address());
        assertEquals("0", app.getRideDataList().get(0).getRidePrice());
        assertEquals("N$ 0", text(active, R.id.txt_price));

        tap(dialogWith(R.id.cf_change_des), R.id.cf_change_des);   // the start dialog again
        change = follow(ChangeDestinationActivity.class);
        // One metre more is over the limit, so the driver must pick a paid type.
        pickDestination(change, latAt(5001), "Olympia, Windhoek", true);
        tap(dialogWith(R.id.txt_pay_for_hike), R.id.txt_pay_for_hike);
        Dialog types = dialogWith(R.id.srt_request_ride);
        assertEquals("This hike will cost: N$30", text(types, R.id.srt_estimate_cost));
        tap(types, R.id.srt_request_ride);
        // As on the add-hike dialog, no type is chosen at first.
        assertEquals("Please select Hike Type", waitForSnackbar(change));
        tap(types, R.id.srt_pri_parent);
        // 5001 m as priority is 50, against 30 for economy.
        assertEquals("This hike will cost: N$50", text(types, R.id.srt_estimate_cost));
        tap(types, R.id.srt_request_ride);
        waitFor("the new ride type", change::isFinishing);
        assertEquals("priority", server.ride(rideId).rideType);
        // Picking a paid type also clears the free flag on the server's ride.
        assertEquals(0, server.ride(rideId).freeOrNot);

        returnResult(change, active);
        RideDataPojo kept = app.getRideDataList().get(0);
        assertEquals("priority", kept.getRide_type());
        assertEquals(0, kept.getFree_or_not());
        assertEquals("Olympia, Windhoek", kept.getDes_address());
        assertEquals("50", kept.getRidePrice());
        assertEquals("N$ 50", text(active, R.id.txt_price));
        tap(dialogWith(R.id.cf_ok), R.id.cf_ok);
        waitFor("the ride to start", () -> server.ride(rideId).status == 3);
        StubServer.Ride ride = server.ride(rideId);
        assertEquals("Olympia, Windhoek", ride.desAddress);
        assertEquals(latAt(5001), ride.desLat, 1e-6);
        assertEquals("50", ride.price);
    }

    @Test
    public void freeRideAtAFixedPriceAndASecondPayment() throws Exception {
        CollectPaymentActivity collect = completeRide(activeRide(-22.5880, "economy", 1));
        waitFor("the fare", () -> text(collect, R.id.ride_amount).equals("Free"));
        // A free ride offers no coupon scan.
        assertEquals(View.GONE, collect.findViewById(R.id.ll_scan_qr).getVisibility());
        tap(collect, R.id.ride_oshakati_price);
        Dialog prices = dialogWith(R.id.txt_price3);
        // The fixed-price dialog offers N$15, and picking it sets the amount.
        assertEquals("N$15 for this ride.", text(prices, R.id.txt_price3));
        tap(prices, R.id.txt_price3);
        assertEquals("N$15.0", text(collect, R.id.ride_amount));
        tap(collect, R.id.ride_done);
        dialogWith(R.id.rating_submit);
        assertEquals(15.0, server.ride(rideId).amount, 0.001);

        // The same ride is opened again to try a second payment.
        CollectPaymentActivity again = launch(CollectPaymentActivity.class, collect.getIntent());
        // Clears the shown dialogs so dialogWith cannot return the rating dialog left by the first
        // payment.
        ShadowDialog.reset();
        tap(again, R.id.ride_done);   // answered "Payment already done for this ride", and still completes
        dialogWith(R.id.rating_submit);
        // The second payment leaves the server's status and the first amount unchanged.
        assertEquals(4, server.ride(rideId).status);
        assertEquals(15.0, server.ride(rideId).amount, 0.001);
    }

    // ---- the rules under them

    /** The latitude due south of the pickup whose distance rounds to exactly these metres. */
    private static double latAt(long metres) {
        // Bisects the southward offset in degrees. One degree spans about 111 km, so metres must
        // stay below that.
        double lo = 0, hi = 1;
        float[] d = new float[1];
        for (int i = 0; i < 60; i++) {
            double mid = (lo + hi) / 2;
            Location.distanceBetween(PICK_LAT, PICK_LNG, PICK_LAT - mid, PICK_LNG, d);
            // hi always keeps an offset whose distance is at least metres. After 60 halvings, hi
            // is the smallest such offset to double precision.
            if (d[0] < metres) lo = mid; else hi = mid;
        }
        // For example, latAt(5000) is about 0.045 degrees south, the point the app measures as
        // 5000 m.
        return PICK_LAT - hi;
    }

    /**
     * Launches a screen with a made-up ride as the Constent.RIDE_DATA extra, skipping the accept
     * and start steps. The destination is due south at the given metres.
     */
    private <T extends Activity> T open(Class<T> screen, String type, long metres) {
        RideDataPojo ride = new RideDataPojo();
        ride.setRide_id("99");
        ride.setCustomer_id("101");
        ride.setRide_type(type);
        ride.setPick_lat(PICK_LAT);
        ride.setPick_long(PICK_LNG);
        ride.setDes_lat(latAt(metres));
        ride.setDes_long(PICK_LNG);
        ride.setUserInfo(new RideDataPojo.UserInfo());
        return launch(screen, new Intent(app, screen).putExtra(Constent.RIDE_DATA, ride));
    }

    private static String coupon(String code, String discount, String expire) {
        // Quotes are not escaped, so the code, discount and expiry must not contain any.
        return "{\"couponcode\":\"" + code + "\",\"discount\":\"" + discount + "\",\"expire_date\":\"" + expire + "\"}";
    }

    @Test
    public void fareTiersAndDiscountRounding() throws Exception {
        signIn();
        // The expected fares put the tier edges at 5000 m inclusive and 10000 m inclusive. Economy
        // fares are 20, 30 and 45; priority fares are 35, then 70 over 10000 m.
        Object[][] cases = {{"economy", 5000L, "N$20.0"}, {"economy", 5001L, "N$30.0"}, {"economy", 10000L, "N$30.0"},
                {"priority", 5000L, "N$35.0"}, {"priority", 10001L, "N$70.0"}, {"economy", 10001L, "N$45.0"}};
        CollectPaymentActivity collect = null;
        for (Object[] c : cases) {
            CollectPaymentActivity screen = collect = open(CollectPaymentActivity.class, (String) c[0], (Long) c[1]);
            // The fare is read only once the distance text is filled in.
            waitFor("the distance", () -> !text(screen, R.id.ride_km).isEmpty());
            assertEquals(c[0] + " at " + c[1] + " m", c[2], text(screen, R.id.ride_amount));
        }
        // 10001 m is shown as 10.0 km, at one decimal.
        assertEquals("10.0 km", text(collect, R.id.ride_km));
        collect.setDiscount("2.5");   // 1.125 off 45 rounds half up
        // 2.5% of 45 is 1.125, and 45 less 1.13 gives the 43.87 expected.
        assertEquals("N$43.87", text(collect, R.id.ride_amount));
        collect.setDiscount("10");   // of the fare, not of the discounted amount
        // 45 less 4.5 gives 40.5. Applied to 43.87 instead, the result would be about 39.48.
        assertEquals("N$40.5", text(collect, R.id.ride_amount));
    }

    @Test
    public void couponsAreCheckedForDateFormAndCode() throws Exception {
        signIn();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // 86400000 ms is one day, so the expiry is 23:59:59 the previous day.
        String yesterday = day.format(new Date(System.currentTimeMillis() - 86400000L));
        ScanQrActivity scan = open(ScanQrActivity.class, "economy", 7000);
        scan.handleResult(new Result(coupon("SAVE10", "10", yesterday + " 23:59:59"), null, null, null));
        assertEquals("Coupon Expire", waitForSnackbar(scan));
        scan = open(ScanQrActivity.class, "economy", 7000);
        // Plain text that is not a coupon's JSON is refused.
        scan.handleResult(new Result("SAVE10", null, null, null));
        assertEquals("Invalid Coupon", waitForSnackbar(scan));

        scan = open(ScanQrActivity.class, "economy", 7000);
        ZXingScannerView scanner = scanned(scan, "{\"couponcode\":\"SAVE10\"}");   // no discount, no expiry
        assertEquals("Invalid Coupon", waitForSnackbar(scan));
        // The handler is set back to the screen, showing that scanning resumed after the refusal.
        assertSame(scan, ReflectionHelpers.getField(scanner, "mResultHandler"));   // scanning again

        scan = open(ScanQrActivity.class, "economy", 7000);
        scanner = scanned(scan, coupon("NOPE", "50", day.format(new Date()) + " 00:00:00"));
        // The expiry check accepts midnight today, so the discount dialog opens. The refusal comes
        // from the server after OK.
        tap(dialogWith(R.id.dop_ok), R.id.dop_ok);   // expiring today still counts; the server knows no such code
        assertEquals("Invalid coupon!", waitForSnackbar(scan));
        assertFalse(scan.isFinishing());
        assertSame(scan, ReflectionHelpers.getField(scanner, "mResultHandler"));
    }

    /** A code read by the scanner, which first stops and lets go of its handler, as the library does. */
    private static ZXingScannerView scanned(ScanQrActivity scan, String code) {
        // The scanner view is the first child of the content frame.
        ZXingScannerView scanner = (ZXingScannerView) ((ViewGroup) scan.findViewById(R.id.content_frame)).getChildAt(0);
        scanner.setResultHandler(null);
        scanner.stopCameraPreview();
        // Since the handler was just cleared, finding it set again afterwards shows the screen
        // itself re-armed scanning.
        scan.handleResult(new Result(code, null, null, null));
        return scanner;
    }
}
