package com.briteno.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.location.Location
import android.view.animation.LinearInterpolator
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import java.util.ArrayDeque

/**
 * Slides a car marker to each new position, one move at a time; moves that arrive while one is
 * running wait in a queue (addToListAndStartNext). Runs on the main thread.
 */
class AnimateMarker {

    var driverMarkerAnimFinished = true

    /** Where the last finished move ended; null before the first one. */
    var currentLng: LatLng? = null

    /** The move in flight: its target latitude as text, mapped to its longitude as text. */
    val toPositionLat = HashMap<String, String>()

    private val lastLocationData = HashMap<Marker, HashMap<String, String?>>()
    private val pending = ArrayDeque<Move>()
    private var running: ValueAnimator? = null

    private class Move(
        val marker: Marker, val map: GoogleMap?, val to: Location, val rotation: Float,
        val duration: Float, val driverId: String, val locTime: String?
    )

    /** Starts this move at once, replacing a move still in flight. */
    fun animateMarker(
        marker: Marker?, map: GoogleMap?, to: Location, rotation: Float,
        duration: Float, driverId: String, locTime: String?
    ) {
        if (marker == null) return
        start(Move(marker, map, to, rotation, duration, driverId, locTime))
    }

    /** Queues this move behind the one in flight, or starts it when none is. */
    fun addToListAndStartNext(
        marker: Marker?, map: GoogleMap?, to: Location, rotation: Float,
        duration: Float, driverId: String, locTime: String?
    ) {
        if (marker == null) return
        pending.add(Move(marker, map, to, rotation, duration, driverId, locTime))
        if (running == null) start(pending.poll()!!)
    }

    private fun start(move: Move) {
        running?.let {
            running = null
            it.cancel()
        }
        toPositionLat.clear()
        val marker = move.marker
        val from = marker.position
        val to = LatLng(move.to.latitude, move.to.longitude)
        driverMarkerAnimFinished = false
        toPositionLat["" + to.latitude] = "" + to.longitude
        // A car that does not move keeps its heading (the bearing of a point to itself is 0).
        if (from.latitude != to.latitude || from.longitude != to.longitude) marker.rotation = move.rotation

        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = move.duration.toLong()
        animator.interpolator = LinearInterpolator()
        animator.addUpdateListener {
            val t = it.animatedFraction.toDouble()
            marker.position = LatLng(
                from.latitude + (to.latitude - from.latitude) * t,
                from.longitude + (to.longitude - from.longitude) * t
            )
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // A replaced move ends here too; only the current one may finish.
                if (running !== animation) return
                running = null
                marker.position = to
                toPositionLat.remove("" + to.latitude)
                lastLocationData[marker] = hashMapOf(
                    "vLatitude" to "" + to.latitude,
                    "vLongitude" to "" + to.longitude,
                    "iDriverId" to move.driverId,
                    "RotationAngle" to "" + move.rotation,
                    "LocTime" to move.locTime
                )
                currentLng = to
                driverMarkerAnimFinished = true
                pending.poll()?.let { start(it) }
            }
        })
        running = animator
        animator.start()
    }

    /** Degrees clockwise from north, 0..360; 0 when [from] is null. */
    fun bearingBetweenLocations(from: LatLng?, to: LatLng): Double {
        if (from == null) return 0.0
        val lat1 = Math.toRadians(from.latitude)
        val lat2 = Math.toRadians(to.latitude)
        val dLng = Math.toRadians(to.longitude - from.longitude)
        val y = Math.sin(dLng) * Math.cos(lat2)
        val x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng)
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360
    }

    /** What the last finished move of [marker] recorded; empty when there was none. */
    fun getLastLocationDataOfMarker(marker: Marker?): HashMap<String, String?> =
        marker?.let { lastLocationData[it] } ?: HashMap()
}
