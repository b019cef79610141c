/*
 * Runs a driver's dashboard: a Google map with the driver's own car marker and markers for nearby
 * drivers, an online/offline switch kept in step with the socket and shared preferences, and a
 * counter for daily online time. Startup runs in order: onCreate registers receivers, init binds
 * the location service and reads the stored user, the saved status is put back on the switch, and
 * the permission check ends in OnPermissionGranted, which starts GoogleService and connects the
 * socket. Once resumed, each location broadcast updates the shared coordinates, sends them to the
 * server and moves the own marker. The first broadcast after onMapReady also centers the camera
 * and asks for nearby drivers. The socket, OnlineStatus and nearByDriveList live in MyApplication
 * and are shared with the listener classes this activity creates.
 */
package com.briteno.ui.activity

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.StrictMode
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ANRequest
import com.androidnetworking.common.Priority
import com.github.nkzawa.socketio.client.Ack
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.briteno.CommonClassess.GetAsyncGetLatest
import com.briteno.R
import com.briteno.customviews.SwitchButtonGreen
import com.briteno.locationservices.GoogleService
import com.briteno.locationservices.LocationUpdatesService
import com.briteno.superclass.BaseActivity
import com.briteno.superclass.MyApplication
import com.briteno.utils.AnimateMarker
import com.briteno.utils.Constent
import com.briteno.utils.JsonParsingMethod
import com.briteno.utils.MyProgressBar
import com.briteno.utils.MySharedPreference
import com.briteno.utils.PermissionListner
import com.briteno.utils.Utils
import com.briteno.webservices.ApiClass
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_dashboard.*

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

import okhttp3.FormBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * The activity is its own click, map-ready, permission, switch and preference listener, so each
 * callback below receives `this`; BaseActivity gets the constructor argument `true`.
 */
class DashboardActivity : BaseActivity(true), View.OnClickListener, OnMapReadyCallback, PermissionListner, SwitchButtonGreen.OnCheckedChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Assigned in init(); it holds the socket, OnlineStatus, the last own coordinates and
     * nearByDriveList, which are shared with the helper listener classes.
     */
    lateinit var myApp: MyApplication
    /**
     * Set only in onMapReady, so every method that touches the map (marker creation, camera moves,
     * updateCarMarker) throws if it runs earlier; broadcastReceiver checks isInitialized before
     * drawing.
     */
    private lateinit var mMap: GoogleMap

    /**
     * Own coordinates from the latest location broadcast; both stay 0.0 until the first broadcast
     * arrives.
     */
    var ownLatitude = 0.0
    var ownLongitude = 0.0
    /**
     * Created lazily by setOwnMarker on the first update after the map is ready, then reused and
     * only moved.
     */
    var ownMarker: Marker? = null
    /**
     * Animator for the own marker only; nearby drivers each carry their own AnimateMarker in their
     * list entry.
     */
    var animateMarker: AnimateMarker? = null
    /**
     * Replaced by the stored USER_ID in getData(), which runs from init() and again in every
     * onResume.
     */
    var ownID = "0"
    /**
     * Cleared by broadcastReceiver after the first update drawn on the map, so the camera
     * recenters only once by itself.
     */
    var isFirst = true
    var showDisconectMsg = true
    /**
     * Last online time written by countOnlineTime, as "HH:mm:ss" text.
     */
    var newTime: String = ""
    /**
     * Main-looper handler that drives the one-minute online-time loop; it is emptied in onDestroy,
     * when the preference turns offline, and before each new step of the loop.
     */
    private val timeHandler = Handler(Looper.getMainLooper())

    lateinit var userProfileJson: JSONObject
    lateinit var utils: Utils

    lateinit var dattimeprogressbar: MyProgressBar
    lateinit var lastRideProgressBar: MyProgressBar
    /**
     * Both interstitials stay null until their init methods create them; onClick then opens the
     * target screen directly instead of showing an ad.
     */
    var nearByDrive: ANRequest.PostRequestBuilder<*>? = null
    var mInterstitialAdPayment: InterstitialAd? = null
    var mInterstitialHistory: InterstitialAd? = null

    /**
     * The native ad now on screen; it is destroyed when a newer one replaces it and in onDestroy.
     */
    var currentNativeAd: UnifiedNativeAd? = null

    /**
     * One instance is kept so that socket.on and socket.off in onSocketEvent/offSocketEvent add
     * and remove the same listener object.
     */
    private val getOtherDriver = GetOtherDriver(this)
    /**
     * Registered in onCreate for MyApplication.str_socket_receiver and unregistered in onDestroy.
     */
    private val socketBroadcastReceiver = SocketBroadcastReceiver(this)
    /**
     * Registered in onCreate for provider changes; when the user turns off both GPS and network
     * location, it asks again for location settings through utils.
     */
    private val gpsStatesListener = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            // Either provider alone is enough, so the request is made only when both are off.
            if (!isGpsEnabled && !isNetworkEnabled) {
                utils.settingsRequest(this@DashboardActivity)
            }
        }
    }

    /**
     * Adds nothing to the base class.
     */
    override fun onStart() {
        super.onStart()
    }

    /**
     * foreground service variable
     * */
    private var mService: LocationUpdatesService? = null

    // Tracks the bound state of the service.
    private var mBound = false


    // Monitors the state of the connection to the service.
    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        // The binder is a local binder, so the service instance is reachable directly; updates are
        // requested as soon as the binding completes, not later in the lifecycle.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service as LocationUpdatesService.LocalBinder
            mService = binder.service
            mBound = true
            if (mService != null) mService!!.requestLocationUpdates()
        }

        // Only the flag is cleared and mService keeps its old reference; onDestroy reads mBound to
        // decide whether to unbind.
        override fun onServiceDisconnected(name: ComponentName) {
            mBound = false
        }
    }

    /**
     * Order matters: the layout must be set before any synthetic view is touched, and init() must
     * run before utils and myApp are used, since both are lateinit fields assigned there.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        // From here on, any write to these preferences, including the ONLINE_STATUS writes below,
        // can reach onSharedPreferenceChanged.
        mySharedPreference.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
        // Both receivers stay registered for the whole life of the activity and are removed in
        // onDestroy.
        registerReceiver(socketBroadcastReceiver, IntentFilter(MyApplication.str_socket_receiver))
        registerReceiver(gpsStatesListener, IntentFilter("android.location.PROVIDERS_CHANGED"))

        // When the caller passes CHECK_PIN as true, a connecting message is shown over the drawer
        // layout.
        if (intent.getBooleanExtra(Constent.CHECK_PIN, false)) {
            showSocketErrorSnackBar(drawer_layout, "Connecting to server....")
        }

        init()

        utils.settingsRequest(this)

        // The stored long becomes an Int; only 1 means online, and any other value shows offline
        // and is written back as 0. The switch listener is attached later in setListener, so
        // setting isChecked here does not run onCheckedChanged.
        myApp.OnlineStatus = MySharedPreference(this).getLong(mySharedPreference.ONLINE_STATUS).toInt()
        if (myApp.OnlineStatus == 1) {
            sb_online_offline_status.isChecked = true
            txt_online_status.text = "online"
            mySharedPreference.putLong(mySharedPreference.ONLINE_STATUS, 1)
        } else {
            sb_online_offline_status.isChecked = false
            txt_online_status.text = "offline"
            mySharedPreference.putLong(mySharedPreference.ONLINE_STATUS, 0)
        }
        // Sends the restored status with ownID, which getData() filled in during init().
        onlineOrOffline(ownID, myApp.OnlineStatus)
        // Whichever path is taken, grant leads to OnPermissionGranted and denial to
        // OnPermsionDenied.
        checkLocationPermission()
        initMap()
        setListener()
        // Attaches the ride-notification socket listener once; stopSocketListener in onDestroy
        // removes it.
        setSocketListener()
    }

    private fun init() {
        // Progress dialog for this screen; lastRideProgressBar below is the one getLastRide shows.
        dattimeprogressbar = MyProgressBar(this)
        // Bind to LocationUpdatesService
        bindService(Intent(this, LocationUpdatesService::class.java), mServiceConnection, Context.BIND_AUTO_CREATE)

        myApp = application as MyApplication
        myApp.isInRideRequest = false
        // JSONObject throws on text that is not valid JSON, so a user record must already be
        // stored under USER_DATA before this screen opens.
        userProfileJson = JSONObject(getStringFromSF(mySharedPreference.USER_DATA))
        getData()

        lastRideProgressBar = MyProgressBar(this)

        animateMarker = AnimateMarker()
        // Marked finished so that the first own update animates at once instead of waiting in the
        // queue.
        animateMarker!!.driverMarkerAnimFinished = true
        utils = Utils()

    }

    //permission for app
    private fun checkLocationPermission() {
        val permissions = ArrayList<String>()
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        // The third argument is this activity as PermissionListner, so the result comes back
        // through OnPermissionGranted or OnPermsionDenied.
        utils.CheckMultiplePermisions(this, permissions, this)
    }

    //initialize Google map
    private fun initMap() {
        val mapFragment = supportFragmentManager.findFragmentById(R.id.google_map) as SupportMapFragment
        // The map arrives later through onMapReady; until then mMap is uninitialized.
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
    }

    /**
     * Reading this before onMapReady throws, because mMap is lateinit.
     */
    val map: GoogleMap
        get() = mMap

    /**
     * Connects if needed, otherwise shows a success snackbar; in both cases the getlatlong
     * listener is attached afterwards.
     */
    private fun connectSocket() {
        if (!myApp.socket.connected())
            myApp.socket.connect()
        else
            showSnackbarSuccess(drawer_layout, "connect")
        onSocketEvent()
    }

    fun onSocketEvent() {
        // hasListeners keeps repeated calls from connectSocket from adding getOtherDriver twice,
        // which would handle each event twice.
        if (!myApp.socket.hasListeners("getlatlong")) {
            myApp.socket.on("getlatlong", getOtherDriver)
        }
    }

    /**
     * Detaches the same instance that onSocketEvent attached; it is called from onDestroy.
     */
    fun offSocketEvent() {
        if (myApp.socket.hasListeners("getlatlong")) {
            myApp.socket.off("getlatlong", getOtherDriver)
        }
    }

    /**
     * Each listed view routes to onClick, and the status switch routes to onCheckedChanged.
     */
    private fun setListener() {
        ll_duty.setOnClickListener(this)
        ll_add_hike.setOnClickListener(this)
        ll_account.setOnClickListener(this)
        ll_history.setOnClickListener(this)
        ll_help.setOnClickListener(this)
        sb_online_offline_status.setOnCheckedChangeListener(this)
        cv_my_location.setOnClickListener(this)
        img_my_location.setOnClickListener(this)
        nav_holder_profile.setOnClickListener(this)
        map_opennav_bt.setOnClickListener(this)
    }

    //SwichButton
    override fun onCheckedChanged(view: SwitchButtonGreen?, isChecked: Boolean) {
        // Status changes are accepted only while the socket is connected, so the server and the
        // switch cannot drift apart through this path.
        if (view === sb_online_offline_status) {
            if (myApp.socket.connected()) {
                if (isChecked) {
                    txt_online_status.text = "online"
                    myApp.OnlineStatus = 1
                    if(myApp.OnlineStatus == 1){
                        // Going online fetches today's online time from the server, and
                        // countOnlineTime then starts its one-minute loop from that value.
                        getuseronlinetime()
                    }else{
                        if(newTime == "00:00"){
                            updatedailytime(newTime)
                        }
                    }
                    // Writing ONLINE_STATUS reaches onSharedPreferenceChanged, which redraws the
                    // switch with its own listener detached.
                    mySharedPreference.putLong(mySharedPreference.ONLINE_STATUS, 1)
                } else {
                    // Going offline does not stop the loop directly; onSharedPreferenceChanged
                    // clears timeHandler when it reads a status other than 1.
                    txt_online_status.text = "offline"
                    myApp.OnlineStatus = 0
                    mySharedPreference.putLong(mySharedPreference.ONLINE_STATUS, 0)
                }
                // Sends whichever status was just chosen; the server's answer is handled in
                // onlineOrOffline.
                onlineOrOffline(ownID, myApp.OnlineStatus)
            } else {
                // Offline socket: after 100 ms the switch is flipped back to its old state. The
                // listener is detached around the change so the revert does not come back into
                // this method, and neither the preference nor the server is touched.
                Handler().postDelayed({
                    sb_online_offline_status.removeOnCheckedChangeListener()
                    sb_online_offline_status.isChecked = isChecked.not()
                    sb_online_offline_status.setOnCheckedChangeListener(this)
                },100)
            }
        }
    }

    //Normal Click
    override fun onClick(v: View?) {
        // Views are matched by identity against the synthetic view references.
        if (v === map_opennav_bt) {
            drawer_layout.openDrawer(Gravity.START)
        } else if (v === nav_holder_profile) {
            startActivity(Intent(this, UserProfileActivity::class.java))
        } else if (v === ll_duty) {
            drawer_layout.closeDrawer(Gravity.START)
        } else if (v === ll_add_hike) {
            drawer_layout.closeDrawer(Gravity.START)
            startActivity(Intent(this, AddRideActivity::class.java))
        } else if (v === ll_account) {
            // Example: a payment interstitial that is loaded is shown, and its onAdClosed opens
            // PaymentActivity; a null or not-yet-loaded ad opens PaymentActivity right away.
            if (mInterstitialAdPayment != null) {
                if (mInterstitialAdPayment!!.isLoaded) {
                    if (mInterstitialAdPayment != null) mInterstitialAdPayment!!.show()
                } else {
                    drawer_layout.closeDrawer(Gravity.START)
                    startActivity(Intent(this, PaymentActivity::class.java))
                }
            } else {
                drawer_layout.closeDrawer(Gravity.START)
                startActivity(Intent(this, PaymentActivity::class.java))
            }
        } else if (v === ll_history) {
            // Same flow as the account entry, with YourHikeActivity as the target and
            // mInterstitialHistory as the ad.
            if (mInterstitialHistory != null) {
                if (mInterstitialHistory!!.isLoaded) {
                    if (mInterstitialHistory != null) mInterstitialHistory!!.show()
                } else {
                    drawer_layout.closeDrawer(Gravity.START)
                    startActivity(Intent(this, YourHikeActivity::class.java))
                }
            } else {
                drawer_layout.closeDrawer(Gravity.START)
                startActivity(Intent(this, YourHikeActivity::class.java))
            }

        } else if (v === ll_help) {
            drawer_layout.closeDrawer(Gravity.START)
            startActivity(Intent(this, HelpActivity::class.java))
        } else if (v === cv_my_location || v === img_my_location) {
            // Passing true resets the zoom to the default level as well as centering on the
            // driver.
            moveToCurrentLocation(true)
        }
    }

    /**
     * Runs each time the screen returns: it re-reads the stored profile so that changes made on
     * other screens show, reconnects the socket if needed, and registers the location receiver
     * that onPause removes.
     */
    override fun onResume() {
        super.onResume()
        userProfileJson = JSONObject(getStringFromSF(mySharedPreference.USER_DATA))
        setUi()
        if (!myApp.socket.connected())
            myApp.socket.connect()
        try {
            // Registration is wrapped so that an exception here is only logged and the rest of
            // onResume still runs.
            registerReceiver(broadcastReceiver, IntentFilter(GoogleService.str_receiver))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // ownID is refreshed before the status is sent again below.
        getData()
        // The status sent comes from the switch's visible state, not from myApp.OnlineStatus.
        var onlineStatus = 0
        if (sb_online_offline_status.isChecked) onlineStatus = 1
        onlineOrOffline(ownID, onlineStatus)
    }

    /**
     * Fills the drawer header: the app version, the profile picture in both image views, and the
     * display name.
     */
    fun setUi() {
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            txt_ver_name.text =
                "Version " + pInfo.versionName.toString()
        } catch (e1: PackageManager.NameNotFoundException) {
            e1.printStackTrace()
        }

        // Profile picture URL is the API base plus the stored file name; Picasso shows
        // user_placeholder while loading and on error.
        val path = ApiClass.PROFILE_IMAGE_BASE_URL + JsonParsingMethod.getStringFromJSONObject(userProfileJson, "profile_pic")
        Picasso.get().load(path).error(R.drawable.user_placeholder).placeholder(R.drawable.user_placeholder).into(map_opennav_bt)
        Picasso.get().load(path).error(R.drawable.user_placeholder).placeholder(R.drawable.user_placeholder).into(nav_holder_user_img)

        // Falls back to the username when the stored name is empty.
        nav_holder_user_name.text = if (JsonParsingMethod.getStringFromJSONObject(userProfileJson, "name").equals("")) {
            JsonParsingMethod.getStringFromJSONObject(userProfileJson, "username")
        } else {
            JsonParsingMethod.getStringFromJSONObject(userProfileJson, "name")
        }
    }

    /**
     * Pairs with the registration in onResume, so location broadcasts are not handled, sent or
     * drawn while the screen is paused.
     */
    override fun onPause() {
        super.onPause()
        unregisterReceiver(broadcastReceiver)
    }

    /**
     * Type is 1 while the switch is on and 0 otherwise; the position is dropped, not queued, when
     * the socket is disconnected.
     */
    private fun updateLocationOnServer() {
        var type = 0
        if (sb_online_offline_status.isChecked) {
            type = 1
        }
        if (myApp.socket.connected()) {
            myApp.socket.emit("updatelatlong", ownID, ownLatitude, ownLongitude, type, UpdateLocationAck())
        }
    }

    /**
     * Creating Receiver to get Update on Foreground Service location updates
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Runs for each location broadcast on GoogleService.str_receiver while the activity is
        // resumed.
        override fun onReceive(context: Context, intent: Intent) {
            ownLatitude = intent.getStringExtra("latutide")!!.toDouble()
            ownLongitude = intent.getStringExtra("longitude")!!.toDouble()
            myApp.ownLatitude = ownLatitude
            myApp.ownLongitude = ownLongitude
            // The status is sent again with every location update, next to the position itself.
            onlineOrOffline(ownID, myApp.OnlineStatus)
            updateLocationOnServer()
            // Before the map is ready, coordinates are still stored and sent, but nothing is drawn
            // and isFirst stays true.
            if (!this@DashboardActivity::mMap.isInitialized) return
            updateOwnLocation()
            // The camera is centered and nearby drivers are requested only on the first location
            // fix after the map is ready.
            if (isFirst) {
                isFirst = false
                moveToCurrentLocation(true)
                getLastRide()
            }
        }
    }

    /**
     * Location service and socket start only after both location permissions are granted.
     */
    override fun OnPermissionGranted() {
        startService(Intent(this, GoogleService::class.java))
        connectSocket()
    }

    /**
     * Request code 1001 comes back through onActivityResult, which checks the permissions again.
     */
    override fun OnPermsionDenied() {
        utils.showSettingsDialog(this, 1001, SettingsDialogClick)
    }

    /**
     * Both branches repeat their request, so the user is asked again each time they return without
     * granting.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1001)
            checkLocationPermission()
        else if (requestCode == utils.REQUEST_CHECK_SETTINGS) {
            utils.settingsRequest(this)
        }
    }

    /**
     * set Own Location on Google Map
     * */
    fun setOwnMarker() {
        // Creates the own marker only once; later calls do nothing while ownMarker is set.
        val newLatLng = LatLng(ownLatitude, ownLongitude)
        if (ownMarker == null) {
            // Width and height come from the same 25sdp dimension, so the car icon is scaled to a
            // square.
            val myHeight = resources.getDimension(R.dimen._25sdp).toInt()
            val myWidth = resources.getDimension(R.dimen._25sdp).toInt()
            val markerImage = utils.getDrawable(this, R.drawable.car_driver) as BitmapDrawable
            val smallMarker = Bitmap.createScaledBitmap(markerImage.bitmap, myWidth, myHeight, false)
            // The anchor at (0.5, 0.5) puts the icon's center on the position, and a flat marker
            // stays flat on the map so rotation reads as heading.
            ownMarker = mMap.addMarker(MarkerOptions().position(newLatLng).icon(BitmapDescriptorFactory.fromBitmap(smallMarker)).anchor(0.5f, 0.5f).flat(true))
        }
    }

    /**
     * this method set own marker position,bearing
     * */
    fun updateOwnLocation() {
        // Creates the marker if needed, works out the heading and hands the move to
        // updateCarMarker.
        val newLatLng = LatLng(ownLatitude, ownLongitude)
        if (ownMarker == null) setOwnMarker()

        // Heading is measured from the animator's current position to the new one; before any
        // position is known, both ends of the measure are the new point.
        val bearing = if (animateMarker!!.currentLng != null) {
            animateMarker!!.bearingBetweenLocations(animateMarker!!.currentLng, newLatLng)
        } else {
            animateMarker!!.bearingBetweenLocations(newLatLng, newLatLng)
        }
        updateCarMarker(newLatLng, ownMarker, bearing.toFloat(), ownID)
    }

    /**
     * this method update car marker position bearing
     * */
    fun updateCarMarker(newLocation: LatLng, carMarker: Marker?, rotationAngle: Float, driverId: String) {
        // Decides whether to animate the own marker now, queue the move, or skip it, by comparing
        // the marker's last recorded LocTime with the current clock.
        val anim = animateMarker!!.getLastLocationDataOfMarker(carMarker)

        val data = java.util.HashMap<String, String>()
        data["vLatitude"] = "${newLocation.latitude}"
        data["vLongitude"] = "${newLocation.longitude}"
        data["iDriverId"] = "$driverId"
        data["RotationAngle"] = "$rotationAngle"
        // Time of this update in milliseconds since the epoch; it is compared with the last
        // recorded time below.
        data["LocTime"] = "${System.currentTimeMillis()}"
        val destLocationObj = Location("marker")
        destLocationObj.latitude = newLocation.latitude
        destLocationObj.longitude = newLocation.longitude
        // Nothing happens when the latitude or longitude text is already a key in toPositionLat.
        if (animateMarker!!.toPositionLat["${newLocation.latitude}"] == null && animateMarker!!.toPositionLat["${newLocation.longitude}"] == null) {
            // No earlier time recorded: animate at once if the previous animation has finished,
            // otherwise queue behind it.
            if (anim["LocTime"] == null || anim["LocTime"] == "") {
                if (animateMarker!!.driverMarkerAnimFinished) {
                    animateMarker!!.animateMarker(carMarker, mMap, destLocationObj, rotationAngle, 1200f, driverId, data["LocTime"])
                } else {
                    animateMarker!!.addToListAndStartNext(carMarker, mMap, destLocationObj, rotationAngle, 1200f, driverId, data["LocTime"])
                }
            } else {
                // A parsed value of 0 counts as a missing time in the checks below.
                val lastLocTime = utils.parseLongValue(0, anim["LocTime"])
                val currentLocTime = utils.parseLongValue(0, data["LocTime"])

                // Example: last 1000, now 2200, diff 1200 > 0; a running animation queues the
                // move, a finished one starts it. A diff of 0 or less does nothing.
                if (lastLocTime != 0L && currentLocTime != 0L) {
                    val diff = currentLocTime - lastLocTime
                    if (diff > 0 && !animateMarker!!.driverMarkerAnimFinished) {
                        animateMarker!!.addToListAndStartNext(carMarker, mMap, destLocationObj, rotationAngle, 1200f, driverId, data["LocTime"])
                    } else if (diff > 0) {
                        animateMarker!!.animateMarker(carMarker, mMap, destLocationObj, rotationAngle, 1200f, driverId, data["LocTime"])
                    }
                } else if ((lastLocTime == 0L || currentLocTime == 0L) && !animateMarker!!.driverMarkerAnimFinished) {
                    // One time is missing while an animation is running, so the move is queued;
                    // with nothing running it animates at once in the else branch.
                    animateMarker!!.addToListAndStartNext(carMarker, mMap, destLocationObj, rotationAngle, 1200f, driverId, data["LocTime"])
                } else {
                    animateMarker!!.animateMarker(carMarker, mMap, destLocationObj, rotationAngle, 1200f, driverId, data["LocTime"])
                }
            }
        }
    }

    /**
     * this method move camera on Google Map
     * */
    fun moveToCurrentLocation(isFirst: Boolean) {
        // moveCamera jumps straight to the new position with no animation.
        val cameraPosition = cameraForUserPosition(isFirst)
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    /**
     * this method of provider camera position
     * @param isFirst if foolow current location then it is true else false
     * @return cameraPosition
     * */
    fun cameraForUserPosition(isFirst: Boolean): CameraPosition {
        // Keeps the user's current zoom unless isFirst is set; the default level is a nullable
        // Double, so !! throws if it is null.
        var zoom = mMap.cameraPosition.zoom.toDouble()
        if (isFirst) {
            zoom = Constent.DEFAULT_ZOOM_LEVEL!!
        }
        // Always centers on the stored own coordinates, which read 0.0, 0.0 before the first
        // location broadcast.
        return CameraPosition.Builder().target(LatLng(ownLatitude, ownLongitude)).zoom(zoom.toFloat()).build()
    }

    /**
     * Kept as a field so that setSocketListener and stopSocketListener pass the same instance to
     * on and off.
     */
    private val getnotificationforride = GetNotificationForRide(this)

    /**
     * Guarded so that repeated calls never add this listener twice.
     */
    fun setSocketListener() {
        if (!myApp.socket.hasListeners("getnotificationforride")) {
            myApp.socket.on("getnotificationforride", getnotificationforride)
        }
    }

    fun stopSocketListener() {
        if (myApp.socket.hasListeners("getnotificationforride")) {
            myApp.socket.off("getnotificationforride", getnotificationforride)
        }
    }

    /**
     * The user id comes from shared preferences, so a changed login shows up on the next call.
     */
    fun getData() {
        ownID = getStringFromSF(mySharedPreference.USER_ID)
    }

    /**
     * Sends user id and status with an ack. If the first ack value is false, myApp.OnlineStatus
     * takes the status that was sent.
     */
    fun onlineOrOffline(user_id: String, onlineStatus: Int) {
        myApp.socket.emit(
            "updatestatus", user_id, onlineStatus,
            Ack { args ->
                if (args.isNotEmpty()) {
                    // The cast throws if the server's first ack value is not a Boolean.
                    val isApplied = args[0] as Boolean

                    if (isApplied.not()) {
                        myApp.OnlineStatus = onlineStatus
                    }
                }
            })
    }

    //get near by driv details
    fun getLastRide() {
        // Posts the own coordinates with the stored bearer token; GetLastRide receives both the
        // response and this builder.
        val lastRideRequest: ANRequest.PostRequestBuilder<*>? = AndroidNetworking.post(ApiClass.getNearByDriver)
            .setTag("getNearByDriver")
            .setPriority(Priority.HIGH)
            .addHeaders("Accept", "application/json")
            .addHeaders("Authorization", "Bearer " + getStringFromSF(mySharedPreference.ACCESS_TOKEN))
            .addBodyParameter("latitude", ownLatitude.toString())
            .addBodyParameter("longitude", ownLongitude.toString())
        // The progress dialog is shown before the request is built and sent.
        lastRideProgressBar.show("Loading....")
        lastRideRequest!!.build().getAsJSONObject(GetLastRide(this, lastRideRequest))
    }

    /**
     * Walks nearByDriveList by index from 0 to lastIndex inclusive: the own entry is skipped,
     * status 0 removes a driver's marker, and any other status places or moves it. Example: three
     * entries give len 2 and visit indexes 0, 1 and 2; an empty list has lastIndex -1 and is
     * skipped.
     */
    fun setDrivermarker() {
        var i = 0
        val len = myApp.nearByDriveList.lastIndex
        if (myApp.nearByDriveList.lastIndex >= 0) {
            while (true) {
                val pojo = myApp.nearByDriveList[i]
                // Ids are compared as text against ownID, so the driver never gets a second marker
                // for themselves.
                if (pojo.id.toString() != ownID) {
                    // Status 0 removes the marker from the map and drops its animator; only a null
                    // status or a non-zero one reaches the else branch.
                    if (pojo.status != null && pojo.status == 0) {
                        if (pojo.carMarker != null) {
                            pojo.carMarker!!.remove()
                            pojo.carMarker = null
                        }
                        if (pojo.animateMarker != null) {
                            pojo.animateMarker!!.driverMarkerAnimFinished = true
                            pojo.animateMarker = null
                        }
                    } else {
                        // An existing marker is reused as is; only a missing one is created at the
                        // entry's position.
                        pojo.carMarker = setDriverMarker(pojo.carMarker, pojo.latitude.toDouble(), pojo.longitude.toDouble())
                        // setAnimateMarkert marks the animator finished each time, so this update
                        // starts a new animation instead of queuing behind an older one.
                        pojo.animateMarker = setAnimateMarkert(pojo.animateMarker)
                        myApp.nearByDriveList[i] = pojo
                        updateDriverLocation(pojo.latitude.toDouble(), pojo.longitude.toDouble(), pojo.carMarker, pojo.animateMarker!!, pojo.id.toString())
                    }
                }
                if (len == i) {
                    break
                }
                i++
            }
        }
    }

    fun removeDrivermarkers() {
        if (myApp.nearByDriveList.lastIndex >= 0) {
            var i = 0
            val len = myApp.nearByDriveList.lastIndex
            while (true) {
                try {
                    // Entries without a marker throw at !!, and the empty catch skips them so
                    // every other marker is still removed.
                    myApp.nearByDriveList[i].carMarker!!.remove()
                } catch (e: Exception) {
                }
                if (len == i)
                    break
                i++
            }
        }
        // The list is cleared even when it was already empty.
        myApp.nearByDriveList.clear()
    }

    /**
     * Returns the given marker unchanged when one exists; moving it is left to
     * updateDriverLocation.
     */
    fun setDriverMarker(carMarker: Marker?, latitude: Double, longitude: Double): Marker? {
        val newLatLng = LatLng(latitude, longitude)
        if (carMarker == null) {
            val myHeight = resources.getDimension(R.dimen._25sdp).toInt()
            val myWidth = resources.getDimension(R.dimen._25sdp).toInt()
            val markerImage = resources.getDrawable(R.drawable.car_other_driver) as BitmapDrawable
            val smallMarker = Bitmap.createScaledBitmap(markerImage.bitmap, myWidth, myHeight, false)
            return mMap.addMarker(MarkerOptions().position(newLatLng).icon(BitmapDescriptorFactory.fromBitmap(smallMarker)).anchor(0.5f, 0.5f).flat(true))
        }
        return carMarker
    }

    /**
     * Reuses the given animator or creates one, and in both cases marks it finished.
     */
    fun setAnimateMarkert(animateMarker: AnimateMarker?): AnimateMarker {
        var myAnimateMarker = animateMarker
        if (animateMarker == null) {
            myAnimateMarker = AnimateMarker()
        }
        myAnimateMarker!!.driverMarkerAnimFinished = true
        return myAnimateMarker
    }

    /**
     * Same heading rule as updateOwnLocation, but it uses the driver's own animator and the
     * overload of updateCarMarker that takes it.
     */
    fun updateDriverLocation(latitude: Double, longitude: Double, carMarker: Marker?, animateMarker: AnimateMarker, driverId: String) {
        val newLatLng = LatLng(latitude, longitude)
        val bearing = if (animateMarker.currentLng != null) {
            animateMarker.bearingBetweenLocations(animateMarker.currentLng, newLatLng)
        } else {
            animateMarker.bearingBetweenLocations(newLatLng, newLatLng)
        }
        updateCarMarker(newLatLng, carMarker, animateMarker, bearing.toFloat(), driverId)
    }

    /**
     * Matches the own-marker version step for step, except that the state lives in the animator
     * passed in, so each driver is queued apart.
     */
    fun updateCarMarker(newLocation: LatLng, carMarker: Marker?, animateMarker: AnimateMarker, rotationAngle: Float, driverId: String) {
        val anim = animateMarker.getLastLocationDataOfMarker(carMarker)

        val data = java.util.HashMap<String, String>()
        data["vLatitude"] = "${newLocation.latitude}"
        data["vLongitude"] = "${newLocation.longitude}"
        data["iDriverId"] = "$driverId"
        data["RotationAngle"] = "$rotationAngle"
        data["LocTime"] = "${System.currentTimeMillis()}"
        val destLocationObj = Location("marker")
        destLocationObj.latitude = newLocation.latitude
        destLocationObj.longitude = newLocation.longitude
        // Returns early when either coordinate text is already a key in toPositionLat.
        if (animateMarker.toPositionLat["${newLocation.latitude}"] != null || animateMarker.toPositionLat["${newLocation.longitude}"] != null) {
            return
        }
        // No earlier time for this marker: animate now if idle, queue if an animation is running.
        if (anim["LocTime"] == null || anim["LocTime"] == "") {
            if (animateMarker.driverMarkerAnimFinished) {
                animateMarker.animateMarker(carMarker, mMap, destLocationObj, rotationAngle, 1200f, driverId, data["LocTime"])
            } else {
                animateMarker.addToListAndStartNext(carMarker, mMap, destLocationObj, rotationAngle, 1200f, driverId, data["LocTime"])
            }
        } else {
            // Example: last 5000, now 4800, diff -200, so nothing happens; with now 6000 the move
            // starts or is queued as in the own version.
            val lastLocTime = utils.parseLongValue(0, anim["LocTime"])
            val currentLocTime = utils.parseLongValue(0, data["LocTime"])

            if (lastLocTime != 0L && currentLocTime != 0L) {
                val diff = currentLocTime - lastLocTime
                if (diff > 0 && !animateMarker.driverMarkerAnimFinished) {
                    animateMarker.addToListAndStartNext(carMarker, mMap, destLocationObj, rotationAngle, 1200f, driverId, data["LocTime"])
                } else if (diff > 0) {
                    animateMarker.animateMarker(carMarker, mMap, destLocationObj, rotationAngle, 1200f, driverId, data["LocTime"])
                }
            } else if ((lastLocTime == 0L || currentLocTime == 0L) && !animateMarker.driverMarkerAnimFinished) {
                animateMarker.addToListAndStartNext(carMarker, mMap, destLocationObj, rotationAngle, 1200f, driverId, data["LocTime"])
            } else {
                animateMarker.animateMarker(carMarker, mMap, destLocationObj, rotationAngle, 1200f, driverId, data["LocTime"])
            }
        }
    }

    /**
     * Undoes the setup from onCreate and init; broadcastReceiver is not listed because onPause
     * already removed it.
     */
    override fun onDestroy() {
        super.onDestroy()
        mySharedPreference.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        // Releases the native ad that populateUnifiedNativeAdView kept.
        if (currentNativeAd != null) currentNativeAd!!.destroy()
        // Socket listeners are removed so that events arriving after destroy do not reach this
        // instance's handlers.
        stopSocketListener()
        timeHandler.removeCallbacksAndMessages(null)
        offSocketEvent()
        unregisterReceiver(socketBroadcastReceiver)
        unregisterReceiver(gpsStatesListener)
        // Unbinds only while bound; mBound is cleared here and in onServiceDisconnected.
        if (mBound) {
            unbindService(mServiceConnection)
            mBound = false
        }
        // Only asks the runtime for a collection; the runtime decides whether one happens.
        Runtime.getRuntime().gc()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Runtime.getRuntime().gc()
        // recreate runs onDestroy and then a new onCreate, which binds and registers everything
        // again.
        recreate()
    }

    /**
     * ADs configutaion method
     * */

    private fun adsInit() {
        // Starts the ad SDK, loads the banner and a native ad, then prepares both interstitials
        // used by onClick.
        MobileAds.initialize(this, AdsInitListener)

        banner_ad.adListener = AdsAdListener()
        val adRequest = AdRequest.Builder().build()
        banner_ad.loadAd(adRequest)

        val builder: AdLoader.Builder = AdLoader.Builder(this, resources.getString(R.string.native_ad_navigation))

        // The native ad container stays hidden until an ad loads; it is shown and filled here.
        builder.forUnifiedNativeAd { unifiedNativeAd -> // OnUnifiedNativeAdLoadedListener implementation.
            ll_native_ads.visibility = View.VISIBLE
            populateUnifiedNativeAdView(unifiedNativeAd, uini_nativeView)
        }

        val adOptions = NativeAdOptions.Builder()
            .build()

        builder.withNativeAdOptions(adOptions)

        val adLoader: AdLoader = builder.build()

        adLoader.loadAd(AdRequest.Builder().build())

        // Each interstitial is created and loaded here, and then again after every close.
        initVideoAdPaymentActivity()
        initVideoAdHistoryActivity()
    }

    /**
     * Fills the native ad layout. The required headline is set directly, optional assets are
     * hidden when null, and the ad is attached last.
     */
    private fun populateUnifiedNativeAdView(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView) {

        // Destroys the previous ad before keeping the new one, so only one native ad is held at a
        // time.
        if (currentNativeAd != null) {
            currentNativeAd!!.destroy()
        }
        currentNativeAd = nativeAd

        // Each asset view is registered with the ad view before its content is set.
        adView.mediaView = adView.findViewById(R.id.ad_media)
        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.bodyView = adView.findViewById(R.id.ad_body)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_app_icon)
        adView.priceView = adView.findViewById(R.id.ad_price)
        adView.starRatingView = adView.findViewById(R.id.ad_stars)
        adView.storeView = adView.findViewById(R.id.ad_store)
        adView.advertiserView = adView.findViewById(R.id.ad_advertiser)

        // Some assets are guaranteed to be in every UnifiedNativeAd.
        (adView.headlineView as TextView).text = nativeAd.headline

        // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
        // check before trying to display them.
        adView.mediaView.setMediaContent(nativeAd.mediaContent)

        // A missing body, call to action, price, store, rating or advertiser uses INVISIBLE and
        // keeps its space; a missing icon uses GONE.
        if (nativeAd.body == null) {
            adView.bodyView.visibility = View.INVISIBLE
        } else {
            adView.bodyView.visibility = View.VISIBLE
            (adView.bodyView as TextView).text = nativeAd.body
        }

        if (nativeAd.callToAction == null) {
            adView.callToActionView.visibility = View.INVISIBLE
        } else {
            adView.callToActionView.visibility = View.VISIBLE
            (adView.callToActionView as Button).text = nativeAd.callToAction
        }

        if (nativeAd.icon == null) {
            adView.iconView.visibility = View.GONE
        } else {
            (adView.iconView as ImageView).setImageDrawable(
                nativeAd.icon.drawable
            )
            adView.iconView.visibility = View.VISIBLE
        }

        if (nativeAd.price == null) {
            adView.priceView.visibility = View.INVISIBLE
        } else {
            adView.priceView.visibility = View.VISIBLE
            (adView.priceView as TextView).text = nativeAd.price
        }

        if (nativeAd.store == null) {
            adView.storeView.visibility = View.INVISIBLE
        } else {
            adView.storeView.visibility = View.VISIBLE
            (adView.storeView as TextView).text = nativeAd.store
        }

        if (nativeAd.starRating == null) {
            adView.starRatingView.visibility = View.INVISIBLE
        } else {
            (adView.starRatingView as RatingBar).rating = nativeAd.starRating!!.toFloat()
            adView.starRatingView.visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            adView.advertiserView.visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView.visibility = View.VISIBLE
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd)

        // Get the video controller for the ad.
        val vc: VideoController = nativeAd.videoController

        // Video callbacks are set only for ads that have video content.
        if (vc.hasVideoContent()) {
            vc.videoLifecycleCallbacks = object : VideoController.VideoLifecycleCallbacks() {
                override fun onVideoEnd() {
                    super.onVideoEnd()
                }
            }
        }
    }

    fun initVideoAdPaymentActivity() {
        // Each call builds a new interstitial and drops the old one.
        mInterstitialAdPayment = InterstitialAd(this)
        mInterstitialAdPayment?.adUnitId = resources.getString(R.string.interstitial_ad_rating)

        // Loading starts before the listener is set, and later callbacks reach the listener that
        // has been set by then.
        mInterstitialAdPayment?.loadAd(AdRequest.Builder().build())
        mInterstitialAdPayment?.adListener = object : AdListener() {
            override fun onAdLoaded() {
            }

            override fun onAdFailedToLoad(errorCode: Int) {
            }

            override fun onAdOpened() {
            }

            override fun onAdLeftApplication() {
            }

            // Closing the ad finishes the navigation that onClick put off, then loads a fresh
            // interstitial for the next tap.
            override fun onAdClosed() {
                drawer_layout.closeDrawer(Gravity.START)
                startActivity(Intent(this@DashboardActivity, PaymentActivity::class.java))
                initVideoAdPaymentActivity()
            }

            override fun onAdClicked() {
            }
        }
    }

    /**
     * Same as the payment version, with YourHikeActivity as the target; both use the same ad unit
     * string.
     */
    fun initVideoAdHistoryActivity() {
        mInterstitialHistory = InterstitialAd(this)
        mInterstitialHistory?.adUnitId = resources.getString(R.string.interstitial_ad_rating)

        mInterstitialHistory?.loadAd(AdRequest.Builder().build())
        mInterstitialHistory?.adListener = object : AdListener() {
            override fun onAdLoaded() {
            }

            override fun onAdFailedToLoad(errorCode: Int) {
            }

            override fun onAdOpened() {
            }

            override fun onAdLeftApplication() {
            }

            override fun onAdClosed() {
                drawer_layout.closeDrawer(Gravity.START)
                startActivity(Intent(this@DashboardActivity, YourHikeActivity::class.java))
                initVideoAdHistoryActivity()
            }

            override fun onAdClicked() {
            }
        }
    }

    /**
     * Runs for a change to any key in these preferences, not only ONLINE_STATUS. It redraws the
     * switch from the stored status with the switch listener detached, so nothing is sent to the
     * server.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        sb_online_offline_status.setOnCheckedChangeListener(null)
        // Example: a stored 2 becomes OnlineStatus 2 and goes to the offline branch, which writes
        // 0; a later call then reads 0 and writes the same value again.
        myApp.OnlineStatus = MySharedPreference(this).getLong(mySharedPreference.ONLINE_STATUS).toInt()
        if (myApp.OnlineStatus == 1) {
            sb_online_offline_status.isChecked = true
            txt_online_status.text = "online"
            mySharedPreference.putLong(mySharedPreference.ONLINE_STATUS, 1)
        } else {
            sb_online_offline_status.isChecked = false
            txt_online_status.text = "offline"
            mySharedPreference.putLong(mySharedPreference.ONLINE_STATUS, 0)
            // Offline stops the pending online-time loop, since its queued step was posted on
            // timeHandler.
            timeHandler.removeCallbacksAndMessages(null)
        }
        // The listener is attached again only after the switch matches the stored status.
        sb_online_offline_status.setOnCheckedChangeListener(this)
    }

    /**Asycntask regarding get driver time in online status****/
   private fun getuseronlinetime() {
        // Requests today's online time; getValueParse reads the response and starts the one-minute
        // loop through countOnlineTime.
        object : GetAsyncGetLatest(this@DashboardActivity, ApiClass.getuseronlinetime) {
            override fun getValueParse(mResponse: Response) {
                val policy = StrictMode.ThreadPolicy.Builder()
                    .permitAll().build()
                StrictMode.setThreadPolicy(policy)
                var result: String
                try {
                    // If the body cannot be read, the JSON parse below fails and is caught, so no
                    // loop starts.
                    result = mResponse.body()!!.string()
                } catch (e: Exception) {
                    e.printStackTrace()
                    result = ""
                }

                Log.e("date_response", "result " + result)
                try {
                    JSONObject(result)
                    var resObj = JSONObject(result)
                    var msg: String = ""
                    // This exact message means nothing is recorded yet, so the count starts at
                    // "00:00:00"; otherwise data.daily_time is used.
                    if (resObj.getString("message") == "Online time is not available!") {
                        msg = "00:00:00"

                    } else {
                        val obj = resObj.getJSONObject("data")
                        val daily_time = obj.getString("daily_time")
                        val online_date = obj.getString("on_date")
                        msg = daily_time
                    }
                    // Called only when the response parsed and held the needed fields; a
                    // JSONException skips it.
                    countOnlineTime(msg)

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // Error responses show the server's message field as a toast; the loop may already
                // have started above.
                if (mResponse.isSuccessful) {
                    try {
                        JSONObject(result)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                } else {
                    try {
                        val resObj = JSONObject(result)
                        Utils.showToast(this@DashboardActivity, resObj.getString("message"))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
            }

            override fun retry() {

            }
        }.execute()
    }

    /**
     * Adds one minute to an "HH:mm:ss" time, stores it in newTime and starts or restarts the loop
     * that sends it. Example: "01:59:30" becomes "02:00:30", and "23:59:10" wraps to "00:00:10"
     * because only the time of day is formatted.
     */
    private fun countOnlineTime( dailyTime : String){
        var dateFormat : SimpleDateFormat = SimpleDateFormat("HH:mm:ss")
        var inFormat : SimpleDateFormat = SimpleDateFormat("HH:mm:ss")

        try {
            // Text that does not parse is ignored, and the newTime already held is sent instead.
            val parsed = dateFormat.parse(dailyTime)
            var realHourFormat = inFormat.format(parsed)
            Log.e("Time", realHourFormat)
            realHourFormat = String.format(realHourFormat, dateFormat)
            val parsed2 = inFormat.parse(realHourFormat)
            val cal = Calendar.getInstance()
            cal.setTime(parsed2)
            // The minute is added through Calendar, so carries into the next hour are handled.
            cal.add(Calendar.MINUTE, 1)

            newTime = inFormat.format(cal.getTime())
        } catch (e : ParseException){}
       // newTime is sent now, and 60000 ms later this method steps it on by one more minute. Each
       // call replaces the count that runs; going offline and onDestroy stop it.
        timeHandler.removeCallbacksAndMessages(null)
        // Runs on the main looper; every step of the loop is posted from here.
        timeHandler.post {
            updatedailytime(newTime)
            timeHandler.postDelayed({ countOnlineTime(newTime) }, 60000)
        }

    }

    /**
     * Sends the time as a form field named daily_time.
     */
    private fun updatedailytime(strTime : String){
        val body = FormBody.Builder()
            .add("daily_time", strTime)
            .build()
        // The body is given twice and a last argument of "" is passed; what these arguments do is
        // decided by UpdateDailyTimeAsync.
        UpdateDailyTimeAsync(this@DashboardActivity, body, this, ApiClass.updatedailytime, body, "").execute()
    }

}
