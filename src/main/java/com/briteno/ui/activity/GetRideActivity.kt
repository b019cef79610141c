/*
 * Shows an incoming ride request to the driver on a map and sends the driver's accept or reject
 * answer over the app's socket. onCreate runs in a fixed order: it registers the socket-status
 * receiver, then init reads the intent extras and starts the 30 s auto-reject timer, then the map
 * loads asynchronously and setUi parses the request JSON into rideDataPojo. When the map is ready,
 * onMapReady draws the pickup and destination from those coordinates. Location broadcasts from
 * GoogleService are handled only between onResume and onPause; they move the driver's car marker
 * through AnimateMarker and trigger one fit-all zoom. A true acknowledgement of the answer clears
 * myApp.isInRideRequest and leaves the screen in a way that depends on which screen opened it.
 */
package com.briteno.ui.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View

import com.github.nkzawa.socketio.client.Ack
import com.github.nkzawa.socketio.client.Socket
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.briteno.R
import com.briteno.locationservices.GoogleService
import com.briteno.pojo.RideDataPojo
import com.briteno.superclass.BaseActivity
import com.briteno.superclass.MyApplication
import com.briteno.utils.AnimateMarker
import com.briteno.utils.Constent
import com.briteno.utils.JsonParsingMethod
import com.briteno.utils.MyProgressBar
import com.briteno.utils.RideRequestCall
import com.briteno.utils.Utils
import com.briteno.webservices.ApiClass
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_get_ride.*

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONObject

class GetRideActivity : BaseActivity(true), View.OnClickListener, OnMapReadyCallback {

    private lateinit var mMap: GoogleMap
    lateinit var myApp: MyApplication

    /**
     * Overwritten in setUi by the request's ride_type; the colour switch in setUi recognises only
     * "economy" and "priority".
     */
    var rideCategory = "economy"
    /**
     * Holds the request's free_or_not value; in the economy category, 1 gives a white panel and
     * any other value gives black.
     */
    var rideType: Int = 0
    /**
     * Set once the fit-all zoom has been scheduled, so later location fixes never zoom again.
     */
    var zoomRequest: Boolean = false
    lateinit var acceptRidePB: MyProgressBar
    lateinit var utils: Utils
    var rideDataPojo: RideDataPojo = RideDataPojo()


    /**
     * Parsed in init from the RIDE_REQUEST_DATA extra; a string that is not a JSON object makes
     * the constructor throw JSONException.
     */
    lateinit var rideRequestData: JSONObject
    lateinit var ownID: String
    /**
     * Both coordinates stay 0.0 until the first location broadcast arrives.
     */
    var ownLatitude = 0.0
    var ownLongitude = 0.0
    var animateMarker: AnimateMarker? = null
    var ownMarker: Marker? = null
    /**
     * Replaced in init by the RIDE_REQUEST_FROM extra; onClick compares it, ignoring case, with
     * the simple names of DashboardActivity and ActiveRideActivity.
     */
    var requestFrom = DashboardActivity::class.java.simpleName
    /**
     * Every marker this screen adds: pickup and destination from onMapReady, then the car from
     * setOwnMarker; zoomOnMultipalmarker fits the camera to all of them.
     */
    var markers = ArrayList<Marker>()
    /**
     * Raw customer JSON string taken from the request; setUi parses it, and onClick sends it back
     * unchanged with the accept or reject emit.
     */
    var customerinfo: String = ""


    lateinit var rideRequestCall: RideRequestCall

    var requestHandeler: Handler? = null
    lateinit var runnable: Runnable


    /**
     * Receives GoogleService location fixes as string extras and copies them into this screen and
     * into myApp; a missing or non-numeric extra makes Double.valueOf throw.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            ownLatitude = java.lang.Double.valueOf(intent.getStringExtra("latutide"))
            ownLongitude = java.lang.Double.valueOf(intent.getStringExtra("longitude"))
            myApp.ownLatitude = ownLatitude
            myApp.ownLongitude = ownLongitude
            // The car is drawn from the first fix after the map is ready.
            if (!this@GetRideActivity::mMap.isInitialized) return
            updateOwnLocation()

            // Pickup, destination and car make three markers, so the zoom waits until the car is
            // drawn; zoomRequest is set before the 1000 ms delay so fixes arriving during that
            // second do not schedule a second zoom.
            if (markers.size >= 3 && !zoomRequest) {
                zoomRequest = true
                Handler().postDelayed({
                    zoomOnMultipalmarker()
                }, 1000)
            }
        }
    }


    /**
     * Registered in onCreate and unregistered in onDestroy, so socket state reaches this screen
     * for its whole life; events other than connect and disconnect are ignored, and connect shows
     * the event name itself as the message.
     */
    private val socketBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.getStringExtra("socket_event")?.let {
                when (it) {
                    Socket.EVENT_CONNECT -> {
                        showSnackbarSuccess(ll_root, Socket.EVENT_CONNECT)
                    }
                    Socket.EVENT_DISCONNECT -> {
                        showSocketErrorSnackBar(
                            ll_root,
                            "Please Check your internet Connection and try again."
                        )
                    }
                }
            }
        }
    }



    /**
     * setUi runs after initMap, but getMapAsync calls onMapReady later on the main thread, so the
     * coordinates are filled before the markers are drawn.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_ride)
        socketListener()
        init()
        initMap()
        setListener()
        setUi()
    }

    private fun init() {
        // The request data and the source screen both come from intent extras set by whoever
        // starts this activity.
        requestFrom = intent.getStringExtra(Constent.RIDE_REQUEST_FROM)
        myApp = application as MyApplication
        acceptRidePB = MyProgressBar(this)
        ownID = getStringFromSF(mySharedPreference.USER_ID)
        animateMarker = AnimateMarker()
        // Starting with the flag true makes the first updateCarMarker call animate directly
        // instead of queueing.
        animateMarker!!.driverMarkerAnimFinished = true
        utils = Utils()
        rideRequestCall = RideRequestCall(this)
        // play() is paired with stop() in onDestroy.
        rideRequestCall.play()

        rideRequestData = JSONObject(intent.getStringExtra(Constent.RIDE_REQUEST_DATA))
        // GoogleService is started only when Utils reports it is not already running, which avoids
        // a second start request.
        if (!utils.isMyServiceRunning(GoogleService::class.java, this)) {
            Intent(this, GoogleService::class.java).also { intent ->
                startService(intent)
            }
        }

        // Reject the request automatically when the driver does not answer in time
        requestHandeler = Handler()
        // performClick runs onClick's reject branch on the UI thread, just as a tap would.
        runnable = Runnable {
            runOnUiThread {
                map_get_ride_reject.performClick()
            }
        }
        // The 30000 ms (30 s) timer rejects the request by clicking the reject button, so it takes
        // the same path as a manual reject. If the socket is down at that moment, only a snackbar
        // is shown and nothing retries. The timer is removed on accept and in onDestroy.
        requestHandeler!!.postDelayed(runnable, 30000)


    }

    private fun setListener() {
        map_get_ride_accept.setOnClickListener(this)
        map_get_ride_reject.setOnClickListener(this)
    }

    fun setUi() {
        customerinfo =
            JsonParsingMethod.getStringFromJSONObject(rideRequestData, "customerinfo")

        rideDataPojo.user_id = (
            JsonParsingMethod.getStringFromJSONObject(
                rideRequestData,
                "user_id"
            )
        )
        rideDataPojo.ride_id = (
            JsonParsingMethod.getStringFromJSONObject(
                rideRequestData,
                "ride_id"
            )
        )
        rideDataPojo.customer_id = (
            JsonParsingMethod.getStringFromJSONObject(
                rideRequestData,
                "customer_id"
            )
        )
        rideDataPojo.pick_lat = (
            JsonParsingMethod.getStringFromJSONObject(
                rideRequestData,
                "pick_lat"
            ).toDouble()
        )
        rideDataPojo.pick_long = (
            JsonParsingMethod.getStringFromJSONObject(
                rideRequestData,
                "pick_long"
            ).toDouble()
        )
        rideDataPojo.des_lat = (
            JsonParsingMethod.getStringFromJSONObject(
                rideRequestData,
                "des_lat"
            ).toDouble()
        )
        rideDataPojo.des_long = (
            JsonParsingMethod.getStringFromJSONObject(
                rideRequestData,
                "des_long"
            ).toDouble()
        )
        rideDataPojo.pic_address = (
            JsonParsingMethod.getStringFromJSONObject(
                rideRequestData,
                "pic_address"
            )
        )
        rideDataPojo.des_address = (
            JsonParsingMethod.getStringFromJSONObject(
                rideRequestData,
                "des_address"
            )
        )
        rideDataPojo.ride_type = (
            JsonParsingMethod.getStringFromJSONObject(
                rideRequestData,
                "ride_type"
            )
        )
        rideDataPojo.free_or_not = (
            JsonParsingMethod.getStringFromJSONObject(
                rideRequestData,
                "free_or_not"
            ).toInt()
        )
        rideCategory = rideDataPojo.ride_type
        // rideStatus starts as RIDE_REQUESTED and becomes RIDE_ACCEPT only after a true accept
        // acknowledgement.
        rideDataPojo.rideStatus = Constent.RIDE_REQUESTED
        rideType = rideDataPojo.free_or_not

        // customerinfo is itself a JSON string nested in the request, so it is parsed a second
        // time here.
        val customerinfoJSON = JSONObject(customerinfo)
        val userInfo = RideDataPojo.UserInfo()

        userInfo.id = JsonParsingMethod.getStringFromJSONObject(customerinfoJSON, "id")
        userInfo.name = JsonParsingMethod.getStringFromJSONObject(customerinfoJSON, "name")
        userInfo.surName = JsonParsingMethod.getStringFromJSONObject(customerinfoJSON, "surname")
        userInfo.userName = JsonParsingMethod.getStringFromJSONObject(customerinfoJSON, "username")
        userInfo.primaryNumber =
            JsonParsingMethod.getStringFromJSONObject(customerinfoJSON, "primary_number")
        userInfo.secondaryNumber =
            JsonParsingMethod.getStringFromJSONObject(customerinfoJSON, "secondary_number")
        userInfo.friendly_rating =
            JsonParsingMethod.getStringFromJSONObject(customerinfoJSON, "friendly_rating")
        userInfo.profile_pic =
            JsonParsingMethod.getStringFromJSONObject(customerinfoJSON, "profile_pic")
        rideDataPojo.userInfo = userInfo
        // The price comes from the nested customer object, not the top level; the accept path
        // reads the same ridePrice key into rideDataPojo.
        txt_price.text = "N$ " + JsonParsingMethod.getStringFromJSONObject(
            customerinfoJSON,
            "ridePrice"
        )

        // Picasso shows user_placeholder while the image loads and keeps it if the load fails.
        Picasso.get().load(ApiClass.PROFILE_IMAGE_BASE_URL + userInfo.profile_pic).error(
            R.drawable.
                user_placeholder
        )
            .placeholder(R.drawable.user_placeholder)
            .into(map_get_ride_image)

        // Economy is white when free_or_not is 1 and black otherwise, priority is yellow, and any
        // other category keeps the layout's colour; the SDK check uses the theme-aware getColor on
        // API 23 and later and the older overload below it.
        when (rideCategory) {
            "economy" -> {
                if (rideType == 1) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) map_get_ride1.setBackgroundColor(
                        resources.getColor(
                            android.R.color.white,
                            null
                        )
                    ) else map_get_ride1.setBackgroundColor(resources.getColor(android.R.color.white))
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) map_get_ride1.setBackgroundColor(
                        resources.getColor(
                            R.color.black,
                            null
                        )
                    ) else map_get_ride1.setBackgroundColor(
                        resources.getColor(R.color.black)
                    )
                }
            }
            "priority" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) map_get_ride1.setBackgroundColor(
                    resources.getColor(
                        R.color.yellow_A700,
                        null
                    )
                ) else map_get_ride1.setBackgroundColor(resources.getColor(R.color.yellow_A700))
            }
        }

        val rideInfo =
            "From : " + rideDataPojo.pic_address + "\nTo:" + rideDataPojo.des_address

        map_get_ride_info.text = rideInfo

    }


    private fun initMap() {
        val mSupportMapFragment = supportFragmentManager.findFragmentById(R.id.google_map) as
                SupportMapFragment
        mSupportMapFragment.getMapAsync(this)
    }

    /**
     * Pickup and destination become the first two entries of markers; the car comes later, from
     * the first fix after mMap is set, because the receiver ignores fixes until then.
     */
    override fun onMapReady(googleMap: GoogleMap) {

        mMap = googleMap

        setMarker(LatLng(rideDataPojo.pick_lat, rideDataPojo.pick_long), R.drawable
            .ic_source_marker)
        setMarker(LatLng(rideDataPojo.des_lat, rideDataPojo.des_long), R.drawable
            .ic_dest_marker)


    }


    /**
     * Throws UninitializedPropertyAccessException if called before onMapReady has set mMap.
     */
    fun getMap(): GoogleMap {
        return mMap
    }

    /**
     * Both buttons emit the same acceptorrejectride event with the driver id, ride id, "1" for
     * accept or "0" for reject, and the customer JSON; the server's acknowledgement decides the
     * outcome. If the socket is not connected, only a snackbar appears and the request stays open.
     */
    override fun onClick(view: View?) {
        val id = view?.id
        when (id) {
            map_get_ride_accept.id -> {
                if (myApp.getSocket().connected()) {
                    // Answered: the timer must not reject the ride while the accept is under way.
                    requestHandeler?.removeCallbacks(runnable)
                    acceptRidePB.show("")
                    myApp.getSocket().emit(
                        "acceptorrejectride", ownID, rideDataPojo.ride_id, "1",
                        customerinfo, Ack {
                            // An empty acknowledgement is ignored and leaves the progress bar
                            // shown; otherwise the first argument must be a Boolean, or the cast
                            // throws ClassCastException.
                            if (it.isNotEmpty()) {
                                // On true, the ride is stored in myApp as accepted with the
                                // current time and price, and the in-request flag is cleared.
                                if (it[0] as Boolean) {
                                    val customerinfoJSON = JSONObject(customerinfo)
                                    val rideCreateAt = utils.getCurrentTime()
                                    rideDataPojo.rideCreateAt = rideCreateAt
                                    rideDataPojo.rideStatus = Constent.RIDE_ACCEPT
                                    rideDataPojo.ridePrice = (
                                        JsonParsingMethod
                                            .getStringFromJSONObject(customerinfoJSON, "ridePrice")
                                    )
                                    myApp.saveIntoArrayList(rideDataPojo)
                                    myApp.isInRideRequest = false
                                    // When opened from the dashboard, ActiveRideActivity starts
                                    // and finishAffinity closes this task's activities; when
                                    // opened from ActiveRideActivity, RESULT_OK is returned to it;
                                    // for any other requestFrom value the screen stays open.
                                    if (requestFrom.equals(DashboardActivity::class.java.simpleName,
                                            ignoreCase = true)) {
                                        startActivity(
                                            Intent(
                                                this,
                                                ActiveRideActivity::class.java
                                            )
                                        )
                                        acceptRidePB.dismiss()
                                        finishAffinity()
                                    } else if (requestFrom.equals(
                                            ActiveRideActivity::class.java.simpleName,
                                            ignoreCase = true
                                        )) {
                                        setResult(Activity.RESULT_OK)
                                        acceptRidePB.dismiss()
                                        finish()
                                    }
                                } else {
                                    // A false acknowledgement keeps the screen open so the driver
                                    // can answer again.
                                    acceptRidePB.dismiss()
                                    showErrorSnackBar(ll_root, " Try again")
                                }

                            }
                        })
                } else {
                    showErrorSnackBar(ll_root, "Please Check your internet Connection and try " +
                            "again.")
                }
            }

            // Follows the accept flow without saving the ride and without the progress bar; on
            // success the dashboard path goes back to DashboardActivity and the ActiveRideActivity
            // path returns RESULT_OK.
            map_get_ride_reject.id -> {
                if (myApp.getSocket().connected()) {
                    myApp.getSocket().emit(
                        "acceptorrejectride", ownID, rideDataPojo.ride_id, "0",
                        customerinfo, Ack {
                            if (it.isNotEmpty()) {
                                if (it[0] as Boolean) {
                                    myApp.isInRideRequest = false
                                    if (requestFrom.equals(DashboardActivity::class.java.simpleName,
                                            ignoreCase = true)) {
                                        startActivity(
                                            Intent(
                                                this,
                                                DashboardActivity::class.java
                                            )
                                        )
                                        acceptRidePB.dismiss()
                                        finishAffinity()
                                    } else if (requestFrom.equals(
                                            ActiveRideActivity::class.java.simpleName,
                                            ignoreCase = true
                                        )) {
                                        setResult(Activity.RESULT_OK)
                                        acceptRidePB.dismiss()
                                        finish()
                                    }
                                } else {
                                    showErrorSnackBar(ll_root, " Try again")
                                }

                            }
                        })
                } else {
                    showErrorSnackBar(ll_root, "Please Check your internet Connection and try " +
                            "again.")
                }

            }
        }
    }


    /**
     * Create Socket Listener Event
     */
    fun socketListener() {
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(
            socketBroadcastReceiver, IntentFilter(MyApplication
                .str_socket_receiver)
        )
    }

    /**
     * Stops rideRequestCall and removes the pending auto-reject so it cannot click a button on a
     * destroyed screen; the location receiver was already removed in onPause.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(socketBroadcastReceiver)
        rideRequestCall.stop()
        if (requestHandeler != null) {
            requestHandeler!!.removeCallbacks(runnable)
        }
        Runtime.getRuntime().gc()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Runtime.getRuntime().gc()
        // recreate destroys and rebuilds the activity, so onDestroy stops the call and timer, and
        // onCreate starts both again with a fresh 30 s.
        recreate()
    }

    /**
     * Back is ignored, so the driver must use accept or reject or wait for the timer.
     */
    override fun onBackPressed() {
        // Disable Back Button
    }

    /**
     * Creates the car marker once, sized _25sdp square, centred on the position and flat so its
     * rotation turns with the map. Appending it to markers is what raises the count to three for
     * the zoom.
     */
    fun setOwnMarker() {
        val myLocation: LatLng = LatLng(ownLatitude, ownLongitude)
        if (ownMarker == null) {
            val markerHeight = resources.getDimension(R.dimen._25sdp).toInt()
            val markerWidth = resources.getDimension(R.dimen._25sdp).toInt()

            val bitmapDrawable =
                utils.getDrawable(this, R.drawable.car_driver) as BitmapDrawable
            val bitmap = Bitmap.createScaledBitmap(
                bitmapDrawable.bitmap, markerWidth,
                markerHeight, false
            )

            var markerOption: MarkerOptions = MarkerOptions()
            markerOption.position(myLocation)
            markerOption.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                .anchor(0.5f, 0.5f)
                .flat(true)
            ownMarker = getMap().addMarker(markerOption)
            markers.add(ownMarker!!)
        }


    }

    fun updateOwnLocation() {
        val myLocation: LatLng = LatLng(ownLatitude, ownLongitude)
        if (ownMarker == null) {
            setOwnMarker()
        }
        // The bearing runs from AnimateMarker's currentLng to the new fix; before any position is
        // known, it is computed from the fix to itself.
        val rotation =
            if (animateMarker!!.currentLng != null) animateMarker!!.bearingBetweenLocations(
                animateMarker!!.currentLng,
                myLocation
            ) else animateMarker!!.bearingBetweenLocations(myLocation, myLocation)
        updateCarMarker(myLocation, ownMarker, rotation.toFloat(), ownID)
    }

    /**
     * Builds a snapshot keyed vLatitude, vLongitude, iDriverId, RotationAngle and LocTime, stamped
     * with the current time, and moves marker to newLocation through AnimateMarker. While an
     * animation is still running (driverMarkerAnimFinished false), the move is queued with
     * addToListAndStartNext; otherwise it starts at once. Every path passes 1200f.
     */
    fun updateCarMarker(
        newLocation: LatLng,
        marker: Marker?,
        rotation: Float,
        driverId: String
    ) {
        val previousLocationData = animateMarker!!.getLastLocationDataOfMarker(marker)
        val locationData = HashMap<String, String>()
        locationData.put("vLatitude", "" + newLocation.latitude)
        locationData.put("vLongitude", "" + newLocation.longitude)
        locationData.put("iDriverId", "" + driverId)
        locationData.put("RotationAngle", "" + rotation)
        locationData.put("LocTime", "" + System.currentTimeMillis())

        val location = Location("marker")
        location.latitude = newLocation.latitude
        location.longitude = newLocation.longitude
        // The move runs only when toPositionLat has no entry keyed by the new latitude string or
        // by the new longitude string.
        if (animateMarker!!.toPositionLat.get("" + newLocation.latitude) == null && animateMarker!!.toPositionLat.get("" + newLocation.longitude) == null) {
            // With no previous LocTime stored for this marker, the move always runs.
            if (previousLocationData.get("LocTime") != null && previousLocationData.get("LocTime") != "") {
                val previousLocTime = utils.parseLongValue(
                    0,
                    previousLocationData.get("LocTime")
                )
                val currentLocTime = utils.parseLongValue(0, locationData.get("LocTime"))
                // parseLongValue gets 0 as its first argument; if either time comes back 0, the
                // ordering check is skipped and the move runs. With previous 5000 and current 5200
                // the difference is 200, so the marker moves; equal or older times are dropped.
                if (previousLocTime != 0L && currentLocTime != 0L) {
                    // Only move the marker for updates newer than the last one
                    if (currentLocTime - previousLocTime > 0) {
                        if (!animateMarker!!.driverMarkerAnimFinished) {
                            animateMarker!!.addToListAndStartNext(
                                marker, getMap(),
                                location, rotation, 1200f, driverId,
                                locationData.get("LocTime")
                            )
                        } else {
                            animateMarker!!.animateMarker(
                                marker, getMap(),
                                location, rotation,
                                1200f, driverId, locationData.get("LocTime")
                            )
                        }
                    }

                } else {
                    if (!animateMarker!!.driverMarkerAnimFinished) {
                        animateMarker!!.addToListAndStartNext(
                            marker, getMap(),
                            location, rotation, 1200f, driverId,
                            locationData.get("LocTime")
                        )
                    } else {
                        animateMarker!!.animateMarker(
                            marker, getMap(),
                            location, rotation, 1200f,
                            driverId, locationData.get("LocTime")
                        )
                    }

                }
            } else {
                if (!animateMarker!!.driverMarkerAnimFinished) {
                    animateMarker!!.addToListAndStartNext(
                        marker, getMap(),
                        location, rotation, 1200f, driverId,
                        locationData.get("LocTime")
                    )
                } else {
                    animateMarker!!.animateMarker(
                        marker, getMap(),
                        location, rotation, 1200f, driverId, locationData.get("LocTime")
                    )
                }

            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with unregisterReceiver in onPause, so each resume registers the receiver once.
        registerReceiver(broadcastReceiver, IntentFilter(GoogleService.str_receiver))
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(broadcastReceiver)
    }


    /**
     * Draws a fixed 120 x 120 px icon, centred and not flat, so it stays upright when the map
     * rotates.
     */
    fun setMarker(latLng: LatLng, icon: Int) {
        val markerHeight = 120
        val markerWidth = 120
        val markerImage =
            utils.getDrawable(this, icon) as BitmapDrawable
        val smallMarker = Bitmap.createScaledBitmap(markerImage.bitmap, markerWidth, markerHeight, false)
        var markerOption: MarkerOptions = MarkerOptions()
        markerOption.position(latLng)
        markerOption.icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
            .anchor(0.5f, 0.5f)
            .flat(false)
        // Pickup and destination markers are only listed, never kept as the driver marker.
        val marker = getMap().addMarker(markerOption)
        markers.add(marker)

    }

    /**
     * Builds bounds over every entry of markers and animates the camera to fit them, with padding
     * derived from _10sdp. LatLngBounds.Builder.build throws IllegalStateException with no points,
     * but the only caller runs with at least three markers.
     */
    fun zoomOnMultipalmarker() {
        val builder = LatLngBounds.Builder()
        for (marker: Marker in markers) {
            builder.include(marker.position)
        }
        val bounds: LatLngBounds = builder.build()
        val cu: CameraUpdate = CameraUpdateFactory.newLatLngBounds(
            bounds,
            utils.convertDpToPixel(resources.getDimension(R.dimen._10sdp), this).toInt()
        )
        getMap().animateCamera(cu)
    }
}
