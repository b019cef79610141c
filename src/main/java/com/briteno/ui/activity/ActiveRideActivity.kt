/*
 * Runs the driver's ride map screen. It shows the driver's own car marker and customer pickup or
 * destination labels on a Google map, sends the driver's position and online status over the
 * socket held by MyApplication, draws a directions route, and hosts a CustomerInfoFragment in the
 * ride info container. Locations arrive as GoogleService broadcasts: broadcastReceiver stores them
 * here and in myApp, emits them, and moves the car through updateOwnLocation, updateCarMarker and
 * AnimateMarker. Socket state arrives through socketBroadcastReceiver, which lives from onCreate
 * to onDestroy, while the location receiver lives only from onResume to onPause. A side drawer
 * opens other screens, some only after an interstitial ad is closed.
 */
package com.briteno.ui.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.github.nkzawa.emitter.Emitter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.briteno.R
import com.briteno.locationservices.GoogleService
import com.briteno.pojo.RideDataPojo
import com.briteno.superclass.BaseActivity
import com.briteno.superclass.MyApplication
import com.briteno.ui.fragment.CustomerInfoFragment
import com.briteno.utils.AnimateMarker
import com.briteno.utils.Constent
import com.briteno.utils.JsonParsingMethod
import com.briteno.utils.PermissionListner
import com.briteno.utils.Utils
import com.briteno.webservices.ApiClass
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONObject

class ActiveRideActivity : BaseActivity(true), View.OnClickListener, OnMapReadyCallback,
    PermissionListner, GoogleMap.OnCameraIdleListener {

    /**
     * Application object that holds the shared socket, the last known coordinates and the ride
     * data list. It is assigned in init, so every socket call in this class depends on init having
     * run first.
     */
    lateinit var myApp:MyApplication
    /**
     * Parsed from the USER_DATA preference in init and parsed again on each onResume. setUi reads
     * the name and picture from it. org.json throws if the stored string is not a JSON object.
     */
    lateinit var userProfileJson:JSONObject
    /**
     * Stays "0" until getData reads USER_ID. The socket "connect" handler checks for "0" so it can
     * load the id before announcing online status.
     */
    var ownID = "0"
    lateinit var customerInfoFragment: CustomerInfoFragment
    lateinit var utils: Utils

    lateinit var serverKey:String
    /**
     * True until the first location broadcast arrives. That broadcast centres the camera once at
     * the default zoom and then clears the flag.
     */
    var isFirst=true

    /**
     * Null until onMapReady. Every map call goes through the nullable map getter, so calls made
     * before the map is ready do nothing.
     */
    private var mMap: GoogleMap?=null
    /**
     * 0.0 until the first location broadcast. updateDirections treats a 0.0 coordinate as unset
     * and falls back to the values stored in myApp.
     */
    var ownLatitude = 0.0
    var ownLongitude = 0.0

    /**
     * A null value means setOwnMarker will create the car marker. updateDirections sets it back to
     * null after map.clear() so that a new marker is drawn on the cleared map.
     */
    var ownMarker: Marker? = null

    /**
     * Starts with driverMarkerAnimFinished set to true. Because of that, the first updateCarMarker
     * animates straight away instead of queueing.
     */
    var animateMarker: AnimateMarker?=null


    /**
     * Sent as the status argument by onResume's updatestatus emit and by every updatelatlong emit.
     * Nothing in this class changes it from 1.
     */
    var onlineStatus=1

    /**
     * Set to false only by "selfdisconnect". The next disconnect or connect broadcast then skips
     * its snackbar and sets the flag back to true.
     */
    var showDisconectMsg =true

    /**
     * Holds one text-label marker per ride. Only these markers are re-anchored when the camera
     * goes idle.
     */
    var customerMarkerList:ArrayList<Marker> = ArrayList()
    /**
     * Holds the dot markers placed at each ride's exact point. setCustomerMarker removes them and
     * rebuilds them together with the labels.
     */
    var customerDotList:ArrayList<Marker> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Order matters here. init sets myApp and utils, which checkLocationPermission and the
        // socket handlers use, and initMap must run before onMapReady can add the info fragment.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_active_ride)
        // Registered for the activity's whole life and unregistered in onDestroy, so socket
        // connection events are handled even while the activity is paused.
        registerReceiver(socketBroadcastReceiver, IntentFilter(MyApplication.str_socket_receiver))
        init()
        checkLocationPermission()
        initMap()
        setListener()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The new intent is not handled here. The activity is recreated instead, which runs
        // onDestroy and then onCreate with all of its registrations again.
        recreate()
    }

    private fun init() {
        myApp = application as MyApplication
        connectSocket()
        userProfileJson = JSONObject(getStringFromSF(mySharedPreference.USER_DATA))
        serverKey="YOUR_GOOGLE_MAPS_API_KEY"
        animateMarker= AnimateMarker()
        animateMarker!!.driverMarkerAnimFinished = true
        utils = Utils()

        // This instance's listeners are removed before they are added, so the same emitter
        // listener is never attached twice.
        socketOff()
        socketOn()

    }

    /**
     * Requests fine and coarse location. Because this activity is passed as the listener, the
     * result comes back through OnPermissionGranted or OnPermsionDenied.
     */
    private fun checkLocationPermission() {
        val permissions = ArrayList<String>()
        permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION)
        permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        utils.CheckMultiplePermisions(this, permissions, this)
    }

    val map:GoogleMap?
    get() {return mMap}

    private fun initMap() {
        // The !! throws if the layout has no SupportMapFragment with this id. onMapReady is called
        // later, asynchronously.
        val map = supportFragmentManager.findFragmentById(R.id.google_map) as SupportMapFragment?
        map!!.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // The camera-idle callback drives mangeMrakerPostion. Tilt gestures are turned off so the
        // camera is not tilted by the user.
        map?.setOnCameraIdleListener(this)
        map?.uiSettings?.isTiltGesturesEnabled=false

        // The fragment is added 500 ms after the map is ready. customerInfoFragment is lateinit,
        // so code that reads it, such as onActivityResult for request 1003, depends on this having
        // run.
        Handler().postDelayed({
            customerInfoFragment = CustomerInfoFragment()
            addFragment(customerInfoFragment, "CustomerInfoFragment")
        }, 500)
    }


    private fun connectSocket() {
        // Connects only when the socket is not already connected, so repeated calls do not open a
        // second connection.
        if (!myApp.getSocket().connected()){
            myApp.getSocket().connect()
        }
    }

    private val socketBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Acts on the "socket_event" string extra. Values other than the three handled here
            // are ignored.
            when (intent.getStringExtra("socket_event")) {
                "disconnect" -> {
                    if (showDisconectMsg) {
                        showSocketErrorSnackBar(
                            findViewById(R.id.drawer_layout),
                            "Please Check your internet Connection and try again."
                        )
                    }else{
                        showDisconectMsg =true
                    }
                }
                "connect" -> {
                    if (showDisconectMsg) {
                        showSnackbarSuccess(findViewById(R.id.drawer_layout), "connect")
                    }else{
                        showDisconectMsg =true
                    }
                    // Loads the stored id before announcing online status, so the updatestatus
                    // emit does not carry "0". This branch always sends status 1, whatever
                    // onlineStatus holds.
                    if (ownID == "0"){
                        getData()
                    }
                    onlineDriver(ownID, 1)
                }
                "selfdisconnect" -> {
                    // Silences the snackbar for the connection change this branch causes, then
                    // forces the socket to disconnect and connect again.
                    showDisconectMsg =false
                    myApp.getSocket().disconnect()
                    myApp.getSocket().connect()
                }
            }
        }
    }


    private fun setListener() {
        // Each of these views sends its clicks to onClick, which tells them apart by comparing
        // view identity.
        findViewById<CardView>(R.id.cv_my_location).setOnClickListener(this)
        findViewById<ImageButton>(R.id.img_my_location).setOnClickListener(this)

        findViewById<LinearLayout>(R.id.ll_duty).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_add_hike).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_account).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_history).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_help).setOnClickListener(this)

        findViewById<LinearLayout>(R.id.nav_holder_profile).setOnClickListener(this)
        findViewById<CircleImageView>(R.id.map_opennav_bt).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Each branch compares v with a fresh findViewById lookup, and the first match wins.
        // Clicks from any other view do nothing.
        when {
            // Passes true, so the camera jumps back to the driver at Constent.DEFAULT_ZOOM_LEVEL
            // rather than at the current zoom.
            v ==  findViewById<CardView>(R.id.cv_my_location) || v == findViewById<ImageButton>(R.id.img_my_location) -> moveToCurrentLocation(true)

            v ==  findViewById<CircleImageView>(R.id.map_opennav_bt) -> findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)

            v ==  findViewById<LinearLayout>(R.id.nav_holder_profile) -> {startActivity(Intent(this, UserProfileActivity::class.java))}

            v == findViewById<LinearLayout>(R.id.ll_duty) -> {findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)}

            v == findViewById<LinearLayout>(R.id.ll_add_hike) -> {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
                startActivity(Intent(this, AddRideActivity::class.java))
            }

            v == findViewById<LinearLayout>(R.id.ll_account) -> {
                // When the payment interstitial is loaded, it is shown and the move to
                // PaymentActivity waits for its onAdClosed. Otherwise the drawer closes and the
                // screen opens at once.
                if (mInterstitialAdPayment?.isLoaded == true) {
                    mInterstitialAdPayment!!.show()
                } else {
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
                    startActivity(Intent(this, PaymentActivity::class.java))
                }
            }

            v == findViewById<LinearLayout>(R.id.ll_history) -> {
                // Follows the same pattern as the account entry, using the history interstitial
                // and YourHikeActivity.
                if (mInterstitialHistory?.isLoaded == true) {
                    mInterstitialHistory!!.show()
                } else {
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
                    startActivity(Intent(this, YourHikeActivity::class.java))
                }
            }

            v == findViewById<LinearLayout>(R.id.ll_help) -> {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
                startActivity(Intent(this, HelpActivity::class.java))
            }
        }
    }


    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        // Profile data is read again on every resume, so changes made in UserProfileActivity
        // appear after returning.
        userProfileJson = JSONObject(getStringFromSF(mySharedPreference.USER_DATA))
        if (!myApp.getSocket().connected()){
            myApp.getSocket().connect()
        }
        // Marks the driver online both in memory and in the ONLINE_STATUS preference before the
        // status emit below.
        myApp.OnlineStatus = 1
        mySharedPreference.putLong(mySharedPreference.ONLINE_STATUS, 1)
        try {
            // Registration errors are swallowed. Together with onPause, this limits location
            // handling to the time the activity is resumed.
            registerReceiver(broadcastReceiver, IntentFilter(GoogleService.str_receiver))
        } catch (e: Exception) { }

        // getData runs first so that the updatestatus emit carries the stored user id and not "0".
        getData()
        onlineDriver(ownID, onlineStatus)
        setUi()
    }

    override fun onPause() {
        super.onPause()
        try {
        // Android throws IllegalArgumentException when the receiver is not registered. The try
        // covers the case where registration in onResume failed.
        unregisterReceiver(broadcastReceiver)
        } catch (e: Exception) { }
    }

    override fun onStop() {
        super.onStop()
    }


    fun setUi() {
        try {
            // Shows the app's version name. A NameNotFoundException is only logged, and the label
            // keeps its previous text.
            val pinfo = packageManager.getPackageInfo(packageName, 0)
            findViewById<TextView>(R.id.txt_ver_name).text = "Version " + pinfo.versionName.toString()

        } catch (e1: PackageManager.NameNotFoundException) {
            e1.printStackTrace()
        }

        // The URL is the base URL plus the profile_pic field. It is loaded into both the toolbar
        // avatar and the drawer header, and the placeholder shows while loading and on error.
        val profilePic = ApiClass.PROFILE_IMAGE_BASE_URL + JsonParsingMethod.getStringFromJSONObject(userProfileJson,"profile_pic")
        Picasso.get().load(profilePic)
            .error(R.drawable.user_placeholder)
            .placeholder(R.drawable.user_placeholder)
            .into(findViewById<CircleImageView>(R.id.map_opennav_bt))

        Picasso.get().load(profilePic)
            .error(R.drawable.user_placeholder)
            .placeholder(R.drawable.user_placeholder)
            .into(findViewById<CircleImageView>(R.id.nav_holder_user_img))

        var userName = JsonParsingMethod.getStringFromJSONObject(userProfileJson,"name")
        // A blank display name falls back to the username field.
        if (userName == ""){
            userName = JsonParsingMethod.getStringFromJSONObject(userProfileJson,"username")
        }
        findViewById<TextView>(R.id.nav_holder_user_name).text = userName

    }


    override fun OnPermissionGranted() {
        // Starts GoogleService only when it is not already running. Its broadcasts on
        // GoogleService.str_receiver feed broadcastReceiver.
        if (!utils.isMyServiceRunning(GoogleService::class.java, this)) {
            val intent = Intent(this, GoogleService::class.java)
            startService(intent)
        }
    }

    override fun OnPermsionDenied() {
        // Opens the settings dialog with request code 1001. onActivityResult checks the
        // permissions again when that request returns.
        utils.showSettingsDialog(
            this,
            1001,
            OnPermsionDeniedClick
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 1001 returns from the settings dialog, so permissions are checked again. Request
        // 1003 with RESULT_OK refreshes the info fragment and redraws the customer markers.
        if (requestCode == 1001) {
            checkLocationPermission()
        }else if (requestCode == 1003){
            if (resultCode == Activity.RESULT_OK) {
                customerInfoFragment.notifyCustomerData()
                setCustomerMarker()
            }
        }
    }


    fun setOwnMarker() {
        val ownLatLng = LatLng(ownLatitude, ownLongitude)
        // Creates the car marker only once. When a marker already exists, this method does nothing
        // and does not move it.
        if (ownMarker == null) {
            // Width and height both use the _25sdp dimension, so the car icon is a square scaled
            // without filtering.
            var height: Int = resources.getDimension(R.dimen._25sdp).toInt()
            var width: Int = resources.getDimension(R.dimen._25sdp).toInt()
            // The cast throws ClassCastException if car_driver does not resolve to a
            // BitmapDrawable.
            val markerImage = utils.getDrawable(
                this,
                R.drawable.car_driver
            ) as BitmapDrawable
            val smallMarker = Bitmap.createScaledBitmap(markerImage.bitmap, width, height, false)

            // Centre anchoring lets the icon turn around its middle. flat keeps it lying on the
            // map surface. If the map is not ready, ownMarker stays null and the next call tries
            // again.
            ownMarker = map?.addMarker(
                MarkerOptions()
                    .position(ownLatLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                    .anchor(
                        0.5f,
                        0.5f
                    )
                    .flat(true)
            )
        }
     }


    fun updateOwnLocation() {
        val ownLatLng = LatLng(ownLatitude, ownLongitude)
        // Makes sure a marker exists before animating. It can still be null when the map is not
        // ready yet.
        if (ownMarker == null){
            setOwnMarker()
        }
        // The bearing is measured from AnimateMarker's current position to the new fix. Before a
        // current position exists, the new point is passed as both ends.
        val bearing = if (animateMarker!!.currentLng!=null)
            animateMarker!!.bearingBetweenLocations(animateMarker!!.currentLng, ownLatLng)
        else  animateMarker!!.bearingBetweenLocations(ownLatLng, ownLatLng)

        updateCarMarker(ownLatLng, ownMarker,  bearing.toFloat(),ownID)
    }


    /**
     * Decides, for one location sample, whether to queue the move behind a running animation with
     * addToListAndStartNext or to start it now with animateMarker. Both receive the same marker,
     * map, target, rotation, 1200f and timestamp. A few cases return without moving the marker.
     */
    fun updateCarMarker(
        newLocation: LatLng,
        marker: Marker?,
        rotation: Float,
        driverId: String
    ) {
        // Holds the data AnimateMarker last stored for this marker. Only its LocTime is compared
        // below.
        val data= animateMarker!!.getLastLocationDataOfMarker(marker)

        // Holds the new sample as strings. Only LocTime is read here, and it is also handed on to
        // AnimateMarker.
        val dataMap = HashMap<String, String>()
        dataMap["vLatitude"] = "" + newLocation.latitude
        dataMap["vLongitude"] = "" + newLocation.longitude
        dataMap["iDriverId"] = "" + driverId
        dataMap["RotationAngle"] = "" + rotation
        dataMap["LocTime"] = "" + System.currentTimeMillis()

        val carLoc = Location("marker")
        carLoc.latitude = newLocation.latitude
        carLoc.longitude = newLocation.longitude

        // Proceeds only when toPositionLat has no entry keyed by the new latitude string and none
        // keyed by the longitude string. For example, a latitude of 12.5 looks up "12.5". If
        // either key is present, the update is dropped.
        if (animateMarker!!.toPositionLat[""+newLocation.latitude] == null) {
            if (animateMarker!!.toPositionLat[""+newLocation.longitude] == null) {
                if (data["LocTime"] != null && data["LocTime"] != "") {
                    // A missing or unparsable timestamp becomes 0 through the default passed to
                    // parseLongValue.
                    val prevLocTime: Long =
                        utils.parseLongValue(0, data["LocTime"])
                    val newLocTime: Long =
                        utils.parseLongValue(0, dataMap["LocTime"])
                    // Both timestamps are valid. For example, with prev 1000 and new 2200, tdiff
                    // is 1200: the move is queued if an animation is running and animated directly
                    // if not. When tdiff is 0 or negative, nothing moves.
                    if (prevLocTime != 0L && newLocTime != 0L) {
                        val tdiff = newLocTime - prevLocTime
                        if (tdiff > 0 && !animateMarker!!.driverMarkerAnimFinished) {
                            animateMarker!!.addToListAndStartNext(
                                marker,
                                map,
                                carLoc,
                                rotation,
                                1200f,
                                driverId,
                                dataMap["LocTime"]
                            )
                            return
                        }

                        if (tdiff > 0) {
                            animateMarker!!.animateMarker(
                                marker,
                                map,
                                carLoc,
                                rotation,
                                1200f,
                                driverId,
                                dataMap["LocTime"]
                            )
                        }
                    } else {
                        // One timestamp is 0, so their order cannot be checked. The move is still
                        // queued when an animation is running.
                        if ((prevLocTime == 0L || newLocTime == 0L) && !animateMarker!!.driverMarkerAnimFinished) {
                            animateMarker!!.addToListAndStartNext(
                                marker,
                                map,
                                carLoc,
                                rotation,
                                1200f,
                                driverId,
                                dataMap["LocTime"]
                            )
                            return
                        }
                        //In This case either prevTS or new TS is 0, which is invalid one, so we will directly move the marker
                        animateMarker!!.animateMarker(
                            marker,
                            map,
                            carLoc,
                            rotation,
                            1200f,
                            driverId,
                            dataMap["LocTime"]
                        )
                    }
                } else {
                    // There is no earlier timestamp for this marker, so the only choice is whether
                    // to queue the move or animate it now.
                    if (!animateMarker!!.driverMarkerAnimFinished) {
                        animateMarker!!.addToListAndStartNext(
                            marker,
                            map,
                            carLoc,
                            rotation,
                            1200f,
                            driverId,
                            dataMap["LocTime"]
                        )
                    } else {
                        animateMarker!!.animateMarker(
                            marker,
                            map,
                            carLoc,
                            rotation,
                            1200f,
                            driverId,
                            dataMap["LocTime"]
                        )
                    }
                }
            }
        }
    }

    fun moveToCurrentLocation(isFirst: Boolean) {
        val cameraPosition: CameraPosition = cameraForUserPosition(isFirst)
        // Uses moveCamera, so the camera jumps there without animating.
        map?.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    /**
     * To make camera position for current location.
     */
    fun cameraForUserPosition(
        isFirst: Boolean
    ): CameraPosition {
        // Keeps the current zoom unless isFirst is true. When isFirst is false and the map is not
        // ready, the zoom is null and the !! below throws.
        var zoomlevel: Double? = map?.cameraPosition?.zoom?.toDouble()
        if (isFirst) {
            zoomlevel = Constent.DEFAULT_ZOOM_LEVEL
        }
        return CameraPosition.Builder()
            .target(
                LatLng(ownLatitude, ownLongitude)
            )
            .zoom(zoomlevel!!.toFloat())
            .build()
    }

    fun CheckPin() {
        // Only when the launching intent has CHECK_PIN set to true does this open
        // ChangePinActivity, with PIN_REQUEST_FOR set to "check_pin".
        if (intent.getBooleanExtra(Constent.CHECK_PIN, false)) {
            startActivity(
                Intent(this, ChangePinActivity::class.java)
                    .putExtra(Constent.PIN_REQUEST_FOR, "check_pin")
            )
        }
    }


    fun getData() {
        // Reads the logged-in user's id from preferences into ownID, which the socket emits use.
        ownID = getStringFromSF(mySharedPreference.USER_ID)
    }


    private fun onlineDriver(user_id: String, status: Int) {
        // When the socket is not connected, only an error snackbar is shown and no status is sent.
        if (!myApp.getSocket().connected()) {
            showSocketErrorSnackBar(findViewById(R.id.drawer_layout), "Please Check your internet Connection and try again.")
            return
        }
        // Sends the user id and status with an ack listener. The server's reply is handled by
        // OnlineDriverAckListener.
        myApp.getSocket().emit("updatestatus",user_id, status, OnlineDriverAckListener())
    }



    /**
     * To add a fragment to the ride info container.
     *
     * @param fragment    to be added
     * @param fragmentTag by which fragment can be found in the stack
     */
    fun addFragment(fragment: Fragment, fragmentTag: String) {
        val ft: FragmentTransaction = supportFragmentManager.beginTransaction()
        // commitAllowingStateLoss lets the delayed add from onMapReady commit even after state is
        // saved. In return, the transaction can be lost if the activity is restored.
        ft.add(findViewById<FrameLayout>(R.id.fl_ride_info).id, fragment, fragmentTag).commitAllowingStateLoss()
    }

    /**
     * To replace a fragment in the ride info container.
     *
     * @param fragment           to be replaced
     * @param fragmentTag        by which fragment can be found in the stack
     */
    fun replaceFragment(
        fragment: Fragment, fragmentTag: String,
        backStackStateName: String
    ) {
        val ft: FragmentTransaction = supportFragmentManager.beginTransaction()
        // Replace removes whatever fragments are in the ride info container before adding the new
        // one. No back stack entry is added.
        ft.replace(findViewById<FrameLayout>(R.id.fl_ride_info).id, fragment, fragmentTag).commitAllowingStateLoss()
    }


    fun updateDirections(rideDataPojo: RideDataPojo) {
        // Redraws the customer markers at once, before the route request returns.
        setCustomerMarker()
        // If either coordinate is still 0.0, the whole position is taken from the values myApp
        // last stored.
        if (ownLatitude==0.0 || ownLongitude==0.0){
            ownLatitude=myApp.ownLatitude
            ownLongitude=myApp.ownLongitude
        }

        // Both ends are sent as "lat,long" strings, for example origin "12.97,77.59". The
        // destination is the pickup point unless the ride status is RIDE_START, in which case it
        // is the drop point.
        val origin = "$ownLatitude,$ownLongitude"
        var dest = rideDataPojo.pick_lat.toString() + "," + rideDataPojo.pick_long
        if (rideDataPojo.rideStatus==Constent.RIDE_START){
            dest = rideDataPojo.des_lat.toString() + "," + rideDataPojo.des_long
        }
        var urllink =
            "${ApiClass.MAPS_URL}/maps/api/directions/json?origin=$origin&destination=$dest&sensor=true&key=$serverKey"
        urllink = "$urllink&language=en&sensor=true"
        urllink = "$urllink&units=imperial"
        // The request is tagged with the ride id, so it can be found by that tag through
        // AndroidNetworking.
        AndroidNetworking.post(urllink)
            .setTag(rideDataPojo.ride_id)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    if (response.toString().isNotEmpty()) {
                        val status = utils.getJsonValue("status",response.toString())
                        // Only an "OK" status changes the map. Any other status leaves the markers
                        // and route as they were.
                        if (status == "OK") {
                            // Builds the route polyline from the response, 5 dp wide and black.
                            val newTempPolyLineOptions: PolylineOptions =
                                utils.getGoogleRouteOptions(response.toString(),
                                    utils.dipToPixels(this@ActiveRideActivity,5),
                                    resources.getColor(R.color.black))
                            // map.clear() removes every marker, including the car, so ownMarker is
                            // set to null and created again. setCustomerMarker then adds the
                            // labels and dots back on top of the new route.
                            map?.clear()
                            if (ownMarker != null) {
                                ownMarker = null
                            }
                            setOwnMarker()
                            map?.addPolyline(newTempPolyLineOptions)
                            setCustomerMarker()
                        }
                    }else{
                        map?.clear()
                        ownMarker = null
                        setOwnMarker()
                        setCustomerMarker()
                    }
                }

                // A network failure resets the map to the car and customer markers with no route.
                override fun onError(anError: ANError) {
                    map?.clear()
                    ownMarker = null
                    setOwnMarker()
                    setCustomerMarker()
                }
            })
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The coordinates come as string extras named "latutide" and "longitude". The !! and
            // parseDouble throw if an extra is missing or not numeric.
            ownLatitude = java.lang.Double.parseDouble(intent.getStringExtra("latutide")!!)
            ownLongitude = java.lang.Double.parseDouble(intent.getStringExtra("longitude")!!)

            // Copies the position into myApp so updateDirections can fall back on it when this
            // activity's fields are 0.0.
            myApp.ownLatitude = ownLatitude
            myApp.ownLongitude = ownLongitude

            // The position is emitted first and the car marker updated next. The camera centres on
            // the driver only for the first fix.
            sendOwnLocationToBackEnd()
            updateOwnLocation()
            if (isFirst){
                isFirst =false
                moveToCurrentLocation(true)
            }

        }
    }

    fun sendOwnLocationToBackEnd() {
        // Sends the id, coordinates and onlineStatus. The reply is handled by
        // SendOwnLocationAckListener.
        myApp.getSocket().emit(
            "updatelatlong",
            ownID,
            ownLatitude,
            ownLongitude,
            onlineStatus,
            SendOwnLocationAckListener()
        )
    }


    /**
     * Found once, when marker_view is inflated. Each ride's label text is written into it before
     * the bitmap is taken.
     */
    var addressTxt: TextView?=null

    /**
     * Despite its name, this view shows the customer's user name on each label.
     */
    var etaTxt: TextView?=null

    /**
     * Each ride gets two markers: a dot at the exact point and a text label. Only the labels go
     * into customerMarkerList, so only they are re-anchored on camera idle. The markers of the
     * previous call are removed first.
     */
    fun setCustomerMarker() {
        (customerMarkerList + customerDotList).forEach { it.remove() }
        customerMarkerList.clear()
        customerDotList.clear()
        for (rideDataPojo in myApp.getRideDataList()) {

            // The view is inflated once and reused for every ride. Each pass rewrites its text and
            // takes a new bitmap before the next ride changes the text again.
            if (marker_view == null) {
                val mInflater =
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                marker_view = mInflater.inflate(R.layout.custom_marker, null)

                addressTxt = marker_view?.findViewById(R.id.addressTxt)
                etaTxt = marker_view?.findViewById(R.id.etaTxt)
            }

            addressTxt!!.setTextColor(resources.getColor(R.color.black))
            var txt="Pickup\n"+rideDataPojo.pic_address
            var pos = LatLng(rideDataPojo.pick_lat, rideDataPojo.pick_long)
            // A started ride shows its destination address and point. Any other status shows the
            // pickup.
            if (rideDataPojo.rideStatus==Constent.RIDE_START){
                txt="Destination\n"+rideDataPojo.des_address
                pos = LatLng(rideDataPojo.des_lat, rideDataPojo.des_long)
            }

            addressTxt!!.text=txt
            // The !! throws if the ride has no userInfo.
            etaTxt!!.text=rideDataPojo.userInfo!!.userName

            // An anchor of (0, 1.3) puts the label's left edge at the point and its bottom 30% of
            // its height above it. For example, a 100 px tall label ends 30 px above the point.
            // After the first camera idle, mangeMrakerPostion replaces this anchor.
            val newIconMarkerOption = MarkerOptions()
                .position(pos)
                .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(this, marker_view!!)))
                .anchor(
                    0.0f,
                    1.3f
                )

            // The dot uses the default anchor, so its bottom centre sits on the point.
            val dotIconMarkerOption = MarkerOptions()
                .position(pos)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.dot))

            // When the map is null, neither marker is created and neither list grows.
            map?.addMarker(dotIconMarkerOption)?.let { customerDotList.add(it) }
            val mMarker = map?.addMarker(newIconMarkerOption)

            if (mMarker!=null)
                customerMarkerList.add(mMarker)
        }
    }

    /**
     * Reused view for customer labels. It is inflated on the first setCustomerMarker call and kept
     * afterwards.
     */
    var marker_view: View?=null

    fun createDrawableFromView(context: Context, view: View): Bitmap {
        // The view is measured and laid out against the display's pixel size, then drawn into an
        // ARGB_8888 bitmap of its measured size. The cast requires the context to be an Activity.
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        view.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
        view.buildDrawingCache()
        val bitmap = Bitmap.createBitmap(
            view.measuredWidth,
            view.measuredHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    override fun onCameraIdle() {
        // Runs after every pan or zoom, so labels near the screen edges are re-anchored once the
        // camera stops.
        mangeMrakerPostion()
    }

    // Moves each customer label's anchor so the label stays on screen near the left and top edges
    fun mangeMrakerPostion() {
        for (marker in customerMarkerList) {
            // Each label has its own try, so one failure, such as the point!! on a map that is not
            // ready, skips only that label.
            try {
                val point: Point? = map?.projection?.toScreenLocation(
                    LatLng(
                        marker.position.latitude,
                        marker.position.longitude
                    )
                )
                // By default (1.0, 1.2), the label's right edge is at the point and the label sits
                // above it. Within 200 dp of the left edge, x becomes 0 so the label extends
                // right. Within 100 dp of the top, y becomes 0.2 so the label sits mostly below
                // the point.
                var ax = 1.0f
                var ay = 1.2f
                if (point!!.x < utils.convertDpToPixel(200f, this)) {
                    ax = 0.0f
                }
                if (point.y < utils.convertDpToPixel(100f, this)) {
                    ay = 0.2f
                }
                marker.setAnchor(ax, ay)
            } catch (ignored: Exception) {
            }
        }
    }

    fun updateCamera(bearing: Float) {
        // Centres the camera on the driver with the given bearing, a fixed zoom of 16 and no tilt,
        // and moves it without animating.
        val pos = CameraPosition.Builder()
            .target(LatLng(ownLatitude, ownLongitude))
            .bearing(bearing)
            .tilt(0f)
            .zoom(16f)
            .build()
        map?.moveCamera(CameraUpdateFactory.newCameraPosition(pos))
    }

    /**
     * Each listener is created once per activity instance, so socketOff can pass the same object
     * to off() that socketOn registered.
     */
    private val getnotificationforride: Emitter.Listener = GetNotificationForRideListener(this)
    private val getcanceledrideinfobycustomer: Emitter.Listener = GetCanceledRideInfoByCustomerListener(this)

    fun socketOn() {
        // Both events are handled by listener classes that are given this activity.
        myApp.getSocket().on("getnotificationforride", getnotificationforride)
        myApp.getSocket().on("getcanceledrideinfobycustomer", getcanceledrideinfobycustomer)
    }

    fun socketOff() {
        // Removes only this instance's listeners from the app-wide socket.
        myApp.getSocket().off("getcanceledrideinfobycustomer",getcanceledrideinfobycustomer)
        myApp.getSocket().off("getnotificationforride",getnotificationforride)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the native ad, unregisters the socket status receiver and detaches the socket
        // listeners. Without these steps, MyApplication's socket would keep calling listeners tied
        // to this activity.
        currentNativeAd?.destroy()
        unregisterReceiver(socketBroadcastReceiver)
        socketOff()
        Runtime.getRuntime().gc()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Runtime.getRuntime().gc()
        // On low memory the activity is recreated, which runs onDestroy's cleanup and then
        // onCreate again.
        recreate()
    }



    /**
     * Kept so the previous native ad can be destroyed when a new one arrives, and again in
     * onDestroy.
     */
    var currentNativeAd: UnifiedNativeAd? = null

    /**
     * Shown by the account drawer entry when loaded. Its onAdClosed opens PaymentActivity and
     * loads a replacement.
     */
    private var mInterstitialAdPayment: InterstitialAd? = null
    /**
     * Shown by the history drawer entry when loaded. Its onAdClosed opens YourHikeActivity and
     * loads a replacement.
     */
    private var mInterstitialHistory: InterstitialAd? = null

    private fun adsInit() {
        // Sets up the banner and a native ad and loads both interstitials. The native ad container
        // is made visible only when an ad has loaded.
        MobileAds.initialize(this@ActiveRideActivity, onInitializationCompleteListener)

        findViewById<AdView>(R.id.banner_ad).adListener = adListener
        val adRequest = AdRequest.Builder().build()
        findViewById<AdView>(R.id.banner_ad).loadAd(adRequest)

        val adLoader = AdLoader.Builder(this@ActiveRideActivity, resources.getString(R.string.native_ad_navigation))
            .forUnifiedNativeAd(object : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
                override fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd) {
                    findViewById<LinearLayout>(R.id.ll_native_ads).visibility = View.VISIBLE
                    populateUnifiedNativeAdView(unifiedNativeAd, findViewById(R.id.uini_nativeView))
                }
            }).withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
        adLoader.loadAd(AdRequest.Builder().build())
        initVideoAdPaymentActivity()
        initVideoAdHistoryActivity()
    }

    private val adListener: AdListener = object : AdListener() {
        override fun onAdLoaded() {}
        override fun onAdFailedToLoad(errorCode: Int) {}
    }

    private val onInitializationCompleteListener = OnInitializationCompleteListener { }

    private fun populateUnifiedNativeAdView(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView) {
        // Destroys the ad being replaced before this one takes its place.
        if (currentNativeAd != null) {
            currentNativeAd!!.destroy()
        }
        currentNativeAd = nativeAd
        // Every asset view is registered on the ad view before setNativeAd, so the SDK knows which
        // views display which assets.
        adView.mediaView = adView.findViewById(R.id.ad_media)
        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.bodyView = adView.findViewById(R.id.ad_body)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_app_icon)
        adView.priceView = adView.findViewById(R.id.ad_price)
        adView.starRatingView = adView.findViewById(R.id.ad_stars)
        adView.storeView = adView.findViewById(R.id.ad_store)
        adView.advertiserView = adView.findViewById(R.id.ad_advertiser)

        (adView.headlineView as TextView).text = nativeAd.headline
        val mediaContent = nativeAd.mediaContent

        adView.mediaView.setMediaContent(mediaContent)

        // Optional assets are hidden when the ad doesn't provide them.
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
        // A missing icon becomes GONE, so the icon's space collapses in the layout.
        if (nativeAd.icon == null) {
            adView.iconView.visibility = View.GONE
        } else {
            (adView.iconView as ImageView).setImageDrawable(nativeAd.icon!!.drawable)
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

        // Called after all assets are bound, so it registers the fully filled view with this ad.
        adView.setNativeAd(nativeAd)

        val vc =nativeAd.videoController

        if (vc.hasVideoContent()) {
            // The video end callback only calls through to its superclass.
            vc.videoLifecycleCallbacks = object : VideoController.VideoLifecycleCallbacks() {
                override fun onVideoEnd() {
                    super.onVideoEnd()
                }
            }
        }
    }

    fun getMInterstitialAdPayment(): InterstitialAd? {
        return mInterstitialAdPayment
    }

    fun setMInterstitialAdPayment(interstitialAdPayment: InterstitialAd?) {
        mInterstitialAdPayment = interstitialAdPayment
    }

    /**
     * A new interstitial is built on each call. onAdClosed opens the payment screen and then calls
     * this method again to load a fresh ad for the next click.
     */
    fun initVideoAdPaymentActivity() {

        mInterstitialAdPayment = InterstitialAd(this)
        // Both interstitials use the interstitial_ad_rating unit id.
        mInterstitialAdPayment!!.adUnitId = resources.getString(R.string.interstitial_ad_rating)
        mInterstitialAdPayment!!.loadAd(AdRequest.Builder().build())

        mInterstitialAdPayment!!.adListener = object : AdListener() {
            override fun onAdLoaded() {}

            override fun onAdFailedToLoad(errorCode: Int) {}

            override fun onAdOpened() {}

            override fun onAdLeftApplication() {}

            override fun onAdClosed() {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
                startActivity(Intent(
                    this@ActiveRideActivity,
                    PaymentActivity::class.java
                ))
                initVideoAdPaymentActivity()
            }

            override fun onAdClicked() {

            }
        }
    }


    fun getMInterstitialHistory(): InterstitialAd? {
        return mInterstitialHistory
    }

    fun setMInterstitialHistory(interstitialHistory: InterstitialAd?) {
        mInterstitialHistory = interstitialHistory
    }

    /**
     * Works the same way as the payment interstitial, but after closing it opens YourHikeActivity
     * and reloads the history ad.
     */
    fun initVideoAdHistoryActivity() {

        mInterstitialHistory = InterstitialAd(this)
        mInterstitialHistory!!.adUnitId = resources.getString(R.string.interstitial_ad_rating)
        mInterstitialHistory!!.loadAd(AdRequest.Builder().build())

        mInterstitialHistory!!.adListener = object : AdListener() {
            override fun onAdLoaded() {}

            override fun onAdFailedToLoad(errorCode: Int) {}

            override fun onAdOpened() {}

            override fun onAdLeftApplication() {}

            override fun onAdClosed() {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
                startActivity(Intent(
                    this@ActiveRideActivity,
                    YourHikeActivity::class.java
                ))
                initVideoAdHistoryActivity()
            }

            override fun onAdClicked() {

            }
        }
    }

}
