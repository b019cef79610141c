/*
 * Computes the distance on a new thread with Location.distanceBetween, then makes exactly one
 * listener call on the main looper carrying the text, the rounded metres and an error flag.
 */
package com.briteno.utils

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import java.util.Locale

/**
 * Great-circle distance between two points, reported on the main thread as text ("4.2 km",
 * "850 m") and metres.
 */
class DistanceCalculation(
    context: Context,
    private val fromLat: Double,
    private val fromLng: Double,
    private val toLat: Double,
    private val toLng: Double,
    private val listener: setOnDistanceCalculated
) {

    interface setOnDistanceCalculated {
        fun onDistanceCalculated(distanceText: String, distanceValue: Long, error: Boolean)
    }

    fun execute() {
        Thread {
            var text = ""
            var metres = 0L
            var error = false
            try {
                val result = FloatArray(1)
                Location.distanceBetween(fromLat, fromLng, toLat, toLng, result)
                if (result[0].isNaN()) throw IllegalArgumentException("no distance")
                metres = Math.round(result[0].toDouble())
                // Metres are rounded first, then formatted: 850.4 gives "850 m", 4213 gives "4.2
                // km" and 999.6 rounds to 1000, giving "1.0 km". Locale.US keeps the decimal point
                // a dot.
                text = if (metres < 1000) "$metres m" else String.format(Locale.US, "%.1f km", metres / 1000.0)
            } catch (e: Exception) {
                // On NaN or an exception, the listener gets error true, and the metres stay 0 and
                // the text stays empty.
                error = true
            }
            Handler(Looper.getMainLooper()).post { listener.onDistanceCalculated(text, metres, error) }
        }.start()
    }
}
