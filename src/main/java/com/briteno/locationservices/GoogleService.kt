package com.briteno.locationservices

import android.Manifest
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import androidx.core.content.ContextCompat

/**
 * Location service: every fix from the GPS and network providers is broadcast with action
 * [str_receiver] and the String extras "latutide" (sic) and "longitude".
 */
class GoogleService : Service(), LocationListener {

    private var locationManager: LocationManager? = null
    private var requested = false
    private var lastFix: Location? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Screens start the service again whenever they need it; permissions may have been
        // granted since the last start, and the newcomer gets the latest position at once.
        if (!requested) requestUpdates()
        (lastFix ?: lastKnownLocation())?.let { broadcast(it) }
        return START_STICKY
    }

    private fun hasPermission(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun providers(): List<String> {
        val lm = locationManager ?: return emptyList()
        val fine = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = fine || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        val wanted = ArrayList<String>()
        if (fine) wanted.add(LocationManager.GPS_PROVIDER)
        if (coarse) wanted.add(LocationManager.NETWORK_PROVIDER)
        // A disabled provider is asked too: its fixes start once it is switched on (e.g. from the
        // location settings prompt).
        return wanted.filter { lm.allProviders.contains(it) }
    }

    private fun requestUpdates() {
        for (provider in providers()) {
            locationManager!!.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this)
            requested = true
        }
    }

    private fun lastKnownLocation(): Location? =
        providers().mapNotNull { locationManager!!.getLastKnownLocation(it) }.maxByOrNull { it.time }

    override fun onLocationChanged(location: Location) {
        lastFix = location
        broadcast(location)
    }

    private fun broadcast(location: Location) {
        val intent = Intent(str_receiver)
        intent.setPackage(packageName)
        intent.putExtra("latutide", location.latitude.toString())
        intent.putExtra("longitude", location.longitude.toString())
        sendBroadcast(intent)
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    override fun onDestroy() {
        locationManager?.removeUpdates(this)
        requested = false
        super.onDestroy()
    }

    companion object {
        const val str_receiver = "com.briteno.locationservices.GoogleService.receiver"
        private const val MIN_TIME_MS = 3000L
        private const val MIN_DISTANCE_M = 0f
    }
}
