package com.briteno.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import com.androidnetworking.common.ANRequest
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.briteno.CommonClassess.GetAsyncPost
import com.briteno.R
import com.briteno.customviews.SwitchButtonGreen
import com.briteno.pojo.DriverCarPojo
import com.briteno.utils.Constent
import com.briteno.utils.MyAlert
import com.briteno.utils.Utils
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.Ack
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import okhttp3.FormBody
import okhttp3.Response
import org.json.JSONObject

// Helpers of DashboardActivity (same package, referenced without import).

/** Shared by the Dashboard's and the active ride's helpers: the screen can still be shown to. */
internal fun android.app.Activity.isAlive() = !isFinishing && !isDestroyed

/** setDrivermarker() draws on the map, which exists only after onMapReady. */
private fun DashboardActivity.isMapReady() = try {
    map.let { true }
} catch (e: UninitializedPropertyAccessException) {
    false
}

private fun DashboardActivity.root(): View = findViewById(R.id.drawer_layout)

private fun jsonOf(arg: Any?): JSONObject? = when (arg) {
    null -> null
    is JSONObject -> arg
    else -> try {
        JSONObject(arg.toString())
    } catch (e: Exception) {
        null
    }
}

/**
 * Writes a driver's {id, latitude, longitude, status} into the entry with that id (keeping its
 * marker) or into a new entry. Returns null for the driver's own id or an unusable item.
 */
private fun DashboardActivity.upsertDriver(item: JSONObject): DriverCarPojo? {
    val id = item.optString("id").toIntOrNull() ?: return null
    if (id.toString() == ownID) return null
    val lat = item.optString("latitude")
    val lng = item.optString("longitude")
    if (lat.toDoubleOrNull() == null || lng.toDoubleOrNull() == null) return null
    val list = myApp.nearByDriveList
    val pojo = list.firstOrNull { it.id == id } ?: DriverCarPojo().also {
        it.id = id
        list.add(it)
    }
    pojo.latitude = lat
    pojo.longitude = lng
    pojo.status = item.optString("status", "1").toIntOrNull() ?: 1
    if (item.has("name")) pojo.name = item.optString("name")
    if (item.has("surname")) pojo.surname = item.optString("surname")
    if (item.has("username")) pojo.username = item.optString("username")
    return pojo
}

/** Live position of another driver (`getlatlong`); status "0" means the driver went away. */
class GetOtherDriver(private val activity: DashboardActivity) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        val item = jsonOf(args.firstOrNull()) ?: return
        // Socket events arrive on the socket's thread; the list and the markers belong to the UI.
        activity.runOnUiThread {
            if (!activity.isAlive()) return@runOnUiThread
            val pojo = activity.upsertDriver(item) ?: return@runOnUiThread
            if (activity.isMapReady()) activity.setDrivermarker()
            if (pojo.status == 0) {
                // setDrivermarker() has removed its marker; the entry itself goes too.
                pojo.carMarker?.remove()
                activity.myApp.nearByDriveList.remove(pojo)
            }
        }
    }
}

/** Socket state broadcasts of MyApplication, shown on the Dashboard. */
class SocketBroadcastReceiver(private val activity: DashboardActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!activity.isAlive()) return
        // showDisconectMsg silences the one disconnect/connect caused by a self-triggered reconnect.
        when (intent.getStringExtra("socket_event")) {
            "connect" -> {
                if (activity.showDisconectMsg) {
                    activity.showSnackbarSuccess(activity.root(), "connect")
                } else {
                    activity.showDisconectMsg = true
                }
                // The server forgets the status with the old connection: send it again.
                activity.getData()
                val online = activity.findViewById<SwitchButtonGreen>(R.id.sb_online_offline_status).isChecked
                activity.onlineOrOffline(activity.ownID, if (online) 1 else 0)
            }
            "disconnect" -> {
                if (activity.showDisconectMsg) {
                    activity.showSocketErrorSnackBar(activity.root(), "Please Check your internet Connection and try again.")
                } else {
                    activity.showDisconectMsg = true
                }
            }
            "selfdisconnect" -> {
                // LocationUpdatesService, bound by this screen, reconnects; a second disconnect and
                // connect here would leave the server a stale session of this driver.
                activity.showDisconectMsg = false
            }
            "onactivateanddeactivate" -> {
                if (activity.getStringFromSF(activity.mySharedPreference.ACTIVATE_STATUS) == "0") {
                    activity.startActivity(Intent(activity, DeactivatedActivity::class.java))
                    activity.finishAffinity()
                }
            }
        }
    }
}

/** A ride request (`getnotificationforride`) opens GetRideActivity, once per request. */
class GetNotificationForRide(private val activity: DashboardActivity) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        val data = args.firstOrNull()?.toString() ?: return
        activity.runOnUiThread {
            if (!activity.isAlive() || activity.myApp.isInRideRequest) return@runOnUiThread
            // GetRideActivity clears the flag once the driver has answered.
            activity.myApp.isInRideRequest = true
            activity.startActivity(
                Intent(activity, GetRideActivity::class.java)
                    .putExtra(Constent.RIDE_REQUEST_DATA, data)
                    .putExtra(Constent.RIDE_REQUEST_FROM, DashboardActivity::class.java.simpleName)
            )
        }
    }
}

/** Answer of `getNearByDriver`: {"message":"Success","data": a list of DriverCarPojo}. */
class GetLastRide(
    private val activity: DashboardActivity,
    val request: ANRequest.PostRequestBuilder<*>?
) : JSONObjectRequestListener {

    override fun onResponse(response: JSONObject?) {
        activity.lastRideProgressBar.dismiss()
        if (!activity.isAlive()) return
        val data = response?.optJSONArray("data") ?: return
        // The answer replaces whatever was known before.
        activity.removeDrivermarkers()
        for (i in 0 until data.length()) {
            data.optJSONObject(i)?.let { activity.upsertDriver(it) }
        }
        activity.myApp.nearByDriveList.removeAll { it.status == 0 }
        if (activity.isMapReady()) activity.setDrivermarker()
    }

    override fun onError(anError: ANError?) {
        activity.lastRideProgressBar.dismiss()
        if (!activity.isAlive()) return
        when (anError?.errorDetail) {
            "responseFromServerError" -> {
                val body = anError.errorBody ?: ""
                if (body.contains("Unauthenticated")) {
                    MyAlert(activity).logOut(
                        "Unauthenticated",
                        "This account use on another device, To use on this device please try to login again."
                    )
                } else {
                    val message = jsonOf(body)?.optString("message").orEmpty()
                    activity.showErrorSnackBar(activity.root(), message.ifEmpty { "Something went wrong please try again." })
                }
            }
            "connectionError" -> activity.showErrorSnackBar(activity.root(), "Internet Not working. Please check Internet Connection")
            else -> activity.showErrorSnackBar(activity.root(), "Something went wrong please try again.")
        }
    }
}

/** Ack of `updatelatlong`: the server answers true/false; nothing to do either way. */
class UpdateLocationAck : Ack {
    override fun call(vararg args: Any?) {
        if (args.isNotEmpty() && args[0] == false) Log.w("Dashboard", "updatelatlong not applied")
    }
}

/** Click of the permission-settings dialog: the settings screen's result re-checks permissions. */
object SettingsDialogClick : Utils.AlertDialogOnClick {
    override fun onAlertDialog() {}
}

object AdsInitListener : OnInitializationCompleteListener {
    override fun onInitializationComplete(status: InitializationStatus) {}
}

class AdsAdListener : AdListener()

/** Posts the driver's online time of today (`daily_time`) to `updatedailytime`. */
class UpdateDailyTimeAsync(
    context: DashboardActivity,
    val formBody: FormBody,
    private val activity: DashboardActivity,
    url: String,
    body: FormBody,
    extra: String
) : GetAsyncPost(context, url, body, extra) {

    override fun getValueParse(response: Response) {
        val result = try {
            response.body()!!.string()
        } catch (e: Exception) {
            ""
        }
        Log.d("daily_time", "result $result")
        if (!response.isSuccessful) {
            val message = jsonOf(result)?.optString("message").orEmpty()
            if (message.isNotEmpty()) {
                activity.runOnUiThread {
                    if (activity.isAlive()) Utils.showToast(activity, message)
                }
            }
        }
    }

    override fun retry() {}
}
