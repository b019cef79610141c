/*
 * Keeps a foreground notification that shows the signed-in user's name, picture and online status,
 * and redraws it whenever any shared preference changes. onCreate registers a preference listener,
 * a receiver for socket broadcasts and a socket listener for ride requests, and onDestroy removes
 * all three. Binding or rebinding builds the notification through getNotification and promotes the
 * service to the foreground. Tapping the status text sends an intent back to onStartCommand, which
 * asks the server over the socket to flip the status; a positive acknowledgement writes the new
 * value to preferences, and that write redraws the notification.
 */
package com.briteno.locationservices

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.StrictMode
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.Ack
import com.briteno.CommonClassess.GetAsyncGetLatest
import com.briteno.CommonClassess.GetAsyncPost
import com.briteno.R
import com.briteno.superclass.MyApplication
import com.briteno.ui.activity.GetRideActivity
import com.briteno.ui.activity.SplashActivity
import com.briteno.utils.Constent
import com.briteno.utils.JsonParsingMethod
import com.briteno.utils.MySharedPreference
import com.briteno.utils.Utils
import com.briteno.webservices.ApiClass
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar

import okhttp3.FormBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Runs as a foreground service while clients are bound. It shows the driver's name, picture and
 * online status in a custom notification, and opens GetRideActivity for ride requests that arrive
 * on the app's shared socket while no screen of the app listens for them.
 */
class LocationUpdatesService : Service(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set to true by onConfigurationChanged; onBind and onRebind reset it to false just before
     * reading it.
     */
    private var mChangingConfiguration: Boolean = false

    private var mNotificationManager: NotificationManager? = null

    /**
     * Created in getNotification, so it stays null until a client has bound at least once;
     * notifyNotification builds from it again.
     */
    var mBuilder: NotificationCompat.Builder? = null

    var myApp: MyApplication? = null
    var mySharedPreference: MySharedPreference? = null
    /**
     * The custom layout that the builder shows; setUI changes it in place, and the changes appear
     * only when a notification is built from it again.
     */
    var notificationView: RemoteViews? = null
    /**
     * Strong reference that keeps the image callback alive until Picasso delivers the bitmap.
     */
    private var profileTarget: Target? = null

    private val mBinder = LocalBinder()

    /**
     * Makes a fresh RemoteViews, fills it through setUI and builds an ongoing, low-priority
     * notification. On Android O and later it also registers the low-importance channel with
     * lights and no vibration; creating a channel whose id already exists does not add a second
     * one.
     */
    private fun getNotification(): Notification {
        notificationView = RemoteViews(packageName, R.layout.notification_driver_status_layout)
        setUI()
        mBuilder = NotificationCompat.Builder(this, CHANNEL_ID).setContent(notificationView).setContentTitle("Joyride Driver")
            .setOngoing(true).setPriority(Notification.PRIORITY_LOW).setSmallIcon(R.drawable.app_logo).setNumber(0)
            .setWhen(System.currentTimeMillis()).setAutoCancel(true)
        mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel(
                CHANNEL_ID,
                "NOTIFICATION_CHANNEL_NAME",
                NotificationManager.IMPORTANCE_LOW
            )
            mChannel.enableLights(true)
            mChannel.lightColor = Color.GREEN
            mChannel.enableVibration(false)
            mChannel.vibrationPattern = longArrayOf(0)
            mChannel.setShowBadge(false)
            assert(mNotificationManager != null)
            mBuilder!!.setChannelId(CHANNEL_ID)
            mNotificationManager!!.createNotificationChannel(mChannel)
        }
        assert(mNotificationManager != null)
        return mBuilder!!.build()
    }

    /**
     * Reads the stored user JSON, so USER_DATA must hold a valid JSON object or the JSONObject
     * constructor throws. The picture URL is the base URL followed by the profile_pic value.
     */
    private fun setUI() {
        if (notificationView != null) {
            val str_user_data = mySharedPreference!!.getString(mySharedPreference!!.USER_DATA)
            val jsonObject = JSONObject(str_user_data)
            val str_user_IMG = ApiClass.PROFILE_IMAGE_BASE_URL + JsonParsingMethod.getStringFromJSONObject(jsonObject, "profile_pic")
            val str_user_name = JsonParsingMethod.getStringFromJSONObject(jsonObject, "name")
            // The status is stored as a Long, and only 1 counts as online: a stored 1 shows Online
            // in green, while 0 or any other value shows Offline in red.
            val str_online_status = MySharedPreference(this).getLong(mySharedPreference!!.ONLINE_STATUS).toInt()
            notificationView!!.setTextViewText(R.id.txt_user_name, str_user_name)
            // The bitmap arrives asynchronously and the callback only changes notificationView
            // without posting anything, so the picture shows on the next build, such as the next
            // notifyNotification.
            Picasso.get().load(str_user_IMG).into(object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    notificationView!!.setImageViewBitmap(R.id.notifiation_image, bitmap)
                }

                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                    notificationView!!.setImageViewResource(R.id.notifiation_image, R.drawable.app_logo)
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                }
            }.also { profileTarget = it })   // Picasso holds its target weakly

            if (str_online_status == 1) {
                notificationView!!.setTextViewText(R.id.online_status, "Online")
                // getColor(int) needs API 23, so on older devices the status text keeps the colour
                // from the layout.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    notificationView!!.setTextColor(R.id.online_status, getColor(R.color.green_400))
                }
            } else {
                notificationView!!.setTextViewText(R.id.online_status, "Offline")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    notificationView!!.setTextColor(R.id.online_status, getColor(R.color.red_400))
                }
            }
        }

        // The action string must match the one that onStartCommand checks, or taps on the status
        // text do nothing.
        val requestStatus = Intent(this, LocationUpdatesService::class.java)
        requestStatus.action = "requestStatus"
        val servicerequest = PendingIntent.getService(this, 0, requestStatus, 0)
        notificationView!!.setOnClickPendingIntent(R.id.online_status, servicerequest)

        // Tapping the rest of the notification opens the app at its start screen.
        val intent = Intent(this, SplashActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        notificationView!!.setOnClickPendingIntent(R.id.ll_root, pendingIntent)
    }

    /**
     * Redraws the notification from current preferences and posts it again under the same id,
     * replacing the shown one. It depends on mBuilder, so getNotification must have run first.
     */
    fun notifyNotification() {
        setUI()
        mNotificationManager!!.notify(NOTIFICATION_ID, mBuilder!!.build())
    }

    /**
     * myApp has to be set before setSocketListener, because that method reaches the socket through
     * it.
     */
    override fun onCreate() {
        myApp = application as MyApplication
        mySharedPreference = MySharedPreference(this)
        mySharedPreference!!.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
        // Receives the socket events that are broadcast under MyApplication.str_socket_receiver;
        // onDestroy unregisters it.
        registerReceiver(socketBroadcastReceiver, IntentFilter(MyApplication.str_socket_receiver))
        mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        setSocketListener()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Log.i(TAG, "Service started")
        val startedFromNotification = intent.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION, false)

        // While clients are still bound, stopSelf only ends the started state, and the service
        // lives on until the last client unbinds.
        if (startedFromNotification) {
            stopSelf()
        }

        // Toggles the online status when the notification's status text is tapped
        if (intent.action == "requestStatus") {
            // The local status is not changed here: a stored 1 sends 0, any other value sends 1,
            // and only the server's acknowledgement in onlineOrOffline writes the result.
            val userId = mySharedPreference!!.getString(mySharedPreference!!.USER_ID)
            val str_online_status = mySharedPreference!!.getLong(mySharedPreference!!.ONLINE_STATUS)
            if (str_online_status == 1L) {
                onlineOrOffline(userId, 0)
            } else {
                onlineOrOffline(userId, 1)
            }
        }


        // Tells the system to not try to recreate the service after it has been killed.
        return Service.START_NOT_STICKY
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Records the change for the bind callbacks, which clear the flag again before they check
        // it.
        mChangingConfiguration = true
    }

    /**
     * Removes any earlier foreground notification, then goes to the foreground again with a
     * freshly built notification, so the picture and status are reloaded on every bind. The
     * returned LocalBinder gives same-process clients the instance itself.
     */
    override fun onBind(intent: Intent): IBinder? {
        Log.i(TAG, "in onBind()")
        stopForeground(true)
        mChangingConfiguration = false
        if (!mChangingConfiguration) {
            Log.i(TAG, "Starting foreground service")
            startForeground(NOTIFICATION_ID, getNotification())
        }
        return mBinder
    }

    /**
     * Reached because onUnbind returns true; it repeats the foreground promotion that onBind does.
     */
    override fun onRebind(intent: Intent) {
        Log.i(TAG, "in onRebind()")
        mChangingConfiguration = false
        if (!mChangingConfiguration) {
            Log.i(TAG, "Starting foreground service")
            startForeground(NOTIFICATION_ID, getNotification())
        }
        super.onRebind(intent)
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients come back; the
     * foreground state is left as it is.
     */
    override fun onUnbind(intent: Intent): Boolean {
        Log.i(TAG, "Last client unbound from service")
        return true
    }

    /**
     * Undoes the three registrations from onCreate. unregisterReceiver throws if the receiver was
     * never registered, so the two methods must stay paired.
     */
    override fun onDestroy() {
        unregisterReceiver(socketBroadcastReceiver)
        mySharedPreference!!.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        stopSocketListener()
    }

    /**
     * Ignores broadcasts without a socket_event extra. Of the listed events, only selfdisconnect
     * does any work.
     */
    private val socketBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val socketEvent = intent.getStringExtra("socket_event")
            if (socketEvent!=null) {
                when (socketEvent) {
                    "onactivateanddeactivate" -> {

                    }

                    "connect" -> {

                    }
                    "disconnect" -> {

                    }
                    "selfdisconnect" -> {
                        // Disconnecting before connecting forces a new connection instead of
                        // keeping the current one.
                        myApp!!.getSocket().disconnect()
                        myApp!!.getSocket().connect()
                    }


                }
            }
        }
    }

    // update online status in server
    private fun onlineOrOffline(user_id: String, onlineStatus: Long) {
        // Emits updatestatus with the user id and the wanted status. The first acknowledgement
        // argument is cast to Boolean, and only true stores the new value, which in turn redraws
        // the notification through onSharedPreferenceChanged. An empty or false acknowledgement
        // leaves the stored status unchanged.
        myApp!!.getSocket().emit(
            "updatestatus", user_id, onlineStatus,
            Ack {
                if (it.isNotEmpty()) {
                    val response = it[0] as Boolean
                    if (response) {
                        if (onlineStatus == 1L) {
                            mySharedPreference!!.putLong(mySharedPreference!!.ONLINE_STATUS, 1)
                        } else {
                            mySharedPreference!!.putLong(mySharedPreference!!.ONLINE_STATUS, 0)
                        }
                    }
                }
            })
    }

    /**
     * Returns true if this is a foreground service.
     *
     * @param context The [Context].
     */
    fun serviceIsRunningInForeground(context: Context): Boolean {
        // Since Android O, getRunningServices reports only the caller's own services, which still
        // includes this one.
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches on the class name, so the check tells whether any running instance of this
            // service is in the foreground.
            if (javaClass.name == service.service.className) {
                if (service.foreground) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Usable only within the same process, since it hands out the service object itself rather
     * than a remote interface.
     */
    inner class LocalBinder : Binder() {
        val service: LocationUpdatesService
            get() = this@LocationUpdatesService
    }

    /**
     * Only moves the service into the started state, so it keeps running after the last client
     * unbinds until stopSelf or stopService is called.
     */
    fun requestLocationUpdates() {
        Log.i(TAG, "Requesting location updates")
        startService(Intent(applicationContext, LocationUpdatesService::class.java))
    }

    /**
     * Redraws on every key change, whatever the key; the ONLINE_STATUS write from onlineOrOffline
     * comes through here as well.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        notifyNotification()
    }

    companion object {

        private var PACKAGE_NAME = "com.briteno.locationservices"

        private val TAG = LocationUpdatesService::class.java.simpleName

        private var CHANNEL_ID = "channel_01"

        /**
         * The extra's key is the package name followed by .started_from_notification.
         */
        private var EXTRA_STARTED_FROM_NOTIFICATION = PACKAGE_NAME +
                ".started_from_notification"

        private var NOTIFICATION_ID = 12345678
    }

    /**
     * Must be balanced by stopSocketListener with the same listener instance, because off removes
     * only that exact object.
     */
    fun setSocketListener() {
        myApp!!.getSocket().on("getnotificationforride", getnotificationforride)
    }

    fun stopSocketListener() {
        myApp!!.getSocket().off("getnotificationforride", getnotificationforride)
    }

    private val getnotificationforride = Emitter.Listener {
        // Events without arguments are ignored, and so are requests that a screen of the app
        // listens for itself (this listener is then not the only one). The first argument is
        // forwarded unchanged as the ride payload.
        if (it.isNotEmpty() && myApp!!.getSocket().listeners("getnotificationforride").size == 1) {
            val data = it[0].toString()
            Log.e("ride_request", data)
            rideRequest(data)
        }
    }


    /**
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context, and
     * FLAG_ACTIVITY_CLEAR_TASK clears the target task before the activity starts. The raw ride
     * payload travels under Constent.RIDE_REQUEST_DATA.
     */
    fun rideRequest(data: String) {
        val intent = Intent(this, GetRideActivity::class.java);
        intent.putExtra(Constent.RIDE_REQUEST_DATA, data)
        intent.putExtra(Constent.RIDE_REQUEST_FROM, "DashboardActivity")
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        applicationContext.startActivity(intent)
    }


    private fun getuseronlinetime() {
        // Sends a GET to ApiClass.getuseronlinetime and handles the response in getValueParse.
        object : GetAsyncGetLatest(this, ApiClass.getuseronlinetime) {
            override fun getValueParse(response: Response) {
                // Lifts StrictMode checks for the thread running this callback, because string()
                // reads the response body from the network.
                StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
                var result = ""
                try {
                    // An OkHttp body can be read only once, so the text is kept in result and
                    // parsed again below instead of being read a second time.
                    result = response.body()!!.string()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                Log.e("date_response", "result " + result)
                var jsonObject: JSONObject? = null
                try {
                    jsonObject = JSONObject(result)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                val message = jsonObject!!.optString("message")
                if (response.isSuccessful) {
                    try {
                        val jsonObject = JSONObject(result)

                    } catch (e1: JSONException) {
                        e1.printStackTrace()
                    }

                } else {
                    try {
                        val jsonObject = JSONObject(result)
                        Utils.showToast(this@LocationUpdatesService, jsonObject.getString("message"))
                    } catch (e1: JSONException) {
                        e1.printStackTrace()
                    }
                }
            }

            override fun retry() {

            }
        }.execute()
    }

    private fun sendDailyTimeRepeatedly() {
        // Uses the main looper, so each updatedailytime call starts on the main thread.
        val mainHandler: Handler = Handler(Looper.getMainLooper()!!)

        // Sends the daily time now and then every 30 seconds
        mainHandler.post(object : Runnable {
            override fun run() {
                updatedailytime()
                mainHandler.postDelayed(this, 30 * 1000)
            }
        })

    }

    private fun updatedailytime() {
        // Formats the day without a leading zero, the month as an abbreviation in the default
        // locale and a four-digit year, preceded by a space that is sent as well.
        val dateFormat: DateFormat = SimpleDateFormat(" d MMM yyyy")
        val cal = Calendar.getInstance()
        val dates = dateFormat.format(cal.time)

        val formBody = FormBody.Builder()
        formBody.add("daily_time", dates.toString())
        val body = formBody.build()
        // Posts the form field daily_time to ApiClass.updatedailytime; the response is handled the
        // same way as in getuseronlinetime.
        object : GetAsyncPost(this, ApiClass.updatedailytime, body, "") {
            override fun getValueParse(response: Response) {
                StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
                var result = ""
                try {
                    result = response.body()!!.string()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                Log.e("date_response", "result " + result)
                var jsonObject: JSONObject? = null
                try {
                    jsonObject = JSONObject(result)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                val message = jsonObject!!.optString("message")
                if (response.isSuccessful) {
                    try {
                        val jsonObject = JSONObject(result)

                    } catch (e1: JSONException) {
                        e1.printStackTrace()
                    }

                } else {
                    // On failure, the server's message is shown as a toast when the body carries
                    // one.
                    try {
                        val jsonObject = JSONObject(result)
                        Utils.showToast(this@LocationUpdatesService, jsonObject.getString("message"))
                    } catch (e1: JSONException) {
                        e1.printStackTrace()
                    }
                }
            }

            override fun retry() {

            }
        }.execute()

    }
}
