/*
 * Lets the user pick a ride destination on a Google map and request a ride for a passenger whose
 * name, phone and email arrive as intent extras. Location fixes broadcast by GoogleService move a
 * car marker. On the first fix after the map is ready, they also centre the camera and look up the
 * pickup address, and each camera stop geocodes the map centre as the candidate destination. The
 * tag of the map_set_pickup view holds the flow state, "destination" or "request hike". The first
 * press pins the destination; the second fetches a directions route, prices it from cached or
 * freshly loaded charges and opens a dialog that posts the ride. A second receiver watches socket
 * events and reports connection state in snackbars.
 */
package com.briteno.ui.activity

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.location.Geocoder
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.briteno.R
import com.briteno.locationservices.GoogleService
import com.briteno.superclass.BaseActivity
import com.briteno.superclass.MyApplication
import com.briteno.utils.AnimateMarker
import com.briteno.utils.Constent
import com.briteno.utils.GetStreetNameFromLatLng
import com.briteno.utils.MyAlert
import com.briteno.utils.MyProgressBar
import com.briteno.utils.Utils
import com.briteno.webservices.ApiClass

import de.hdodenhof.circleimageview.CircleImageView

import java.util.HashMap
import java.util.Locale

import org.json.JSONObject

class AddRideDestinationActivity : BaseActivity(true), View.OnClickListener, OnMapReadyCallback,
    GoogleMap.OnCameraIdleListener {
    /**
     * Geocoded pickup address, written by getPickUpAddress. rideRequest will not post while it is
     * still empty; it restarts the look-up instead.
     */
    var pickAddress:String=""
    /**
     * Cleared by the location receiver on the first fix that arrives after the map exists. This
     * makes the camera centring and the pickup look-up happen once per activity instance.
     */
    var isFirst = true
    /**
     * Last fix from GoogleService. It stays 0.0 until the first broadcast and is used both as the
     * route origin and as the pick_lat/pick_long sent with the ride.
     */
    var ownLatitude = 0.0
    var ownLongitude = 0.0
    /**
     * User id read from shared preferences; it is passed to the marker animation as the driver id.
     */
    var ownID: String = "0"
    lateinit var myApp: MyApplication
    lateinit var utils: Utils
    var ownMarker: Marker? = null
    private lateinit var mMap: GoogleMap
    var animateMarker: AnimateMarker? = null
    /**
     * Destination taken from the camera centre by onCameraIdle. removeDestination resets the three
     * dest fields together, and setPickup treats that fully reset combination as no destination
     * chosen.
     */
    var destLat = 0.0
    var destLng = 0.0
    var destAddress = ""
    /**
     * Both values come from the first leg of the first directions route. distanceLong is the leg's
     * numeric distance and is compared with myApp.Km_5 and myApp.Km_10 when pricing.
     */
    var distanceString = ""
    var distanceLong = 0L
    /**
     * Set false by a "selfdisconnect" event so that the "disconnect" caused by the forced
     * reconnect shows no error. That disconnect event then sets it back to true.
     */
    var showDisconectMsg = true
    /**
     * destMarker is the text label bitmap and destMarkerDot is the icon pin. setMarker adds both
     * at the same point, and removeDestination removes both.
     */
    var destMarker: Marker? = null
    var destMarkerOption: MarkerOptions? = null
    var destMarkerDot: Marker? = null
    var destMarkerDotOption: MarkerOptions? = null
    lateinit var serverKey: String
    lateinit var calculateDistancePB: MyProgressBar
    lateinit var getChargesPB: MyProgressBar
    lateinit var createRidePB: MyProgressBar
    lateinit var getPickUpAddressPB: MyProgressBar
    /**
     * Inflated once and reused. setMarker rewrites its text views and redraws it into a new bitmap
     * on every call.
     */
    var marker_view: View? = null
    lateinit var geocoder: Geocoder
    var addressTxt: TextView? = null
    var etaTxt: TextView? = null
    /**
     * Pending reverse-geocode for the camera centre. onCameraIdle cancels it before starting the
     * next one, so a slow earlier look-up does not race the newest camera stop.
     */
    var addressRequest: AsyncTask<String, String, String>? = null
    /**
     * Kept so the previous route can be removed before a new one is drawn, leaving at most one
     * route line on the map.
     */
    var ridePath: Polyline? = null

    /**
     * The order matters. setContentView must come before init, because setValue inside init fills
     * the passenger views. init sets myApp, which connectSocket reads. The map and listeners are
     * attached last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_ride_destination)
        // Registered here rather than in onResume, so socket events keep arriving while the
        // activity is paused. This receiver is only unregistered in rideRequest after a ride is
        // created.
        registerReceiver(
            socketBroadcastReceiver,
            IntentFilter(MyApplication.str_socket_receiver)
        )
        init()
        connectSocket()
        initMap()
        setListener()
    }

    private fun init() {
        myApp = (application as MyApplication)
        utils = Utils()
        ownID = getStringFromSF(mySharedPreference.USER_ID)
        // Uses the device locale, so both the displayed addresses and the addresses sent with the
        // ride are in the device language.
        geocoder = Geocoder(this, Locale.getDefault());
        animateMarker = AnimateMarker()
        // Marked finished so the first car update is animated directly instead of being queued
        // behind a nonexistent animation.
        animateMarker!!.driverMarkerAnimFinished = true
        // Appended as the key parameter of the directions URL built in
        // makePolyLineAndpriceEstimation.
        serverKey = "YOUR_GOOGLE_MAPS_API_KEY"
        setValue()
        calculateDistancePB = MyProgressBar(this)
        getChargesPB = MyProgressBar(this)
        createRidePB = MyProgressBar(this)
        getPickUpAddressPB = MyProgressBar(this)
        // Starts the location service only if it is not already running. That service sends the
        // broadcasts handled by broadcastReceiver.
        if (!utils.isMyServiceRunning(GoogleService::class.java, this)) {
            startService(Intent(this, GoogleService::class.java))
        }
    }

    private fun setListener() {
        val back = findViewById<ImageView>(R.id.ad_ride_back)
        back.setOnClickListener(this)
        val removeDest = findViewById<CircleImageView>(R.id.map_cancel_to_pin)
        removeDest.setOnClickListener(this)
        val myLoc = findViewById<CircleImageView>(R.id.map_my_loc)
        myLoc.setOnClickListener(this)
        val setPickup = findViewById<TextView>(R.id.map_set_pickup)
        setPickup.setOnClickListener(this)
    }

    /**
     * getMapAsync returns before the map exists, so mMap stays uninitialized until onMapReady
     * runs. The location receiver checks this before touching the map.
     */
    private fun initMap() {
        val mapFragment: SupportMapFragment =
            this.supportFragmentManager.findFragmentById(R.id.add_ride_map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // The custom map_my_loc button replaces the built-in one and recentres through
        // moveToCurrentLocation.
        mMap.uiSettings.isMyLocationButtonEnabled = false
        mMap.uiSettings.isCompassEnabled = false
        mMap.uiSettings.isTiltGesturesEnabled = false
        // Registering the idle listener only here means destination look-ups start only after the
        // map is ready.
        mMap.setOnCameraIdleListener(this)
    }

    /**
     * Every map helper in the class goes through this getter. It throws
     * UninitializedPropertyAccessException if it is reached before onMapReady has assigned mMap.
     */
    fun getMap(): GoogleMap {
        return mMap;
    }

    private fun connectSocket() {
        // The connected() check avoids reconnecting a socket that is already open; onResume
        // repeats the same check.
        if (!myApp.socket.connected()) {
            myApp.socket!!.connect()
        }
    }


    /**
     * Compares the clicked view by identity against fresh findViewById results. Each id exists
     * once in the layout, so exactly one branch matches a registered button.
     */
    override fun onClick(v: View?) {
        when (v) {
            findViewById<ImageView>(R.id.ad_ride_back) -> {
                onBackPressed()
            }
            findViewById<CircleImageView>(R.id.map_cancel_to_pin) -> {
                removeDestination()
            }
            findViewById<CircleImageView>(R.id.map_my_loc) -> {
                moveToCurrentLocation(true)
            }
            findViewById<TextView>(R.id.map_set_pickup) -> {
                setPickup()
            }
        }
    }

    /**
     * Acts only in the "request hike" state. It returns the button to destination picking, shows
     * the address panel again and clears the destination values and both destination markers.
     * After this, onCameraIdle updates the destination again.
     */
    private fun removeDestination() {
        val setPickup = findViewById<TextView>(R.id.map_set_pickup)
        if (setPickup.tag == "request hike") {
            setPickup.tag = "destination"
            setPickup.text = "Set Destination"
            val setPickupParent = findViewById<LinearLayout>(R.id.map_set_pickup_parent)
            setPickupParent.visibility = View.VISIBLE
            destLat = 0.0
            destLng = 0.0
            destAddress = ""
            destMarkerDot?.remove()
            destMarker?.remove()
        }
    }

    /**
     * These text views are also what rideRequest reads for customer_name, phone_number and email,
     * so the ride carries whatever the launching intent supplied. A missing extra leaves the view
     * with a null text.
     */
    fun setValue() {
        val name = findViewById<TextView>(R.id.pname)
        name.text = intent.getStringExtra("name")
        val phone = findViewById<TextView>(R.id.p_phone)
        phone.text = intent.getStringExtra("primary_number")
        val email = findViewById<TextView>(R.id.email)
        email.text = intent.getStringExtra("email")
    }


    /**
     * Handles socket state events broadcast under MyApplication.str_socket_receiver; the event
     * name is carried in the "socket_event" extra.
     */
    private val socketBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getStringExtra("socket_event")) {
                "connect" -> {
                    showSnackbarSuccess(findViewById<LinearLayout>(R.id.ll_root), "connect")

                }
                "selfdisconnect" -> {
                    // A forced disconnect and reconnect. The flag is lowered first so the
                    // resulting "disconnect" event is swallowed instead of shown as a network
                    // error.
                    showDisconectMsg = false
                    myApp.socket!!.disconnect()
                    myApp.socket!!.connect()

                }
                "disconnect" -> {
                    // Shows the error only for unexpected drops. A swallowed drop re-arms the
                    // flag, so the next real drop is reported.
                    if (showDisconectMsg)
                        showSocketErrorSnackBar(
                            findViewById<LinearLayout>(R.id.ll_root),
                            "Please Check your internet Connection and try again."
                        )
                    else
                        showDisconectMsg = true

                }
            }
        }
    }

    /**
     * Only the location receiver is unregistered here. onResume registers it again, so location
     * updates are handled only while the activity is resumed.
     */
    override fun onPause() {
        super.onPause()
        this.unregisterReceiver(this.broadcastReceiver)
    }

    override fun onResume() {
        super.onResume()
        if (!myApp.socket.connected()) {
            myApp.socket!!.connect()
        }
        // Location updates resume together with the socket check, each time the activity comes to
        // the foreground.
        this.registerReceiver(this.broadcastReceiver, IntentFilter(GoogleService.str_receiver))
    }


    // Receives location updates from GoogleService
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            ownLatitude = (intent.getStringExtra("latutide")!!.toDouble())
            ownLongitude = (intent.getStringExtra("longitude")!!.toDouble())
            // Copied to the application object so other screens can read the last fix.
            myApp.ownLatitude = ownLatitude
            myApp.ownLongitude = ownLongitude
            // The car, the camera and the pickup look-up wait for the first fix after the map is
            // ready.
            if (!this@AddRideDestinationActivity::mMap.isInitialized) return
            // Runs on every fix once the map exists, so the car marker follows the device
            // continuously.
            updateOwnLocation()
            if (isFirst) {
                isFirst = false
                moveToCurrentLocation(true)
                getPickUpAddress()
            }
        }
    }

    /**
     * Moves the camera instantly, without animation. The move still ends in onCameraIdle, which
     * geocodes the new centre as the destination candidate.
     */
    fun moveToCurrentLocation(isFirst: Boolean) {
        val cameraPosition = cameraForUserPosition(isFirst)
        getMap().moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    /**
     * With isFirst true the zoom is Constent.DEFAULT_ZOOM_LEVEL; otherwise the current zoom is
     * kept. For example, at zoom 12.5 with isFirst false, the camera recentres on the device at
     * 12.5. Both shown callers pass true.
     */
    fun cameraForUserPosition(isFirst: Boolean): CameraPosition {
        var zoomLevel = getMap().cameraPosition.zoom.toDouble()
        if (isFirst) {
            zoomLevel = Constent.DEFAULT_ZOOM_LEVEL!!
        }
        return CameraPosition.Builder()
            .target(
                LatLng(
                    ownLatitude, ownLongitude
                )
            )
            .zoom(zoomLevel.toFloat())
            .build()
    }

    /**
     * Creates the car marker once; later fixes only move it. The centred anchor and flat flag make
     * rotation turn the car around its centre on the map surface.
     */
    fun setOwnMarker() {


        val latLng = LatLng(ownLatitude, ownLongitude)
        if (ownMarker == null) {
            val height = resources.getDimension(R.dimen._25sdp).toInt()
            val width = resources.getDimension(R.dimen._25sdp).toInt()
            val markerImage = utils.getDrawable(this, R.drawable.car_driver) as BitmapDrawable
            // Scales the car drawable to a square of the _25sdp dimension so the icon size follows
            // the screen density.
            val smallMarker = Bitmap.createScaledBitmap(markerImage.bitmap, width, height, false)
            val markerOption=MarkerOptions()
            markerOption.position(latLng)
           markerOption.icon(BitmapDescriptorFactory.fromBitmap(smallMarker)).anchor(0.5f, 0.5f).flat(true)
            ownMarker=getMap().addMarker(markerOption)
        }
    }

    /**
     * The bearing is computed from AnimateMarker's current position to the new fix and passed as
     * the marker rotation. When AnimateMarker has no current position yet, the new point is passed
     * as both ends.
     */
    fun updateOwnLocation() {
        val latLng = LatLng(ownLatitude, ownLongitude)
        if (ownMarker == null) {
            setOwnMarker()
        }


        val bearing: Float
        if (animateMarker!!.currentLng != null)
            bearing = animateMarker!!.bearingBetweenLocations(animateMarker!!.currentLng, latLng).toFloat()
        else
            bearing = animateMarker!!.bearingBetweenLocations(latLng, latLng).toFloat()

        updateCarMarker(latLng, ownMarker, bearing, ownID)
    }

    // Animates the marker now, or queues the move while a previous animation is still running
    fun updateCarMarker(newLocation: LatLng, mMarker: Marker?, rotation: Float, driverId: String) {
        // The previous update's data as stored by AnimateMarker. Only its LocTime entry is read
        // below, to decide whether this update is newer.
        var lastLocData = animateMarker!!.getLastLocationDataOfMarker(mMarker)
        val locData = HashMap<String, String>()
        locData["vLatitude"] = "" + newLocation.latitude
        locData["vLongitude"] = "" + newLocation.longitude
        locData["iDriverId"] = "" + driverId
        locData["RotationAngle"] = "" + rotation
        // Wall-clock milliseconds at the moment the update is handled. This is the timestamp
        // compared against the previous update.
        locData["LocTime"] = "" + System.currentTimeMillis()

        val newLocationToMove = Location("marker")
        newLocationToMove.latitude = newLocation.latitude
        newLocationToMove.longitude = newLocation.longitude

        // The move goes ahead only when toPositionLat has no entry for either coordinate string.
        // Otherwise the update is dropped without any animation.
        if (animateMarker!!.toPositionLat.get("" + newLocation.latitude)==null
            &&
            animateMarker!!.toPositionLat.get("" + newLocation.longitude)==null ) {
            // With a previous timestamp, the two times are compared. Without one, the move is
            // animated at once, or queued if an animation is still running.
            if (lastLocData.get("LocTime") != null && lastLocData.get("LocTime") != "") {
                val oldTime =
                    utils.parseLongValue(
                        0,
                        lastLocData.get("LocTime")
                    )
                val newTime = utils.parseLongValue(0, locData.get("LocTime"))
                // parseLongValue falls back to 0 on unparsable text. A 0 on either side skips the
                // time comparison and treats the update like one with no history.
                if (oldTime == 0L || newTime == 0L) {
                    if (!animateMarker!!.driverMarkerAnimFinished) {
                        animateMarker!!.addToListAndStartNext(
                            mMarker,
                            getMap(),
                            newLocationToMove,
                            rotation,
                            1200f,
                            driverId,
                            locData.get("LocTime")
                        )

                    } else {

                        animateMarker!!.animateMarker(
                            mMarker,
                            getMap(),
                            newLocationToMove,
                            rotation,
                            1200f,
                            driverId,
                            locData.get("LocTime")
                        )

                    }
                } else {
                    // Example: old LocTime 1000 and new 2500 give diffTime 1500. That update is
                    // queued if an animation is running, otherwise animated. A diffTime of 0 or
                    // less, as from two updates in the same millisecond, matches neither branch
                    // and is dropped.
                    val diffTime: Long = newTime - oldTime
                    if (diffTime > 0) {
                        if (!animateMarker!!.driverMarkerAnimFinished) {
                            animateMarker!!.addToListAndStartNext(
                                mMarker,
                                getMap(),
                                newLocationToMove,
                                rotation,
                                1200f,
                                driverId,
                                locData.get("LocTime")
                            )

                            // Returning after the queue call keeps the second diffTime check from
                            // also starting an immediate animation for the same point.
                            return
                        }
                    }
                    if (diffTime > 0) {
                        animateMarker!!.animateMarker(
                            mMarker,
                            getMap(),
                            newLocationToMove,
                            rotation,
                            1200f,
                            driverId,
                            locData.get("LocTime")
                        )

                    }
                }
            } else {

                if (!animateMarker!!.driverMarkerAnimFinished) {
                    animateMarker!!.addToListAndStartNext(
                        mMarker,
                        getMap(),
                        newLocationToMove,
                        rotation,
                        1200f,
                        driverId,
                        locData.get("LocTime")
                    )

                } else {

                    animateMarker!!.animateMarker(
                        mMarker,
                        getMap(),
                        newLocationToMove,
                        rotation,
                        1200f,
                        driverId,
                        locData.get("LocTime")
                    )

                }

            }
        }

    }

    /**
     * A two-step button. In "destination" it pins the geocoded camera centre; in "request hike" it
     * starts routing and pricing toward the pinned point.
     */
    private fun setPickup() {
        val setPickup = findViewById<TextView>(R.id.map_set_pickup)
        if (setPickup.tag == "destination") {
            // Proceeds as long as at least one destination field has been set by a completed
            // camera look-up.
            if (!(destAddress == "" && destLat == 0.0 && destLng == 0.0)) {
                setPickup.tag = "request hike"
                setPickup.text = "Request Hike"
                val setPickupParent = findViewById<LinearLayout>(R.id.map_set_pickup_parent)
                setPickupParent.visibility = View.GONE
                // Once the tag reads "request hike", onCameraIdle stops updating the destination,
                // so panning the map afterwards leaves the pinned point fixed.
                setMarker("destination")
            } else {
                showErrorSnackBar(
                    findViewById<LinearLayout>(R.id.ll_root),
                    "Destination Address not Found"
                )
            }
        } else if (setPickup.tag == "request hike") {
            // Routes from the device's last fix to the pinned destination. The dialog opens only
            // after the route and charges are available.
            makePolyLineAndpriceEstimation(ownLatitude, ownLongitude, destLat, destLng)
        }
    }

    /**
     * Adds two markers at the destination coordinates: an icon pin and, above it, a bitmap of the
     * label view. Any requestFor other than "destination" gets the source icon, and its markers
     * are not kept in fields.
     */
    private fun setMarker(requestFor: String) {

        if (marker_view == null) {
            val infalInflater = this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            marker_view = infalInflater.inflate(R.layout.custom_marker2, null)
            addressTxt = marker_view!!.findViewById(R.id.addressTxt)
            etaTxt = marker_view!!.findViewById(R.id.etaTxt)
        }
        addressTxt!!.setTextColor(resources.getColor(R.color.black))
        // The address line is hidden, so the label shows only requestFor in upper case, for
        // example "DESTINATION".
        addressTxt!!.visibility = View.GONE
        var latLng = LatLng(destLat, destLng)
        var address = destAddress
        var icon = R.drawable.ic_source_marker
        if (requestFor == "destination") {
            latLng = LatLng(destLat, destLng)
            address = destAddress
            icon = R.drawable.ic_dest_marker
        }
        addressTxt!!.text = address
        etaTxt!!.text = requestFor.uppercase(Locale.getDefault())
        val markerOption = MarkerOptions().position(latLng)
       // An anchor y of 2.2 puts the point 2.2 bitmap heights below the label's top edge. The
       // label therefore floats 1.2 of its own heights above the pin.
       markerOption.icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(this, marker_view!!)))
            .anchor(0.5f, 2.2f)

        val height = resources.getDimension(R.dimen._30sdp).toInt()
        val width = resources.getDimension(R.dimen._30sdp).toInt()
        val markerImage = utils.getDrawable(this, icon) as BitmapDrawable
        val smallMarker = Bitmap.createScaledBitmap(markerImage.bitmap, width, height, false)
        // Not flat, so the pin stays upright when the map is rotated or tilted.
        val MarkerDot=MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
            .flat(false)
        val mdotMark=  getMap().addMarker(MarkerDot)
        val mMark =  getMap().addMarker(markerOption)
        if (requestFor == "destination") {
            destMarkerDot = mdotMark
            destMarkerDotOption = MarkerDot
            destMarker = mMark
            destMarkerOption = markerOption
        }
    }

    /**
     * Renders an unattached view into a bitmap sized to its measured content. The context must be
     * an Activity, because the cast below throws otherwise.
     */
    fun createDrawableFromView(context: Context, view: View): Bitmap {
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay
            .getMetrics(displayMetrics)
        view.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        // Screen pixel counts passed as raw measure specs carry no mode bits, so they act as
        // UNSPECIFIED. The view therefore measures to the size it wants, which sets the bitmap
        // dimensions.
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
        view.buildDrawingCache()
        val bitmap = Bitmap.createBitmap(
            view.measuredWidth,
            view.measuredHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    /**
     * Cancels any running look-up, then geocodes the camera centre unless a destination is already
     * pinned. The result is stored only if the tag still reads "destination" when it arrives.
     */
    override fun onCameraIdle() {
        val cameraPosition = getMap().cameraPosition
        if (addressRequest != null)
            addressRequest!!.cancel(true)
        val setPickup = findViewById<TextView>(R.id.map_set_pickup)
        if (setPickup.tag != "request hike") {
            val lat = cameraPosition.target.latitude
            val lng = cameraPosition.target.longitude
            addressRequest =
                GetStreetNameFromLatLng(lat, lng, geocoder, object : GetStreetNameFromLatLng.setOnResultListener {
                    override fun onresult(error: Boolean, address: String, lat: Double, lng: Double) {
                        if (error) {
                            // On error, the listener passes the message to show in the address
                            // parameter.
                            showErrorSnackBar(findViewById<LinearLayout>(R.id.ll_root), address)
                        } else {
                            if (setPickup.tag == "destination") {
                                val txtDestinationAddress =
                                    findViewById<TextView>(R.id.txt_destination_address)
                                txtDestinationAddress.text = address
                                destLat = lat
                                destLng = lng
                                destAddress = address
                            }
                        }
                    }
                }).execute()


        }

    }

    /**
     * Geocodes the device position behind a progress dialog. It runs once from the first location
     * fix, and again from rideRequest when no pickup address is stored yet.
     */
    fun getPickUpAddress() {
        getPickUpAddressPB.show("Getting Pickup Address...")
        GetStreetNameFromLatLng(
            ownLatitude,
            ownLongitude,
            geocoder,
            object : GetStreetNameFromLatLng.setOnResultListener {
                override fun onresult(error: Boolean, address: String, lat: Double, lng: Double) {
                    // The progress dialog is dismissed before branching, so it closes on both
                    // success and error.
                    getPickUpAddressPB.dismiss()
                    if (error) {
                        showErrorSnackBar(findViewById<LinearLayout>(R.id.ll_root), address)
                    } else {
                        val setPickup = findViewById<TextView>(R.id.map_set_pickup)
                        // pickAddress is always set, also by the look-up a request restarts. Only
                        // while the tag is "destination" is it shown in the destination address
                        // field.
                        pickAddress = address
                        if (setPickup.tag == "destination") {
                            val txtDestinationAddress =
                                findViewById<TextView>(R.id.txt_destination_address)
                            txtDestinationAddress.text = address
                        }
                    }
                }
            })
            .execute()
    }

    /**
     * Builds a directions URL with origin and destination as "lat,lng" text, for example
     * "1.5,2.25", and posts it with imperial units. On an "OK" status it draws the route and reads
     * the distance, then either opens the dialog or loads charges first. Any other status only
     * closes the progress dialog.
     */
    fun makePolyLineAndpriceEstimation(lat1: Double, long1: Double, lat2: Double, long2: Double) {
        calculateDistancePB.show("Loading....")
        val origin = lat1.toString() + "," + long1
        val dest =
            lat2.toString() + "," + long2
        val obtainPlaceUrl =
            ApiClass.MAPS_URL + "/maps/api/directions/json?origin=" +
                    origin + "&destination=" + dest + "&sensor=true&key=" + serverKey +
                    "&language=en&sensor=true"
        AndroidNetworking.post(obtainPlaceUrl + "&units=imperial")
            .setTag("path")
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    calculateDistancePB.dismiss()
                    val response_data = response.toString()
                    if (response_data != "") {
                        val data_status = utils.getJsonValue("status", response_data)
                        if (data_status == "OK") {
                            val polyLineOptions = utils.getGoogleRouteOptions(
                                response_data,
                                utils.dipToPixels(this@AddRideDestinationActivity, 5),
                                resources.getColor(R.color.black)
                            )
                            // The old route is removed before the new one is added, so pressing
                            // again does not stack lines.
                            if (ridePath != null) {
                                ridePath!!.remove()
                            }
                            ridePath = getMap().addPolyline(polyLineOptions)

                            val routes = response!!.getJSONArray("routes")
                            if (routes.length() > 0) {
                                val legs = routes.getJSONObject(0).getJSONArray("legs")
                                if (legs.length() > 0) {
                                    val leg = legs.getJSONObject(0)

                                    val distance = leg.getJSONObject("distance")
                                    distanceString = distance.getString("text")
                                    // In the Directions API the "value" field is in metres
                                    // whatever units are requested; only the "text" field follows
                                    // the imperial setting.
                                    distanceLong = distance.getLong("value")
                                }
                            }

                            // All six tier prices must already be cached in MyApplication. If any
                            // one is empty, charges are fetched again before the dialog opens.
                            if (myApp.eco_5_L != "" && myApp.eco_5_M != "" && myApp.eco_10_M != ""
                                && myApp.pri_5_L != "" && myApp.pri_5_M != "" && myApp.pri_10_M != ""
                            ) {
                                createRideDilaog(distanceLong)
                            } else {
                                getCharges()
                            }
                        }
                    }
                }

                override fun onError(anError: ANError) {
                    calculateDistancePB.dismiss()
                }
            })
    }

    /**
     * Loads tier prices with the stored bearer token, caches them in MyApplication for later
     * routes, and then opens the dialog using the distanceLong from the route just fetched.
     */
    fun getCharges() {
        getChargesPB.show("Getting the price from our server....")
        AndroidNetworking.post(ApiClass.getCharge)
            .addHeaders("Accept", "application/json")
            .addHeaders(
                "Authorization",
                "Bearer " + getStringFromSF(mySharedPreference.ACCESS_TOKEN)
            )
            .setTag("getCharge")
            .setPriority(Priority.LOW)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    getChargesPB.dismiss()
                    // Reads the economy tier from index 0 of "data" and the priority tier from
                    // index 1. getJSONObject throws if either entry is absent.
                    val jsonArray = response!!.getJSONArray("data")
                    val eco=jsonArray.getJSONObject(0)
                    myApp.eco_5_L = eco.getString("five_or_less_amount")
                    myApp.eco_5_M = eco.getString("over_five_amount")
                    myApp.eco_10_M = eco.getString("ten_to_above")
                    val pri=jsonArray.getJSONObject(1)
                    myApp.pri_5_L = pri.getString("five_or_less_amount")
                    myApp.pri_5_M = pri.getString("over_five_amount")
                    myApp.pri_10_M = pri.getString("ten_to_above")

                    //Min  max calculation
                    val oshakti = response.getJSONObject("oshakti_price")
                    myApp.oshakti_min_price = oshakti.getString("min_price")
                    myApp.oshakti_max_price = oshakti.getString("max_price")
                    myApp.oshakti_price3 = oshakti.getString("price_3")
                    // optString returns an empty string when "price_4" is missing, while the
                    // getString calls above throw on a missing key.
                    myApp.oshakti_price4 = oshakti.optString("price_4")
                    //open Dialog
                    createRideDilaog(distanceLong)
                }

                override fun onError(anError: ANError?) {
                    getChargesPB.dismiss()
                    // Branches on AndroidNetworking's errorDetail. A server error whose body
                    // mentions "Unauthenticated" leads to the logout alert, a connection error
                    // gets a network message, and anything else gets a generic retry message.
                    if (anError!!.errorDetail == "responseFromServerError") {
                        if (anError.errorBody.contains("Unauthenticated")) {
                            MyAlert(this@AddRideDestinationActivity).logOut(
                                "Unauthenticated",
                                "This account use on another device, To use on this device please try to login again."
                            )
                        } else
                            showErrorSnackBar(
                                findViewById<LinearLayout>(R.id.ll_root),
                                anError.message.toString()
                            )

                    } else if (anError.errorDetail == "connectionError") {
                        showErrorSnackBar(
                            findViewById<LinearLayout>(R.id.ll_root),
                            "Internet Not working. Please check Internet Connection"
                        )

                    } else
                        showErrorSnackBar(
                            findViewById<LinearLayout>(R.id.ll_root),
                            "Something went wrong please try again."
                        )

                }
            })
    }

    /**
     * Builds a dialog that only its close icon or a successful request can dismiss. It lists both
     * tiers' prices and starts with an economy estimate; the hike type is picked by row taps or
     * checkboxes. The chosen type is then posted through rideRequest.
     */
    fun createRideDilaog(distanceLong: Long) {

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)

        dialog.setContentView(R.layout.select_ride_type)
        dialog.findViewById<TextView>(R.id.srt_eco_under_5).text =
            "Hike 5km or less :\nN$${myApp.eco_5_L}"
        dialog.findViewById<TextView>(R.id.srt_eco_over_5).text =
            "Hike over 5km :\nN$${myApp.eco_5_M}"
        dialog.findViewById<TextView>(R.id.srt_eco_over_10).text =
            "Hike over 10km :\nN$${myApp.eco_10_M}"

        dialog.findViewById<TextView>(R.id.srt_pri_under_5).text =
            "Hike 5km or less :\nN$${myApp.pri_5_L}"
        dialog.findViewById<TextView>(R.id.srt_pri_over_5).text =
            "Hike over 5km :\nN$${myApp.pri_5_M}"
        dialog.findViewById<TextView>(R.id.srt_pri_over_10).text =
            "Hike over 10km :\nN$${myApp.pri_10_M}"

        // The thresholds are inclusive. A distance exactly equal to Km_10 uses the over-10 price,
        // and one at least Km_5 but below Km_10 uses the over-5 price.
        if (distanceLong >= myApp.Km_10) {
            dialog.findViewById<TextView>(R.id.srt_estimate_cost).text =
                "This hike will cost: N$${myApp.eco_10_M}"
        } else if (distanceLong >= myApp.Km_5) {
            dialog.findViewById<TextView>(R.id.srt_estimate_cost).text =
                "This hike will cost: N$${myApp.eco_5_M}"
        } else {
            dialog.findViewById<TextView>(R.id.srt_estimate_cost).text =
                "This hike will cost: N$${myApp.eco_5_L}"
        }

        dialog.findViewById<ImageView>(R.id.srt_close).setOnClickListener {
            dialog.dismiss()
        }
        // Tapping the row checks the box, which also fires the checkbox listener below, so the
        // same estimate text is written twice.
        dialog.findViewById<LinearLayout>(R.id.srt_eco_parent).setOnClickListener {
            dialog.findViewById<CheckBox>(R.id.srt_eco_check).isChecked = true
            dialog.findViewById<CheckBox>(R.id.srt_pri_check).isChecked = false
            if (distanceLong >= myApp.Km_10) {
                dialog.findViewById<TextView>(R.id.srt_estimate_cost).text =
                    "This hike will cost: N$${myApp.eco_10_M}"
            } else if (distanceLong >= myApp.Km_5) {
                dialog.findViewById<TextView>(R.id.srt_estimate_cost).text =
                    "This hike will cost: N$${myApp.eco_5_M}"
            } else {
                dialog.findViewById<TextView>(R.id.srt_estimate_cost).text =
                    "This hike will cost: N$${myApp.eco_5_L}"
            }
        }
        dialog.findViewById<LinearLayout>(R.id.srt_pri_parent).setOnClickListener {
            dialog.findViewById<CheckBox>(R.id.srt_pri_check).isChecked = true
            dialog.findViewById<CheckBox>(R.id.srt_eco_check).isChecked = false
            if (distanceLong >= myApp.Km_10) {
                dialog.findViewById<TextView>(R.id.srt_estimate_cost).text =
                    "This hike will cost: N$${myApp.pri_10_M}"
            } else if (distanceLong >= myApp.Km_5) {
                dialog.findViewById<TextView>(R.id.srt_estimate_cost).text =
                    "This hike will cost: N$${myApp.pri_5_M}"
            } else {
                dialog.findViewById<TextView>(R.id.srt_estimate_cost).text =
                    "This hike will cost: N$${myApp.pri_5_L}"
            }
        }
        // Checking one type unchecks the other, so only one can be selected at a time. Unchecking
        // writes nothing, so the estimate keeps the last shown price.
        dialog.findViewById<CheckBox>(R.id.srt_eco_check).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                dialog.findViewById<CheckBox>(R.id.srt_pri_check).isChecked = false
                if (distanceLong >= myApp.Km_10) {
                    dialog.findViewById<TextView>(R.id.srt_estimate_cost).text =
                        "This hike will cost: N$${myApp.eco_10_M}"
                } else if (distanceLong >= myApp.Km_5) {
                    dialog.findViewById<TextView>(R.id.srt_estimate_cost).text =
                        "This hike will cost: N$${myApp.eco_5_M}"
                } else {
                    dialog.findViewById<TextView>(R.id.srt_estimate_cost).text =
                        "This hike will cost: N$${myApp.eco_5_L}"
                }
            }
        }
        dialog.findViewById<CheckBox>(R.id.srt_pri_check).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                dialog.findViewById<CheckBox>(R.id.srt_eco_check).isChecked = false
                if (distanceLong >= myApp.Km_10) {
                    dialog.findViewById<TextView>(R.id.srt_estimate_cost).text =
                        "This hike will cost: N$${myApp.pri_10_M}"
                } else if (distanceLong >= myApp.Km_5) {
                    dialog.findViewById<TextView>(R.id.srt_estimate_cost).text =
                        "This hike will cost: N$${myApp.pri_5_M}"
                } else {
                    dialog.findViewById<TextView>(R.id.srt_estimate_cost).text =
                        "This hike will cost: N$${myApp.pri_5_L}"
                }

            }
        }
        dialog.findViewById<TextView>(R.id.srt_request_ride).setOnClickListener {
            var hike_type = ""
            // Economy is checked first. With neither box checked, hike_type stays empty and the
            // request is refused.
            if (dialog.findViewById<CheckBox>(R.id.srt_eco_check).isChecked) {
                hike_type = "economy"
            } else if (dialog.findViewById<CheckBox>(R.id.srt_pri_check).isChecked) {
                hike_type = "priority"
            }
            if (hike_type != "") {

                // The ride is posted only while the socket is connected; otherwise only the socket
                // error snackbar is shown.
                if (!myApp.socket.connected()) {
                    showSocketErrorSnackBar(
                        findViewById<LinearLayout>(R.id.ll_root),
                        "Please Check your internet Connection and try again.555"
                    )
                } else {
                    // The dialog is passed along so it can be closed only when the server reports
                    // success.
                    rideRequest(hike_type,dialog)
                }
            } else {
                showErrorSnackBar(
                    findViewById<LinearLayout>(R.id.ll_root),
                    "Please select Hike Type"
                )
            }
        }
        dialog.show()
    }

    /**
     * Posts the passenger, pickup and destination data. If no pickup address is stored yet, it
     * only restarts the look-up and returns, so the user must press request again once it arrives.
     */
    private fun rideRequest(hike_type:String,dialog: Dialog){
        if (pickAddress=="")
        {
            getPickUpAddress()
           return
        }
        createRidePB.show("Loading....")

        AndroidNetworking.post(ApiClass.tocreateridebydriver)
            .setTag("getNearByDriver")
            .setPriority(Priority.HIGH)
            .addHeaders("Accept", "application/json")
            .addHeaders(
                "Authorization",
                "Bearer " + getStringFromSF(mySharedPreference.ACCESS_TOKEN)
            )
            .addBodyParameter("customer_name", findViewById<TextView>(R.id.pname).text.toString())
            .addBodyParameter("phone_number", findViewById<TextView>(R.id.p_phone).text.toString())
            .addBodyParameter("email", findViewById<TextView>(R.id.email).text.toString())
            .addBodyParameter("pick_lat", ownLatitude.toString())
            .addBodyParameter("pick_long", ownLongitude.toString())
            .addBodyParameter("des_lat", destLat.toString())
            .addBodyParameter("des_long", destLng.toString())
            .addBodyParameter("pic_address", pickAddress)
            .addBodyParameter("des_address", destAddress)
            .addBodyParameter("status", Constent.RIDE_START.toString())
            .addBodyParameter("ride_type",hike_type)
            .addBodyParameter("free_or_not",  "0")
            .build()

            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    createRidePB.dismiss()
                    // Success is detected by the text "Success" appearing anywhere in the
                    // response. Any other body keeps the dialog open and shows a retry message.
                    if (response.toString().contains("Success")){
                        dialog.dismiss()
                        // This is the only place the socket receiver registered in onCreate is
                        // released.
                        unregisterReceiver(socketBroadcastReceiver)
                        startActivity(Intent(this@AddRideDestinationActivity, DashboardActivity::class.java).putExtra(Constent.CHECK_PIN,true))
                        // finishAffinity closes this activity and the ones below it in the task,
                        // so going back from the dashboard does not return to this screen.
                        finishAffinity()
                    }else{
                        showErrorSnackBar(
                            findViewById<LinearLayout>(R.id.ll_root),
                            "Something went wrong please try again."
                        )
                    }
                }

                override fun onError(anError: ANError?) {
                    createRidePB.dismiss()
                    // Uses the same error branching as getCharges: an Unauthenticated server error
                    // leads to logout, a connection error to a network message, and anything else
                    // to a generic retry.
                    if (anError!!.errorDetail == "responseFromServerError") {
                        if (anError.errorBody.contains("Unauthenticated"))  MyAlert(this@AddRideDestinationActivity).logOut("Unauthenticated", "This account use on another device, To use on this device please try to login again.")

                        else
                            showErrorSnackBar(
                                findViewById<LinearLayout>(R.id.ll_root),
                                anError.message.toString()
                            )

                    } else if (anError.errorDetail == "connectionError")
                        showErrorSnackBar(
                            findViewById<LinearLayout>(R.id.ll_root),
                            "Internet Not working. Please check Internet Connection"
                        )
                    else
                        showErrorSnackBar(
                            findViewById<LinearLayout>(R.id.ll_root),
                            "Something went wrong please try again."
                        )
                }

            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runtime.gc only asks the runtime to collect and may do nothing.
        Runtime.getRuntime().gc()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Runtime.getRuntime().gc()
        // recreate rebuilds the activity, so onCreate runs again. isFirst, the markers and the
        // destination state start over.
        recreate()
    }
    /**
     * Back always opens AddRideActivity and closes the task, instead of returning to whatever
     * screen launched this one.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, AddRideActivity::class.java))
        finishAffinity()
    }
}
