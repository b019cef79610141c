/*
 * Looks up the address on AsyncTask's background thread and keeps only the first address line. The
 * listener is called on the main thread with the original coordinates.
 */
package com.briteno.utils

import android.location.Geocoder
import android.os.AsyncTask

/** Reverse-geocodes a point; on error the listener gets the message in place of the address. */
@Suppress("DEPRECATION")
class GetStreetNameFromLatLng(
    private val lat: Double,
    private val lng: Double,
    private val geocoder: Geocoder,
    private val listener: setOnResultListener
) : AsyncTask<String, String, String>() {

    interface setOnResultListener {
        fun onresult(error: Boolean, address: String, lat: Double, lng: Double)
    }

    /**
     * Written in doInBackground and read in onPostExecute. AsyncTask runs these two in that order.
     */
    private var error = false

    override fun doInBackground(vararg params: String?): String {
        return try {
            val line = geocoder.getFromLocation(lat, lng, 1)?.firstOrNull()?.getAddressLine(0)
            // A null result, an empty list and an address without a line all end here with the
            // fallback text.
            if (line.isNullOrEmpty()) {
                error = true
                "No address found for this location"
            } else {
                line
            }
        } catch (e: Exception) {
            error = true
            "Unable to get the address. Please check your internet connection"
        }
    }

    override fun onPostExecute(result: String) {
        listener.onresult(error, result, lat, lng)
    }
}
