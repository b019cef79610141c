/*
 * Checks two pieces of app logic without any screen, under Robolectric. The first is
 * Utils.getGoogleRouteOptions, which turns a Directions JSON answer into route points. The second
 * is MyApplication's kept-ride list, which is keyed by ride id. The first test feeds one
 * well-formed answer and two failing ones. The second builds rides with ride() and calls save,
 * update, lookup and delete in sequence, so each assertion depends on what the earlier calls left
 * in the list.
 */
package com.briteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.briteno.pojo.RideDataPojo;
import com.briteno.superclass.MyApplication;
import com.briteno.utils.Utils;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** What the ride screens rest on: the route's polyline and the app's list of kept rides. */
@RunWith(RobolectricTestRunner.class)
public class RideRulesTest {

    @Test
    public void directionsPolylineIsDecodedAndABadAnswerGivesNoRoute() {
        Utils utils = new Utils();
        // Google's documented example: three points with positive and negative deltas.
        String answer = "{\"status\":\"OK\",\"routes\":[{\"overview_polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}}]}";
        List<LatLng> points = utils.getGoogleRouteOptions(answer, 5f, 0).getPoints();
        assertEquals(Arrays.asList(new LatLng(38.5, -120.2), new LatLng(40.7, -120.95), new LatLng(43.252, -126.453)),
                points);
        // A status with no routes and a body that is not JSON both give an empty point list rather
        // than an exception.
        assertTrue(utils.getGoogleRouteOptions("{\"status\":\"ZERO_RESULTS\",\"routes\":[]}", 5f, 0).getPoints().isEmpty());
        assertTrue(utils.getGoogleRouteOptions("not json", 5f, 0).getPoints().isEmpty());
    }

    @Test
    public void rideListUpsertsByRideIdAndDeletesOnlyThatRide() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        RideDataPojo first = ride("7", "20");
        RideDataPojo second = ride("8", "30");
        app.saveIntoArrayList(first);
        app.saveIntoArrayList(second);
        RideDataPojo started = ride("7", "45");
        // Saving an id already in the list replaces that entry in place: after 7, 8 and a new 7
        // there are still 2 rides, and the new 7 holds index 0, the old 7's slot.
        app.saveIntoArrayList(started);
        assertEquals(2, app.getRideDataList().size());
        assertSame(started, app.getRideDataList().get(0));
        // The ride saved second is found at index 1, the position it was appended at.
        assertEquals(1, app.getRideDataPostion(second));

        // Updating an id that is not in the list (9) neither adds it nor changes the size.
        app.updateIntoArrayList(ride("9", "50"));
        assertEquals(2, app.getRideDataList().size());
        assertNull(app.getRidePojo("9"));

        // Deleting an unknown id reports false and leaves the list as it was.
        assertFalse(app.deleteIntoArrayList("9"));
        // The pojo overload matches on ride id only, so a fresh object with id 7 and an empty
        // price still removes the kept ride 7.
        assertTrue(app.deleteIntoArrayList(ride("7", "")));
        // Ride 8 is untouched by that delete: the lookup returns the very instance saved earlier.
        assertSame(second, app.getRidePojo("8"));
        assertTrue(app.deleteIntoArrayList("8"));
        assertTrue(app.getRideDataList().isEmpty());
    }

    /**
     * A bare ride with only id and price set, enough for the list's id-based matching.
     */
    private static RideDataPojo ride(String id, String price) {
        RideDataPojo ride = new RideDataPojo();
        ride.setRide_id(id);
        ride.setRidePrice(price);
        return ride;
    }
}
