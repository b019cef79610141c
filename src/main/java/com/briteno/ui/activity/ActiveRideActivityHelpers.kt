package com.briteno.ui.activity

import android.content.Intent
import android.util.Log
import android.view.View
import com.briteno.R
import com.briteno.ui.fragment.CustomerInfoFragment
import com.briteno.utils.Constent
import com.briteno.utils.Utils
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.Ack
import org.json.JSONObject

// Helpers of ActiveRideActivity (same package, referenced without import).

/** Click of the permission-settings dialog: the settings screen's result re-checks permissions. */
object OnPermsionDeniedClick : Utils.AlertDialogOnClick {
    override fun onAlertDialog() {}
}

/** Ack of `updatestatus`. */
class OnlineDriverAckListener : Ack {
    override fun call(vararg args: Any?) {
        if (args.isNotEmpty() && args[0] == false) Log.w("ActiveRide", "updatestatus not applied")
    }
}

/** Ack of `updatelatlong`. */
class SendOwnLocationAckListener : Ack {
    override fun call(vararg args: Any?) {
        if (args.isNotEmpty() && args[0] == false) Log.w("ActiveRide", "updatelatlong not applied")
    }
}

/**
 * A further ride request while riding: GetRideActivity answers RESULT_OK to request 1003, which
 * refreshes the ride list and the markers (ActiveRideActivity.onActivityResult).
 */
class GetNotificationForRideListener(private val activity: ActiveRideActivity) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        val data = args.firstOrNull()?.toString() ?: return
        activity.runOnUiThread {
            if (!activity.isAlive() || activity.myApp.isInRideRequest) return@runOnUiThread
            // GetRideActivity clears the flag once the driver has answered.
            activity.myApp.isInRideRequest = true
            activity.startActivityForResult(
                Intent(activity, GetRideActivity::class.java)
                    .putExtra(Constent.RIDE_REQUEST_DATA, data)
                    .putExtra(Constent.RIDE_REQUEST_FROM, ActiveRideActivity::class.java.simpleName),
                1003
            )
        }
    }
}

/** The customer cancelled a ride (`getcanceledrideinfobycustomer`): it leaves the list. */
class GetCanceledRideInfoByCustomerListener(private val activity: ActiveRideActivity) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        val arg = args.firstOrNull() ?: return
        val rideId = try {
            (arg as? JSONObject ?: JSONObject(arg.toString())).optString("ride_id")
        } catch (e: Exception) {
            arg.toString()
        }
        if (rideId.isEmpty()) return
        activity.runOnUiThread {
            if (!activity.isAlive()) return@runOnUiThread
            val ride = activity.myApp.getRidePojo(rideId) ?: return@runOnUiThread
            // The old route and markers go; the fragment's refresh draws the remaining rides.
            activity.map?.clear()
            activity.ownMarker = null
            activity.setOwnMarker()
            val fragment: CustomerInfoFragment? = try {
                activity.customerInfoFragment
            } catch (e: UninitializedPropertyAccessException) {
                null
            }
            if (fragment != null && fragment.isAdded && fragment.view != null) {
                // Removes the ride; with none left it opens the Dashboard and closes this task,
                // otherwise it selects the first ride and routes to it.
                fragment.removeCustomerFromRideList(ride)
            } else {
                activity.myApp.deleteIntoArrayList(rideId)
                if (activity.myApp.rideDataList.isEmpty()) {
                    activity.socketOff()
                    activity.startActivity(
                        Intent(activity, DashboardActivity::class.java).putExtra(Constent.CHECK_PIN, false)
                    )
                    activity.finishAffinity()
                } else {
                    activity.setCustomerMarker()
                }
            }
            if (activity.isAlive()) {
                activity.showErrorSnackBar(activity.findViewById<View>(R.id.drawer_layout), "Ride cancelled by customer")
            }
        }
    }
}
