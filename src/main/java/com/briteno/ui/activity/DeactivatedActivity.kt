/*
 * Shows the screen for a deactivated driver, takes the driver offline and listens for socket
 * events that arrive as broadcasts. onCreate registers the receiver first. It then sets the
 * offline status in the application object and in shared preferences, and emits that status and
 * the current coordinates over the application's socket. The receiver shows snackbars when the
 * connection changes. When an activate/deactivate event arrives and the stored activate status is
 * "1", it opens the PIN check and clears the task. onDestroy unregisters the same receiver.
 */
package com.briteno.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout

import com.github.nkzawa.socketio.client.Ack
import com.briteno.R
import com.briteno.superclass.BaseActivity
import com.briteno.superclass.MyApplication
import com.briteno.utils.Constent

class DeactivatedActivity :
    BaseActivity(false) {

    lateinit var myApp: MyApplication


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deactivated)

        myApp = application as MyApplication
        // This is registered here and unregistered in onDestroy, so the two calls must stay
        // paired, because unregistering a receiver that was never registered throws.
        registerReceiver(
            socketBroadcastReceiver,
            IntentFilter(MyApplication.str_socket_receiver)
        )

        // Zero means offline. It is kept both in memory and in preferences, and
        // sendOwnLocationToBackEnd later sends the in-memory value.
        myApp.OnlineStatus = 0
        mySharedPreference.putLong(mySharedPreference.ONLINE_STATUS, 0)
        onlineDriver(getStringFromSF(mySharedPreference.USER_ID), 0)

        // This runs after the status is set to 0, so the location update carries the offline
        // status.
        sendOwnLocationToBackEnd()

    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(socketBroadcastReceiver)
    }

    /*
    * @...get broadcast of socket events
    *  @..on activate and deactivate ==> when the driver is active again, open the PIN check
    * @.. connect ==> when user is connected with socket
    * @.. disconnect ==> when user is Disconnected
    * */

    private val socketBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without this extra give null and are ignored by the check below.
            val intentActionValue =
                intent.getStringExtra("socket_event") // Here You Will Get Sent Value
            if (intentActionValue != null) {
                when (intentActionValue) {
                    // When Socket Disconnect
                    "disconnect" -> {
                        showSocketErrorSnackBar(
                            this@DeactivatedActivity.findViewById<ConstraintLayout>(
                                R.id.cc_root
                            ),
                            "Please Check your internet Connection and try again."
                        )

                    }
                    // When Socket Connected
                    "connect" -> {
                        showSnackbarSuccess(
                            this@DeactivatedActivity.findViewById<ConstraintLayout>(
                                R.id.cc_root
                            ),
                            "connect"
                        )
                    }
                    "selfdisconnect" -> {
                    }
                    "onactivateanddeactivate" -> {
                        // Only a stored value of exactly "1" goes on to the PIN check; any other
                        // value keeps the driver on this screen.
                        if (getStringFromSF(mySharedPreference.ACTIVATE_STATUS)=="1") {
                            runOnUiThread {
                                startActivity(
                                    Intent(
                                        this@DeactivatedActivity,
                                        ChangePinActivity::class.java
                                    ).putExtra(
                                        Constent.PIN_REQUEST_FOR, "check_pin"
                                    )
                                )
                                // This finishes this activity and the ones below it in the task,
                                // so pressing back after the PIN screen does not return here.
                                finishAffinity()
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     * @...implemented socket emit() to update the online status of driver
     *
     *
     * */

    private fun onlineDriver(user_id: String, status: Int) {

        val mSocket = myApp.socket


        // The !! throws if the application has no socket. If the socket is not connected, only a
        // snackbar is shown and no status is emitted.
        if (!mSocket!!.connected()) {
            val myDrawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
            showSocketErrorSnackBar(
                myDrawerLayout,
                "Please Check your internet Connection and try again."
            )
            return
        }
        // This sends the user id and status. The acknowledgement's first argument is cast to
        // Boolean and the result is not used.
        mSocket.emit("updatestatus", user_id, status, Ack { args ->

            if (args.size > 0) {
                args.get(0) as Boolean
            }

        })
    }


    /*
       * @... implemented Socket for update own lat long to back end
       *  to get updated driver location with latest updated lat long
       *
       * */
    fun sendOwnLocationToBackEnd() {

        val mSocket = myApp.socket

        // Unlike onlineDriver, this does not check the connection first. It emits the user id, the
        // coordinates stored in the application and its current online status.
        mSocket.emit("updatelatlong", getStringFromSF(mySharedPreference.USER_ID),
            myApp.ownLatitude,
            myApp.ownLongitude, myApp.OnlineStatus,
            Ack { args ->
                if (args.size > 0) {
                    args[0] as Boolean
                }
            })
    }


}
