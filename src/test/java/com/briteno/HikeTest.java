/*
 * Drives the add-hike flow for a walk-in customer: the customer form on AddRideActivity, the map
 * on AddRideDestinationActivity, the tariff dialog, and the ride that reaches the stub server. The
 * helpers stand in for the user and the device. fill types the form and taps next, geocodeAs sets
 * what the next reverse look-up returns, fixAt feeds one GPS fix through the running location
 * service, and pan moves the map. Set the geocoder answer before the fix or pan that triggers a
 * look-up, because the look-up reads whatever is set at that moment. The later tests pin down the
 * rules the hike rests on: form checks, number look-up, pinning, estimates and request checks.
 */
package com.briteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.briteno.locationservices.GoogleService;
import com.briteno.pojo.RideDataPojo;
import com.briteno.stub.StubServer;
import com.briteno.ui.activity.AddRideActivity;
import com.briteno.ui.activity.AddRideDestinationActivity;
import com.briteno.ui.activity.DashboardActivity;
import com.briteno.ui.activity.WebviewActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.hbb20.CountryCodePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Locale;

public class HikeTest extends AppTestBase {
    /**
     * The pickup point for every GPS fix, and the value the stored ride's pickup latitude is
     * compared against.
     */
    private static final double PICK_LAT = -22.5609, PICK_LNG = 17.0658;

    // ---- the steps a driver takes

    private AddRideActivity openAddHikeFromTheDrawer() throws Exception {
        // Reaches the form the way a driver does, through the dashboard's drawer entry.
        DashboardActivity dashboard = openDashboard();
        dashboard.findViewById(R.id.ll_add_hike).performClick();
        return follow(AddRideActivity.class);
    }

    private AddRideActivity openAddHike() throws Exception {
        // A shortcut that skips the dashboard: sign in, then start the form screen directly.
        signIn();
        return launch(AddRideActivity.class);
    }

    /**
     * Fills the form and taps next, so the screen's checks run on every call.
     */
    private static void fill(AddRideActivity screen, String phone, String name, String email, boolean terms) {
        ((EditText) screen.findViewById(R.id.ar_phone)).setText(phone);
        ((EditText) screen.findViewById(R.id.ar_pname)).setText(name);
        ((EditText) screen.findViewById(R.id.ar_email)).setText(email);
        // The click toggles the box, so pass true only while it is still unticked. A second fill
        // with true on the same screen would untick it.
        if (terms) screen.findViewById(R.id.en_checkbox_term_a_condition).performClick();
        screen.findViewById(R.id.ar_next).performClick();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Every later reverse look-up on this screen's geocoder returns this one address, whatever
     * point is asked. Pickup and destination look-ups therefore get the same line until it is set
     * again.
     */
    private static void geocodeAs(AddRideDestinationActivity screen, String line) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, line);
        shadowOf(screen.getGeocoder()).setFromLocation(Collections.singletonList(address));
    }

    /** The device's location service, running, and one GPS fix through it. */
    private void fixAt(double lat, double lng) {
        // The service is created and started first so that its location updates are registered
        // before the fix is simulated.
        Robolectric.buildService(GoogleService.class).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        // The shadow hands the fix to the listeners registered with the system location manager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private static void pan(AddRideDestinationActivity screen, double lat, double lng) {
        // Zoom 16 with no tilt or bearing. The tests wait after each pan for the destination to
        // change, so moving the camera is what makes the screen take the new centre.
        screen.getMap().moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition(new LatLng(lat, lng), 16f, 0f, 0f)));
    }

    /** The tariff dialog if it is showing, else null. */
    private static Dialog tariffDialog() {
        // Scans every dialog shown so far and picks the first one still showing that holds the
        // estimate view, so older dismissed dialogs are skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.srt_estimate_cost) != null) return d;
        }
        return null;
    }

    private static void expectSnackbar(Activity screen, String message) {
        // Polls instead of reading once, because the snackbar can appear a while after the tap.
        // The quoted message names the wait if it times out.
        waitFor("\"" + message + "\"", () -> message.equals(snackbarText(screen)));
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    // ---- the hike

    @Test
    public void walkInCustomerGetsAHikeFromTheDrawer() throws Exception {
        AddRideActivity add = openAddHikeFromTheDrawer();
        fill(add, "819876543", "Anna Iita", "anna@example.com", true);
        // Ticking the terms box opens a web view first. The destination screen is followed after
        // it.
        assertEquals(WebviewActivity.class.getName(), nextStarted().getComponent().getClassName());
        AddRideDestinationActivity dest = follow(AddRideDestinationActivity.class);
        assertEquals("Anna Iita", text(dest, R.id.pname));
        // The default country code is added to the number typed.
        assertEquals("+264 819876543", text(dest, R.id.p_phone));

        geocodeAs(dest, "Independence Ave, Windhoek");
        fixAt(PICK_LAT, PICK_LNG);
        // The fix drives the pickup look-up, and the map centres on the fix itself.
        waitFor("the pickup address", () -> "Independence Ave, Windhoek".equals(dest.getPickAddress()));
        assertEquals(new LatLng(PICK_LAT, PICK_LNG), dest.getMap().getCameraPosition().target);

        // The answer is switched before panning, so the look-up the pan triggers returns the
        // destination.
        geocodeAs(dest, "Klein Windhoek Rd, Windhoek");
        pan(dest, -22.5940, 17.0830);
        // Exact double comparison works because the same literal passes through the camera target
        // unchanged.
        waitFor("the destination address", () -> dest.getDestLat() == -22.5940);
        assertEquals("Klein Windhoek Rd, Windhoek", text(dest, R.id.txt_destination_address));
        // The first tap pins the destination and relabels the button; the second tap opens the
        // tariff dialog.
        dest.findViewById(R.id.map_set_pickup).performClick();
        assertEquals("Request Hike", text(dest, R.id.map_set_pickup));
        assertTrue(dest.getDestMarker().isVisible());

        dest.findViewById(R.id.map_set_pickup).performClick();
        waitFor("the tariff dialog", () -> tariffDialog() != null);
        Dialog tariff = tariffDialog();
        // A fresh dialog shows the economy price. Choosing priority changes it from 20 to 35.
        assertEquals("This hike will cost: N$20", dialogText(tariff, R.id.srt_estimate_cost));
        // The route drawn between pickup and destination is expected to hold five points.
        assertEquals(5, dest.getRidePath().getPoints().size());
        tariff.findViewById(R.id.srt_pri_parent).performClick();
        assertEquals("This hike will cost: N$35", dialogText(tariff, R.id.srt_estimate_cost));
        tariff.findViewById(R.id.srt_request_ride).performClick();

        waitFor("the Dashboard", dest::isFinishing);
        // The newest ride on the server is taken as the one just requested.
        StubServer.Ride ride = server.rides().get(server.rides().size() - 1);
        assertEquals(1, ride.driverId);
        assertEquals(3, ride.status);
        assertEquals("priority", ride.rideType);
        assertEquals("Independence Ave, Windhoek", ride.picAddress);
        assertEquals("Klein Windhoek Rd, Windhoek", ride.desAddress);
        assertEquals(PICK_LAT, ride.pickLat, 1e-6);
        assertEquals(-22.5940, ride.desLat, 1e-6);
        JsonObject customer = server.customer(ride.customerId);
        // The server's customer record holds "Anna", the first word of the name typed.
        assertEquals("Anna", customer.get("name").getAsString());
        assertEquals("+264 819876543", customer.get("primary_number").getAsString());
        assertEquals("anna@example.com", customer.get("email").getAsString());
        assertEquals(DashboardActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // ---- what the hike rests on

    @Test
    public void customerFormChecksPhoneThenNameThenTerms() throws Exception {
        AddRideActivity add = openAddHike();
        // Both phone and name are bad here, yet the phone message shows, so the phone is checked
        // first. Eight digits are refused.
        fill(add, "81234567", "Al", "", false);
        expectSnackbar(add, "Please Enter valid Phone Number");
        // Nine digits with spaces around them pass the phone check. "Al" is refused as a name,
        // while "Ana" below is accepted.
        fill(add, " 812345678 ", " Al ", "", false);
        expectSnackbar(add, "Please Enter valid user name");
        fill(add, "812345678", "Ana", "", false);
        expectSnackbar(add, "Please read and accept the Terms and Conditions to continue.");
        // Nothing opens while the terms are unaccepted.
        assertNull(nextStarted());
        add.findViewById(R.id.en_checkbox_term_a_condition).performClick();
        assertEquals(WebviewActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void numberIsLookedUpWithItsCountryCode() throws Exception {
        AddRideActivity add = openAddHike();
        // With the default code, this number belongs to a customer the stub server knows. The
        // typed name and email are replaced by that customer's record, and the form screen
        // finishes.
        fill(add, "811111111", "Someone", "some@example.com", true);
        AddRideDestinationActivity known = follow(AddRideDestinationActivity.class);
        assertEquals("Maria Nghipondoka", text(known, R.id.pname));
        assertEquals("+264 811111111", text(known, R.id.p_phone));
        assertEquals("maria@example.com", text(known, R.id.email));
        assertTrue(add.isFinishing());

        add = launch(AddRideActivity.class);
        ((CountryCodePicker) add.findViewById(R.id.lg_ccp)).setCountryForPhoneCode(27);
        fill(add, "811111111", "Someone", "some@example.com", true);
        AddRideDestinationActivity unknown = follow(AddRideDestinationActivity.class);
        assertEquals("Someone", text(unknown, R.id.pname));
        assertEquals("+27 811111111", text(unknown, R.id.p_phone));
        assertEquals("some@example.com", text(unknown, R.id.email));

        // With a ride for user 102 already in the app's list, looking up 812222222 is expected to
        // stop on the form with the message below.
        RideDataPojo riding = new RideDataPojo();
        riding.setRide_id("9");
        riding.setUser_id("102");
        app.getRideDataList().add(riding);
        add = launch(AddRideActivity.class);
        fill(add, "812222222", "David", "", true);
        expectSnackbar(add, "This Customer Already with You");
        assertFalse(add.isFinishing());
        Intent next;
        // Drains every started intent, so no destination screen was opened at any point.
        while ((next = nextStarted()) != null) {
            assertFalse(next.getComponent().getClassName().endsWith("AddRideDestinationActivity"));
        }
    }

    @Test
    public void leavingWhileTheNumberIsLookedUpOpensNothing() throws Exception {
        signIn();
        // Built through a controller so the test can take the screen through pause, stop and
        // destroy itself.
        ActivityController<AddRideActivity> add = Robolectric.buildActivity(AddRideActivity.class).setup();
        fill(add.get(), "811111111", "Someone", "", true);
        add.pause().stop().destroy();   // back, before the answer
        // The sleep lets the look-up's answer come back. idle then runs whatever it posted to the
        // main thread.
        Thread.sleep(500);
        idle();
        for (Intent next; (next = nextStarted()) != null; ) {
            assertFalse(next.getComponent().getClassName().endsWith("AddRideDestinationActivity"));
        }
    }

    private AddRideDestinationActivity openDestination() throws Exception {
        signIn();
        // Starts the map screen directly with the extras the form would pass, skipping the number
        // look-up.
        Intent intent = new Intent(app, AddRideDestinationActivity.class).putExtra("name", "Anna Iita")
                .putExtra("primary_number", "+264 819876543").putExtra("email", "");
        AddRideDestinationActivity dest = launch(AddRideDestinationActivity.class, intent);
        expectSnackbar(dest, "connect");   // the socket is up, so no later snackbar hides ours
        return dest;
    }

    @Test
    public void destinationIsPinnedOnlyAfterAnAddressAndTheCrossUnpinsIt() throws Exception {
        AddRideDestinationActivity dest = openDestination();
        dest.findViewById(R.id.map_set_pickup).performClick();
        // Tapping before any address is known refuses to pin.
        expectSnackbar(dest, "Destination Address not Found");

        geocodeAs(dest, "Klein Windhoek Rd, Windhoek");
        pan(dest, -22.5940, 17.0830);
        waitFor("the destination", () -> dest.getDestLat() == -22.5940);
        dest.findViewById(R.id.map_set_pickup).performClick();
        // The button's tag, "request hike" or "destination", records which stage it is in.
        assertEquals("request hike", dest.findViewById(R.id.map_set_pickup).getTag());
        assertEquals(new LatLng(-22.5940, 17.0830), dest.getDestMarkerDot().getPosition());

        // The cross unpins the destination: it hides both markers, resets the tag and label, and
        // clears the stored address.
        dest.findViewById(R.id.map_cancel_to_pin).performClick();
        assertFalse(dest.getDestMarkerDot().isVisible());
        assertFalse(dest.getDestMarker().isVisible());
        assertEquals("destination", dest.findViewById(R.id.map_set_pickup).getTag());
        assertEquals("Set Destination", text(dest, R.id.map_set_pickup));
        assertEquals("", dest.getDestAddress());

        dest.findViewById(R.id.ad_ride_back).performClick();
        // Back reopens the form and finishes the map screen.
        assertEquals(AddRideActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(dest.isFinishing());
    }

    @Test
    public void aPickupAddressLookedUpAgainForTheRequestIsKept() throws Exception {
        AddRideDestinationActivity dest = openDestination();   // no fix yet, so no pickup address
        geocodeAs(dest, "Klein Windhoek Rd, Windhoek");
        pan(dest, -22.5940, 17.0830);
        waitFor("the destination", () -> dest.getDestLat() == -22.5940);
        dest.findViewById(R.id.map_set_pickup).performClick();
        // Opens the tariff dialog directly with a distance of 4999 m, the lowest tier in the
        // estimate test below.
        dest.createRideDilaog(4999);
        Dialog tariff = tariffDialog();
        tariff.findViewById(R.id.srt_eco_parent).performClick();
        // The geocoder still answers with the destination line, so the pickup look-up the request
        // starts comes back as that same address.
        tariff.findViewById(R.id.srt_request_ride).performClick();   // looks the pickup up again
        // Requesting again only after this wait is what gets the hike sent, with the pickup
        // address now filled in.
        waitFor("the pickup address", () -> !dest.getPickAddress().isEmpty());
        tariff.findViewById(R.id.srt_request_ride).performClick();
        waitFor("the hike", dest::isFinishing);
        assertEquals("Klein Windhoek Rd, Windhoek", server.rides().get(server.rides().size() - 1).picAddress);
    }

    @Test
    public void estimateFollowsTheDistanceTierAndTheChosenType() throws Exception {
        AddRideDestinationActivity dest = openDestination();
        // The app's tariff strings are set before any dialog is built. Each row of prices below
        // pairs the economy and priority fields for one distance.
        app.eco_5_L = "20"; app.eco_5_M = "30"; app.eco_10_M = "45";
        app.pri_5_L = "35"; app.pri_5_M = "50"; app.pri_10_M = "70";
        // Per the expected prices: 4999 m shows the _5_L price, 5000 m the _5_M price, and 10000 m
        // the _10_M price. That puts the tier edges at exactly 5000 and 10000.
        long[] metres = {4999, 5000, 10000};
        String[][] prices = {{"20", "35"}, {"30", "50"}, {"45", "70"}};
        for (int i = 0; i < metres.length; i++) {
            dest.createRideDilaog(metres[i]);
            Dialog dialog = tariffDialog();
            assertEquals("This hike will cost: N$" + prices[i][0], dialogText(dialog, R.id.srt_estimate_cost));
            dialog.findViewById(R.id.srt_pri_check).performClick();
            assertEquals("This hike will cost: N$" + prices[i][1], dialogText(dialog, R.id.srt_estimate_cost));
            dialog.findViewById(R.id.srt_eco_check).performClick();
            // Choosing economy unticks priority, and the price goes back to economy.
            assertFalse(((CheckBox) dialog.findViewById(R.id.srt_pri_check)).isChecked());
            assertEquals("This hike will cost: N$" + prices[i][0], dialogText(dialog, R.id.srt_estimate_cost));
            dialog.dismiss();
        }
        // A fresh dialog shows the economy price but has no type chosen, so requesting is refused
        // and the dialog stays open.
        dest.createRideDilaog(4999);
        tariffDialog().findViewById(R.id.srt_request_ride).performClick();
        expectSnackbar(dest, "Please select Hike Type");
        assertTrue(tariffDialog().isShowing());
    }
}
