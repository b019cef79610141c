/*
 * Tests AnimateMarker's queue of marker moves and its bearing arithmetic, plus Utils' lenient long
 * parsing, with no activity, map or server. The animation test pauses the Choreographer and then
 * advances the main looper 16 ms at a time through pass, so animators get frames only as the test
 * moves the clock.
 */
package com.briteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.briteno.utils.AnimateMarker;
import com.briteno.utils.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;

/** The rules the Dashboard's map rests on. */
@RunWith(RobolectricTestRunner.class)
public class DashRulesTest {

    /**
     * Builds a bare Location with only latitude and longitude set, the form AnimateMarker's move
     * methods take as their target.
     */
    private static Location at(double lat, double lng) {
        Location l = new Location("marker");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    /** Frame by frame, as a display would drive the animators. */
    private static void pass(long millis) {
        // Example: pass(1100) runs 69 steps (t = 0, 16, …, 1088), about 1104 ms of clock, just
        // past the 1000 ms duration the moves below use.
        for (long t = 0; t < millis; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    @Test
    public void movesRunOneAtATimeAndADirectMoveReplacesTheOneInFlight() {
        ShadowChoreographer.setPaused(true);   // frames come only as the clock moves
        Marker car = new Marker(new MarkerOptions().position(new LatLng(0, 0)), new ArrayList<>());
        AnimateMarker anim = new AnimateMarker();
        // Both moves last 1000 ms. The last argument ends up as the marker's "LocTime", which lets
        // the assertions tell which move was the last to finish.
        anim.animateMarker(car, null, at(1, 0), 45f, 1000f, "2", "100");
        anim.addToListAndStartNext(car, null, at(1, 1), 90f, 1000f, "2", "200");
        assertFalse(anim.getDriverMarkerAnimFinished());
        assertEquals(45f, car.getRotation(), 0f);          // the second move waits
        // After about 1104 ms the first move has ended at (1, 0) with LocTime "100", and the
        // queued move has begun with its rotation of 90.
        pass(1100);
        assertEquals(new LatLng(1, 0), anim.getCurrentLng());
        assertEquals("100", anim.getLastLocationDataOfMarker(car).get("LocTime"));
        assertEquals(90f, car.getRotation(), 0f);          // ...and starts when the first ends
        // This direct move arrives while the queued move to (1, 1) is still running. After another
        // 1100 ms the car is at (2, 1), LocTime is "300" and no target latitudes are left pending.
        anim.animateMarker(car, null, at(2, 1), 10f, 1000f, "2", "300");
        pass(1100);
        assertEquals(new LatLng(2, 1), car.getPosition());
        assertEquals("300", anim.getLastLocationDataOfMarker(car).get("LocTime"));
        assertTrue(anim.getDriverMarkerAnimFinished());
        assertTrue(anim.getToPositionLat().isEmpty());
    }

    @Test
    public void bearingIsDegreesClockwiseFromNorth() {
        AnimateMarker anim = new AnimateMarker();
        LatLng o = new LatLng(0, 0);
        // Seen from the origin, one degree north gives 0, east 90, south 180 and west 270. A null
        // start returns 0 instead of throwing.
        assertEquals(0, anim.bearingBetweenLocations(o, new LatLng(1, 0)), 1e-6);
        assertEquals(90, anim.bearingBetweenLocations(o, new LatLng(0, 1)), 1e-6);
        assertEquals(180, anim.bearingBetweenLocations(o, new LatLng(-1, 0)), 1e-6);
        assertEquals(270, anim.bearingBetweenLocations(o, new LatLng(0, -1)), 1e-6);
        assertEquals(0, anim.bearingBetweenLocations(null, o), 0);
    }

    @Test
    public void parseLongValueFallsBackForAnythingButAWholeNumber() {
        Utils utils = new Utils();
        // The first argument is the fallback: " 42 " is trimmed and parsed as 42, while null, ""
        // and a decimal like "4.2" all return 7.
        assertEquals(42L, utils.parseLongValue(7, " 42 "));
        assertEquals(7L, utils.parseLongValue(7, null));
        assertEquals(7L, utils.parseLongValue(7, ""));
        assertEquals(7L, utils.parseLongValue(7, "4.2"));
    }
}
