package com.briteno.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.location.LocationManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Utils {

    val REQUEST_CHECK_SETTINGS = 1002

    private var gpsDialog: AlertDialog? = null

    /**
     * Calls OnPermissionGranted at once when every permission is held; otherwise asks for them
     * through a headless fragment, which hands the answer back (the callers' activities do not
     * override onRequestPermissionsResult).
     */
    fun CheckMultiplePermisions(activity: Activity, permissions: ArrayList<String>, listener: PermissionListner) {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            listener.OnPermissionGranted()
            return
        }
        if (activity !is FragmentActivity) {
            ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), PermissionFragment.REQUEST_CODE)
            return
        }
        if (activity.isDestroyed) return
        val manager = activity.supportFragmentManager
        val pending = manager.findFragmentByTag(PermissionFragment.TAG) as PermissionFragment?
        // One request at a time: a second one while the first is open would be answered "denied".
        if (pending?.listener != null) {
            pending.listener = listener
            return
        }
        val fragment = PermissionFragment()
        fragment.listener = listener
        val transaction = manager.beginTransaction()
        if (pending != null) transaction.remove(pending)
        transaction.add(fragment, PermissionFragment.TAG).commitNowAllowingStateLoss()
        fragment.requestPermissions(permissions.toTypedArray(), PermissionFragment.REQUEST_CODE)
    }

    /** Asks for runtime permissions on behalf of CheckMultiplePermisions and removes itself. */
    class PermissionFragment : Fragment() {
        var listener: PermissionListner? = null

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            val callback = listener
            listener = null
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                callback?.OnPermissionGranted()
            } else {
                callback?.OnPermsionDenied()
            }
        }

        companion object {
            const val TAG = "briteno.permissions"
            const val REQUEST_CODE = 1
        }
    }

    /** "GOTO SETTINGS" opens this app's settings page; the return comes back with [requestCode]. */
    fun showSettingsDialog(activity: Activity, requestCode: Int, onClick: AlertDialogOnClick): AlertDialog? {
        if (activity.isFinishing) return null
        return AlertDialog.Builder(activity)
            .setTitle("Need Permissions")
            .setMessage("This app needs permissions to use this feature. You can grant them in app settings.")
            .setCancelable(false)
            .setPositiveButton("GOTO SETTINGS") { dialog, _ ->
                dialog.dismiss()
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
                activity.startActivityForResult(intent, requestCode)
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
                onClick.onAlertDialog()
            }
            .show()
    }

    /** Asks the user to switch GPS on when it is off; the return comes back with REQUEST_CHECK_SETTINGS. */
    fun settingsRequest(activity: Activity) {
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return
        if (activity.isFinishing || gpsDialog?.isShowing == true) return
        gpsDialog = AlertDialog.Builder(activity)
            .setTitle("Location is off")
            .setMessage("Please turn on GPS to show your position and receive rides.")
            .setCancelable(false)
            .setPositiveButton("Settings") { _, _ ->
                activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CHECK_SETTINGS)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    @Suppress("DEPRECATION")
    fun isMyServiceRunning(serviceClass: Class<*>, context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == serviceClass.name }
    }

    fun getDrawable(context: Context, id: Int): Drawable? = ContextCompat.getDrawable(context, id)

    /** [value] as a number, or [default] when it is null, blank or not a number. */
    fun parseLongValue(default: Long, value: String?): Long = value?.trim()?.toLongOrNull() ?: default

    /** A top-level value of a JSON object as text; "" when absent or not JSON. */
    fun getJsonValue(key: String, json: String): String = try {
        JSONObject(json).optString(key)
    } catch (e: Exception) {
        ""
    }

    /** The route of a Directions answer (routes[0].overview_polyline) as a line to draw. */
    fun getGoogleRouteOptions(json: String, width: Float, color: Int): PolylineOptions {
        val points = try {
            val encoded = JSONObject(json).getJSONArray("routes").getJSONObject(0)
                .getJSONObject("overview_polyline").getString("points")
            decodePolyline(encoded)
        } catch (e: Exception) {
            emptyList<LatLng>()
        }
        return PolylineOptions().addAll(points).width(width).color(color)
    }

    /** Google's encoded polyline format: per point, zig-zag deltas of lat and lng in 1e-5 degrees, 5 bits per char. */
    private fun decodePolyline(encoded: String): List<LatLng> {
        val points = ArrayList<LatLng>()
        var index = 0
        var lat = 0
        var lng = 0
        while (index < encoded.length) {
            for (coordinate in 0..1) {
                var shift = 0
                var result = 0
                var b: Int
                do {
                    b = encoded[index++].code - 63
                    result = result or ((b and 0x1f) shl shift)
                    shift += 5
                } while (b >= 0x20)
                val delta = if (result and 1 != 0) (result shr 1).inv() else result shr 1
                if (coordinate == 0) lat += delta else lng += delta
            }
            points.add(LatLng(lat / 1E5, lng / 1E5))
        }
        return points
    }

    fun dipToPixels(context: Context, dp: Int): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics)

    fun convertDpToPixel(dp: Float, context: Context): Float =
        dp * context.resources.displayMetrics.densityDpi / 160f

    fun getCurrentTime(): String = SimpleDateFormat(TIME_FORMAT, Locale.US).format(Date())

    /** Seconds from [start] to [end] ("yyyy-MM-dd HH:mm:ss"); 0 when either is not such a time. */
    fun difBetween2Time(start: String, end: String): Long = try {
        val format = SimpleDateFormat(TIME_FORMAT, Locale.US)
        (format.parse(end)!!.time - format.parse(start)!!.time) / 1000
    } catch (e: Exception) {
        0
    }

    /** True when [expire] ("yyyy-MM-dd") is [current] or later. */
    fun compareDates(current: String, expire: String): Boolean = try {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        !format.parse(expire)!!.before(format.parse(current))
    } catch (e: Exception) {
        false
    }

    fun callToNumber(context: Context?, number: String) {
        if (context == null) return
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun interface AlertDialogOnClick {
        fun onAlertDialog()
    }

    companion object {
        private const val TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"

        @JvmStatic
        fun showToast(context: Context, message: String) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            } else {
                Handler(Looper.getMainLooper()).post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
            }
        }
    }
}
