/*
 * Lets the rider move an existing ride's drop-off to a new point on a map, prices the change and
 * hands the updated ride back to the caller. While no pin is down, each camera stop turns the map
 * centre into a candidate destination and looks up its address. The set_destination button first
 * drops a pin there; a second press measures the distance from the ride's pickup point and prices
 * it. Prices come from six tier amounts cached in MyApplication and fetched from the server when
 * any of them is empty. A free ride beyond Km_5 must change its ride type over the socket. A
 * location broadcast, registered between onResume and onPause, moves the user's car marker through
 * AnimateMarker.
 */
package com.briteno.ui.activity

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.github.nkzawa.socketio.client.Ack
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.briteno.R
import com.briteno.locationservices.GoogleService
import com.briteno.pojo.RideDataPojo
import com.briteno.superclass.BaseActivity
import com.briteno.superclass.MyApplication
import com.briteno.utils.AnimateMarker
import com.briteno.utils.Constent
import com.briteno.utils.DistanceCalculation
import com.briteno.utils.GetStreetNameFromLatLng
import com.briteno.utils.MyAlert
import com.briteno.utils.MyProgressBar
import com.briteno.utils.Utils
import com.briteno.webservices.ApiClass

import de.hdodenhof.circleimageview.CircleImageView

import java.util.HashMap
import java.util.Locale

import org.json.JSONObject

/**
 * The activity is its own click, map-ready and camera-idle listener: every view click arrives in
 * onClick, and the map callbacks start only after initMap's getMapAsync has delivered the map.
 */
class ChangeDestinationActivity : BaseActivity(true), View.OnClickListener, OnMapReadyCallback, GoogleMap.OnCameraIdleListener {

    /**
     * The ride being edited, read from the launching intent; its destination, price and type are
     * overwritten in place before setResult returns it.
     */
    lateinit var rideDataPojo: RideDataPojo
    lateinit var utils: Utils
    lateinit var myApp: MyApplication
    /**
     * These follow the camera centre while no pin is placed and stay fixed once destMarker exists,
     * because onCameraIdle writes them only when destMarker is null.
     */
    var destLatitude: Double = 0.0
    var destLongitude: Double = 0.0

    /**
     * Last fix from the location broadcast; both stay 0.0 until the first fix, so re-centring
     * before then targets 0,0.
     */
    var ownLatitude: Double = 0.0
    var ownLongitude: Double = 0.0

    var ownMarker: Marker? = null
    lateinit var serverKey: String
    /**
     * Stays "0" until onResume reads USER_ID; it is passed to AnimateMarker as the driver id and
     * is the first argument of the socket emit.
     */
    var ownID: String = "0"
    private lateinit var mMap: GoogleMap
    var animateMarker: AnimateMarker? = null
    /**
     * True until the first fix that arrives after the map is ready; that fix centres the camera at
     * the default zoom and clears the flag.
     */
    var isFirst: Boolean = true
    lateinit var calculateDistancePB: MyProgressBar
    lateinit var getChargesPB: MyProgressBar
    /**
     * An empty value means no usable address, and the first press of set_destination refuses to
     * drop a pin while it stays empty.
     */
    var destAddress: String = ""
    var destMarker: Marker? = null
    var distanceString: String = ""
    /**
     * Set from DistanceCalculation and compared with myApp.Km_5 and Km_10 to pick a price tier, so
     * it must be in the same unit as those thresholds.
     */
    var distanceLong: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_destination)
        // init must run first, because it reads the ride and builds the AnimateMarker and progress
        // bars that the later callbacks use.
        init()
        initMap()
        setListener()
    }

    private fun init() {
        myApp = application as MyApplication
        // The caller must put a RideDataPojo under RIDE_DATA; the cast throws if the extra is
        // missing or of another type.
        rideDataPojo = intent.getSerializableExtra(Constent.RIDE_DATA) as RideDataPojo
        animateMarker = AnimateMarker()
        // Marking the animator as finished lets the first car update animate at once instead of
        // waiting in the queue.
        animateMarker!!.driverMarkerAnimFinished = true
        utils = Utils()
        calculateDistancePB = MyProgressBar(this)
        getChargesPB = MyProgressBar(this)
    }

    private fun setListener() {
        findViewById<ImageView>(R.id.set_des_close).setOnClickListener(this)
        findViewById<CircleImageView>(R.id.map_cancel_to_pin).setOnClickListener(this)
        findViewById<CircleImageView>(R.id.map_my_loc).setOnClickListener(this)
        findViewById<TextView>(R.id.set_destination).setOnClickListener(this)
    }

    private fun initMap() {
        // getMapAsync calls onMapReady later, and mMap stays uninitialised until then.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.google_map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }


    override fun onResume() {
        super.onResume()
        // Paired with the unregister in onPause, so location fixes reach this screen only while it
        // is in the foreground.
        registerReceiver(broadcastReceiver, IntentFilter(GoogleService.str_receiver))
        getData()
    }


    override fun onPause() {
        super.onPause()
        unregisterReceiver(broadcastReceiver)
    }


    fun getData() {
        // Read again on every resume, before any later emit or marker update uses it.
        ownID = getStringFromSF(mySharedPreference.USER_ID)
    }


    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // Camera-idle events drive the address look-up; tilt is turned off so only the centre and
        // zoom can change.
        mMap.setOnCameraIdleListener(this)
        mMap.uiSettings.isTiltGesturesEnabled = false
    }


    override fun onClick(v: View?) {

        // Each branch looks up its view again and compares ids, so a click from any view not
        // listed here does nothing.
        val id = v?.id
        if (id == findViewById<ImageView>(R.id.set_des_close).id) {
            finish()
        } else if (id == findViewById<CircleImageView>(R.id.map_my_loc).id) {
            // Re-centres on the user while keeping the current zoom; with no pin down, the new
            // centre becomes the candidate destination once the camera settles.
            moveToCurrentLocation(false)
        } else if (id == findViewById<CircleImageView>(R.id.map_cancel_to_pin).id) {
            // The cancel button returns to the picking stage: it removes the pin, shows the centre
            // panel, clears the address and sets the label back to "Set Destination".
            if (destMarker != null) {
                destMarker!!.remove()
                destMarker = null
            }
            findViewById<LinearLayout>(R.id.map_set_pickup_parent).visibility = View.VISIBLE
            destAddress = ""
            findViewById<TextView>(R.id.destination_address).text = ""
            findViewById<CircleImageView>(R.id.map_cancel_to_pin).visibility = View.GONE
            findViewById<TextView>(R.id.set_destination).text = "Set Destination"


        } else if (id == findViewById<TextView>(R.id.set_destination).id) {

            // The button label serves as the stage flag: "Set Destination" means no pin yet, and
            // any other label means the pin is down and this press starts pricing.
            if (findViewById<TextView>(R.id.set_destination).text == "Set Destination") {
                if (destAddress == "") {
                    showErrorSnackBar(findViewById(R.id.ll_root), "Please select address, To Change Location!")

                } else {
                    // Pins the last idle centre; onCameraIdle stops updating it once destMarker is
                    // set, so panning afterwards does not move the destination.
                    setDestinationmarker(destLatitude, destLongitude)
                    findViewById<LinearLayout>(R.id.map_set_pickup_parent).visibility = View.GONE
                    findViewById<CircleImageView>(R.id.map_cancel_to_pin).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.set_destination).text = "Confirm Destination"
                }
            } else {
                // Second stage: measures the distance from the pickup point and goes on to
                // pricing.
                calculateFare()
            }
        }
    }

    override fun onCameraIdle() {
        // While a pin exists the destination stays frozen. Otherwise the address is cleared before
        // the look-up, so a press made before the answer arrives is refused.
        if (destMarker == null) {
            destAddress = ""
            val latLng = mMap.cameraPosition.target
            destLatitude = latLng.latitude
            destLongitude = latLng.longitude
            getAddressFromLatLong(latLng.latitude, latLng.longitude)
        }
    }


    /**
     * The look-up runs off the main thread. A failure or an empty result leaves destAddress as "";
     * an answer for a point the camera has left since, or after a pin is placed, is dropped.
     */
    fun getAddressFromLatLong(latitude: Double, longitude: Double) {
        // The look-up uses the device's default locale; the listener receives the coordinates it
        // was asked about and checks them against the current centre.
        GetStreetNameFromLatLng(latitude, longitude, Geocoder(this, Locale.getDefault()), object : GetStreetNameFromLatLng.setOnResultListener {
            override fun onresult(error: Boolean, address: String, lat: Double, lng: Double) {
                if (!error && destMarker == null && lat == destLatitude && lng == destLongitude) {
                    destAddress = address
                    findViewById<TextView>(R.id.destination_address).text = destAddress
                }
            }
        }).execute()
    }


    /**
     * Any existing pin is removed first, so at most one destination marker is ever on the map.
     */
    fun setDestinationmarker(lat: Double, lng: Double) {
        if (destMarker != null) {
            destMarker!!.remove()
            destMarker = null
        }
        val destLatLng = LatLng(lat, lng)
        val destDrawable = utils.getDrawable(this, R.drawable.ic_dest_marker) as BitmapDrawable
        // The icon is scaled to 80 by 80 pixels without filtering, whatever the drawable's own
        // size.
        val destMarkerBitmap: Bitmap = Bitmap.createScaledBitmap(destDrawable.getBitmap(), 80, 80, false)
        destMarker = map.addMarker(MarkerOptions().position(destLatLng).icon(BitmapDescriptorFactory.fromBitmap(destMarkerBitmap)).flat(false))
    }


    fun updateOwnLocation() {
        // The target is the latest fix from the broadcast receiver.
        var nextlatilong = LatLng(ownLatitude, ownLongitude)

        if (ownMarker == null) {
            // The car marker is created the first time an update arrives.
            setOwnMarker()
        }
        // The bearing runs from the position AnimateMarker last moved to; with no earlier
        // position, both ends are the new point.
        val bearingBetweenLocations: Double =
            if (animateMarker!!.currentLng != null)
                animateMarker!!.bearingBetweenLocations(animateMarker!!.currentLng, nextlatilong)
            else
                animateMarker!!.bearingBetweenLocations(nextlatilong, nextlatilong)
        val rotation = bearingBetweenLocations.toFloat()

        // Hands the car marker, the bearing as its rotation and ownID to the queue-or-animate
        // logic below.
        updateCarMarker(nextlatilong, ownMarker, rotation, ownID)

    }

    fun setOwnMarker() {
        val currentLatLong = LatLng(ownLatitude, ownLongitude)
        if (ownMarker == null) {
            // The car is drawn flat on the map and anchored at its centre, so a rotation turns it
            // about its middle.
            val markerImage = utils.getDrawable(this, R.drawable.car_driver) as BitmapDrawable
            val smallMarker = Bitmap.createScaledBitmap(markerImage.getBitmap(), 80, 80, false)
            ownMarker = map.addMarker(MarkerOptions().position(currentLatLong).icon(BitmapDescriptorFactory.fromBitmap(smallMarker)).anchor(0.5f, 0.5f).flat(true))
        }

    }


    fun updateCarMarker(newLocation: LatLng, marker: Marker?, rotation: Float, driverId: String) {
        // The marker's stored data from the previous update; its LocTime is compared with this
        // update's time to order the moves.
        val last_locationdata = animateMarker!!.getLastLocationDataOfMarker(marker)
        val new_location_data = HashMap<String, String>()
        new_location_data.put("vLatitude", "" + newLocation.latitude)
        new_location_data.put("vLongitude", "" + newLocation.longitude)
        new_location_data.put("iDriverId", "" + driverId)
        new_location_data.put("RotationAngle", "" + rotation)
        // LocTime is the current time in milliseconds as a string; it is parsed back with
        // parseLongValue below.
        new_location_data.put("LocTime", "" + System.currentTimeMillis())

        val location = Location("marker")
        location.latitude = newLocation.latitude
        location.longitude = newLocation.longitude


        if (animateMarker!!.toPositionLat.get("" + newLocation.latitude) == null
            && animateMarker!!.toPositionLat.get("" + newLocation.longitude) == null
        ) {
            // With no earlier time, the move is queued if an animation is still running and
            // otherwise starts at once.
            val lastLocTimeText = last_locationdata.get("LocTime")
            if (lastLocTimeText == null || lastLocTimeText == "") {

                if (!animateMarker!!.driverMarkerAnimFinished) {
                    animateMarker!!.addToListAndStartNext(marker, map, location, rotation, 1200.0f, driverId, new_location_data.get("LocTime"))
                } else {
                    animateMarker!!.animateMarker(marker, map, location, rotation, 1200.0f, driverId, new_location_data.get("LocTime"))
                }

            } else {

                // Both times are parsed with 0 as the first argument; a result of 0 on either side
                // sends the update to the else branch.
                val last_loctime = utils.parseLongValue(0, last_locationdata.get("LocTime"))
                val new_loctime = utils.parseLongValue(0, new_location_data.get("LocTime"))
                if (last_loctime != 0L && new_loctime != 0L) {
                    // Example: last 1000 and new 1500 give a diff of 500, so the move is queued if
                    // an animation is running and otherwise animated; a diff of 0 or less drops
                    // the update.
                    val diff = new_loctime - last_loctime
                    if (diff > 0) {
                        if (!animateMarker!!.driverMarkerAnimFinished) {
                            animateMarker!!.addToListAndStartNext(marker, map, location, rotation, 1200.0f, driverId, new_location_data.get("LocTime"))
                            return
                        }
                    }

                    if (diff > 0) {
                        animateMarker!!.animateMarker(marker, map, location, rotation, 1200.0f, driverId, new_location_data.get("LocTime"))
                    }

                } else {
                    // When either time is 0, the move is queued if an animation is running;
                    // otherwise it animates with no time check.
                    if (last_loctime == 0L || new_loctime == 0L) {
                        if (!animateMarker!!.driverMarkerAnimFinished) {
                            animateMarker!!.addToListAndStartNext(marker, map, location, rotation, 1200.0f, driverId, new_location_data.get("LocTime"))
                            return
                        }
                    }
                    animateMarker!!.animateMarker(marker, map, location, rotation, 1200.0f, driverId, new_location_data.get("LocTime"))
                }
            }

        }
    }


    fun moveToCurrentLocation(isFirst: Boolean) {
        val cameraPosition = cameraForUserPosition(isFirst)
        // moveCamera jumps straight to the position without animating.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    fun cameraForUserPosition(isFirst: Boolean): CameraPosition {
        // Keeps the current zoom unless isFirst is set, in which case it uses DEFAULT_ZOOM_LEVEL,
        // which must not be null.
        var zoom: Double = map.cameraPosition.zoom.toDouble()
        if (isFirst) zoom = Constent.DEFAULT_ZOOM_LEVEL!!
        return CameraPosition.Builder().target(LatLng(ownLatitude, ownLongitude)).zoom(zoom.toFloat()).build()
    }


    // Calculate fare
    fun calculateFare() {
        // The progress bar stays up until the distance callback dismisses it, on success or on
        // error.
        calculateDistancePB.show("Calculating Distence....")
        // The distance runs from the ride's pickup point to the pinned destination.
        val pick_lat = rideDataPojo.pick_lat
        val pick_long = rideDataPojo.pick_long

        val calculated = object : DistanceCalculation.setOnDistanceCalculated {
            override fun onDistanceCalculated(distanceText: String, distanceValue: Long, isError: Boolean) {
                calculateDistancePB.dismiss()
                if (isError) {
                    showErrorSnackBar(findViewById(R.id.ll_root), "Something went wrong please try again")
                } else {
                    distanceString = distanceText
                    distanceLong = distanceValue

                    // Cached prices are reused only when all six tier strings are non-empty; if
                    // any is empty, getCharges fills all six and then calls showPriceCalculation
                    // itself.
                    if (myApp.eco_5_L != "" && myApp.eco_5_M != "" && myApp.eco_10_M != "" && myApp.pri_5_L != "" && myApp.pri_5_M != "" && myApp.pri_10_M != "") {
                        showPriceCalculation()
                    } else {
                        getCharges()
                    }
                }
            }
        }

        DistanceCalculation(this, pick_lat, pick_long, destLatitude, destLongitude, calculated).execute()

    }


    private fun showPriceCalculation() {

        // For a free ride, a distance equal to Km_5 is still free, because the test is a strict >.
        // A free ride keeps the price it had.
        if (rideDataPojo.free_or_not == 1) {
            if (distanceLong > myApp.Km_5) {
                notAnFreeRide(distanceLong)
            } else {
                showPriceAlert(rideDataPojo.ridePrice, true)
            }
        } else {
            // A paid ride is priced by the tier of its current ride type.
            showPriceAlert(tierPrice(rideDataPojo.ride_type), false)
        }
    }

    /**
     * Example with Km_5 = 5000 and Km_10 = 10000: an economy distance of 12000 gives eco_10_M,
     * 7500 gives eco_5_M, 10000 gives eco_5_M because both tests are strict, and 3000 gives
     * eco_5_L. Any type other than economy or priority gives "0".
     */
    private fun tierPrice(rideType: String): String {
        return if (rideType == "economy") {
            if (distanceLong > myApp.Km_10) {
                myApp.eco_10_M
            } else if (distanceLong > myApp.Km_5) {
                myApp.eco_5_M
            } else {
                myApp.eco_5_L
            }
        } else if (rideType == "priority") {
            if (distanceLong > myApp.Km_10) {
                myApp.pri_10_M
            } else if (distanceLong > myApp.Km_5) {
                myApp.pri_5_M
            } else {
                myApp.pri_5_L
            }
        } else {
            "0"
        }
    }


    fun getCharges() {
        getChargesPB.show("Getting the price from our server....")

        // A POST authorised by the bearer token stored in shared preferences; no request body is
        // added.
        AndroidNetworking.post(ApiClass.getCharge)
            .addHeaders("Accept", "application/json")
            .addHeaders("Authorization", "Bearer " + getStringFromSF(mySharedPreference.ACCESS_TOKEN))
            .setTag("getCharge")
            .setPriority(Priority.LOW)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    getChargesPB.dismiss()

                    // The order of the data array matters: index 0 is read as economy and index 1
                    // as priority.
                    val jsonArray = response!!.getJSONArray("data")
                    val economy = jsonArray.getJSONObject(0)
                    myApp.eco_5_L = economy.getString("five_or_less_amount")
                    myApp.eco_5_M = economy.getString("over_five_amount")
                    myApp.eco_10_M = economy.getString("ten_to_above")

                    val priority = jsonArray.getJSONObject(1)
                    myApp.pri_5_L = priority.getString("five_or_less_amount")
                    myApp.pri_5_M = priority.getString("over_five_amount")
                    myApp.pri_10_M = priority.getString("ten_to_above")

                    // getString requires each key to be present, while optString lets price_4 be
                    // absent and stores an empty string instead.
                    val oshakti_price = response.getJSONObject("oshakti_price")
                    myApp.oshakti_min_price = oshakti_price.getString("min_price")
                    myApp.oshakti_max_price = oshakti_price.getString("max_price")
                    myApp.oshakti_price3 = oshakti_price.getString("price_3")
                    myApp.oshakti_price4 = oshakti_price.optString("price_4")

                    // Continues pricing with the tiers that were just cached.
                    showPriceCalculation()

                }

                override fun onError(anError: ANError?) {
                    getChargesPB.dismiss()

                    // Three cases: a server error whose body contains "Unauthenticated" opens the
                    // logout dialog, any other server error shows its message, a connection error
                    // asks the user to check the connection, and everything else gets a generic
                    // retry message.
                    if (anError!!.getErrorDetail() == "responseFromServerError") {

                        if (anError.getErrorBody().contains("Unauthenticated")) {
                            MyAlert(this@ChangeDestinationActivity).logOut("Unauthenticated", "This account use on another device, To use on this device please try to login again.")
                        } else {
                            showErrorSnackBar(findViewById(R.id.ll_root), "" + anError.message)
                        }

                    } else if (anError.getErrorDetail() == "connectionError") {
                        showErrorSnackBar(findViewById(R.id.ll_root), "Internet Not working. Please check Internet Connection")
                    } else {
                        showErrorSnackBar(findViewById(R.id.ll_root), "Something went wrong please try again.")
                    }
                }

            })
    }


    fun showPriceAlert(price: String, isFreeRide: Boolean) {

        // The price string is inserted after "$" exactly as it is stored.
        var msg = "Your new charge for this hike is $" + price + ". Do you accept the new fee?"
        if (isFreeRide) {
            msg = "confirm Destination?"
        }

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog cannot be dismissed by back or by an outside tap, so only its two buttons
        // close it.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.dialog_new_price)
        dialog.findViewById<TextView>(R.id.np_txt_msg).setText(msg)
        dialog.findViewById<TextView>(R.id.np_yes).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Yes writes the pinned destination and the shown price into the ride, saves it in
                // MyApplication and returns it through setResult, which finishes the screen.
                rideDataPojo.des_address = destAddress
                rideDataPojo.des_lat = destLatitude
                rideDataPojo.des_long = destLongitude
                rideDataPojo.ridePrice = price
                myApp.saveIntoArrayList(rideDataPojo)
                dialog.dismiss()

                setResult()
            }
        })


        dialog.findViewById<TextView>(R.id.np_no).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // No resets the screen the same way as the cancel-pin button, then re-centres so
                // the next camera stop proposes a new destination.
                findViewById<CircleImageView>(R.id.map_cancel_to_pin).performClick()
                moveToCurrentLocation(false)
                dialog.dismiss()
            }
        })
        dialog.show()
    }


    /**
     * Shown when a free ride's distance exceeds Km_5; the rider either pays through a ride-type
     * change or drops the new pin.
     */
    fun notAnFreeRide(distanceLong: Long) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.dialog_not_get_free_ride)
        dialog.findViewById<TextView>(R.id.txt_msg).setText("Free Hike is only for Economy hikes under 5 kilometers. Customer will have to pay for hikes that exceed 5 kilometers and/or Priority hikes. ")

        dialog.findViewById<TextView>(R.id.txt_pay_for_hike).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Any exception thrown while building the ride-type dialog is printed, and this
                // prompt still closes.
                try {
                    changeRide(distanceLong)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                dialog.dismiss()
            }
        })


        dialog.findViewById<TextView>(R.id.txt_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Cancel resets and re-centres exactly as the No button in showPriceAlert does.
                findViewById<CircleImageView>(R.id.map_cancel_to_pin).performClick()
                moveToCurrentLocation(false)
                dialog.dismiss()
            }
        })
        dialog.show()
    }


    fun changeRide(distanceLong: Long) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.select_ride_type)

        // All six tier amounts are listed so the rider can compare the two ride types.
        dialog.findViewById<TextView>(R.id.srt_eco_under_5).setText("Hike 5km or less :\nN$" + myApp.eco_5_L)
        dialog.findViewById<TextView>(R.id.srt_eco_over_5).setText("Hike over 5km :\nN$" + myApp.eco_5_M)
        dialog.findViewById<TextView>(R.id.srt_eco_over_10).setText("Hike over 10km :\nN$" + myApp.eco_10_M)
        dialog.findViewById<TextView>(R.id.srt_pri_under_5).setText("Hike 5km or less :\nN$" + myApp.pri_5_L)
        dialog.findViewById<TextView>(R.id.srt_pri_over_5).setText("Hike over 5km :\nN$" + myApp.pri_5_M)
        dialog.findViewById<TextView>(R.id.srt_pri_over_10).setText("Hike over 10km :\nN$" + myApp.pri_10_M)


        // The economy estimate is shown first, but neither box is checked yet, so Request still
        // needs an explicit choice.
        if (distanceLong >= myApp.Km_10) {
            dialog.findViewById<TextView>(R.id.srt_estimate_cost).setText("This hike will cost: N$" + myApp.eco_10_M)
        } else if (distanceLong >= myApp.Km_5) {
            dialog.findViewById<TextView>(R.id.srt_estimate_cost).setText("This hike will cost: N$" + myApp.eco_5_M)
        } else {
            dialog.findViewById<TextView>(R.id.srt_estimate_cost).setText("This hike will cost: N$" + myApp.eco_5_L)
        }

        //economy
        dialog.findViewById<LinearLayout>(R.id.srt_eco_parent).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Tapping a row checks its own box and unchecks the other, then shows that type's
                // estimate for the same distance.
                dialog.findViewById<CheckBox>(R.id.srt_eco_check).isChecked = true
                dialog.findViewById<CheckBox>(R.id.srt_pri_check).isChecked = false
                if (distanceLong >= myApp.Km_10) {
                    dialog.findViewById<TextView>(R.id.srt_estimate_cost).setText("This hike will cost: N$" + myApp.eco_10_M)
                } else if (distanceLong >= myApp.Km_5) {
                    dialog.findViewById<TextView>(R.id.srt_estimate_cost).setText("This hike will cost: N$" + myApp.eco_5_M)
                } else {
                    dialog.findViewById<TextView>(R.id.srt_estimate_cost).setText("This hike will cost: N$" + myApp.eco_5_L)
                }

            }
        })
        //priority
        dialog.findViewById<LinearLayout>(R.id.srt_pri_parent).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.findViewById<CheckBox>(R.id.srt_pri_check).isChecked = true
                dialog.findViewById<CheckBox>(R.id.srt_eco_check).isChecked = false
                if (distanceLong >= myApp.Km_10) {
                    dialog.findViewById<TextView>(R.id.srt_estimate_cost).setText("This hike will cost: N$" + myApp.pri_10_M)
                } else if (distanceLong >= myApp.Km_5) {
                    dialog.findViewById<TextView>(R.id.srt_estimate_cost).setText("This hike will cost: N$" + myApp.pri_5_M)
                } else {
                    dialog.findViewById<TextView>(R.id.srt_estimate_cost).setText("This hike will cost: N$" + myApp.pri_5_L)
                }
            }
        })

        //economy check listner
        dialog.findViewById<CheckBox>(R.id.srt_eco_check).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            // The checkbox listeners keep the two boxes mutually exclusive; unchecking a box
            // leaves the estimate unchanged.
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked == true) {
                    dialog.findViewById<CheckBox>(R.id.srt_pri_check).isChecked = false
                    if (distanceLong >= myApp.Km_10) {
                        dialog.findViewById<TextView>(R.id.srt_estimate_cost).setText("This hike will cost: N$" + myApp.eco_10_M)
                    } else if (distanceLong >= myApp.Km_5) {
                        dialog.findViewById<TextView>(R.id.srt_estimate_cost).setText("This hike will cost: N$" + myApp.eco_5_M)
                    } else {
                        dialog.findViewById<TextView>(R.id.srt_estimate_cost).setText("This hike will cost: N$" + myApp.eco_5_L)
                    }
                }
            }
        })

        //priotity check listner
        dialog.findViewById<CheckBox>(R.id.srt_pri_check).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked == true) {
                    dialog.findViewById<CheckBox>(R.id.srt_eco_check).isChecked = false
                    if (distanceLong >= myApp.Km_10) {
                        dialog.findViewById<TextView>(R.id.srt_estimate_cost).setText("This hike will cost: N$" + myApp.pri_10_M)
                    } else if (distanceLong >= myApp.Km_5) {
                        dialog.findViewById<TextView>(R.id.srt_estimate_cost).setText("This hike will cost: N$" + myApp.pri_5_M)
                    } else {
                        dialog.findViewById<TextView>(R.id.srt_estimate_cost).setText("This hike will cost: N$" + myApp.pri_5_L)
                    }
                }
            }
        })



        dialog.findViewById<TextView>(R.id.srt_request_ride).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var rideType: String = ""

                // If both boxes are somehow checked, economy wins; if none is checked, a snackbar
                // asks for a ride type.
                if (dialog.findViewById<CheckBox>(R.id.srt_eco_check).isChecked == true) {
                    rideType = "economy"
                } else if (dialog.findViewById<CheckBox>(R.id.srt_pri_check).isChecked == true) {
                    rideType = "priority"
                }

                if (rideType != "") {

                    // The socket must already be connected; when it is not, nothing is emitted and
                    // the dialog stays open.
                    if (!myApp.getSocket().connected()) {
                        showSocketErrorSnackBar(findViewById(R.id.ll_root), "Please Check your internet Connection and try again.555")
                    } else {


                        // The ack's first argument is read as a Boolean, on the main thread. Only
                        // true switches the ride to the chosen type, clears the free flag, writes
                        // the new destination and the type's tier price into the ride, closes the
                        // dialog and returns the ride. An ack with no arguments does nothing.
                        myApp.getSocket().emit("updateridetype", ownID, rideDataPojo.customer_id, rideDataPojo.ride_id, rideType, 0, object :
                            Ack {
                            override fun call(vararg args: Any?) {
                                if (args.size > 0) runOnUiThread {
                                    if (args[0] as Boolean) {

                                        rideDataPojo.ride_type = rideType
                                        rideDataPojo.free_or_not = 0
                                        rideDataPojo.des_address = destAddress
                                        rideDataPojo.des_lat = destLatitude
                                        rideDataPojo.des_long = destLongitude
                                        // The new price is the tier of the chosen type for the
                                        // measured distanceLong.
                                        rideDataPojo.ridePrice = tierPrice(rideType)
                                        myApp.saveIntoArrayList(rideDataPojo)

                                        dialog.dismiss()
                                        setResult()

                                    } else {
                                        showErrorSnackBar(findViewById(R.id.ll_root), " Try again")
                                    }
                                }
                            }
                        })
                    }
                } else {
                    showErrorSnackBar(findViewById(R.id.ll_root), "Please select Hike Type")
                }
            }
        })

        dialog.show()
    }


    /**
     * Returns the edited ride under RIDE_DATA with RESULT_OK and finishes the screen, so the
     * caller receives it.
     */
    internal fun setResult() {
        val returnIntent = Intent()
        returnIntent.putExtra(Constent.RIDE_DATA, rideDataPojo)
        setResult(RESULT_OK, returnIntent)
        finish()
    }


    override fun onDestroy() {
        super.onDestroy()
        // Asks the runtime for a garbage collection after teardown.
        Runtime.getRuntime().gc()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Runtime.getRuntime().gc()
        // recreate rebuilds the activity, which reads RIDE_DATA again from the same intent.
        recreate()
    }

    /**
     * Reading this before onMapReady throws, because mMap is lateinit; the broadcast receiver
     * checks isInitialized for that reason.
     */
    val map: GoogleMap
        get() = mMap


    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Both extras must be present and numeric; they arrive as strings and are parsed to
            // Double.
            ownLatitude = intent.getStringExtra("latutide")!!.toDouble()
            ownLongitude = intent.getStringExtra("longitude")!!.toDouble()
            // The fix is also copied into MyApplication whether or not the map is ready yet.
            myApp.ownLatitude = ownLatitude
            myApp.ownLongitude = ownLongitude
            // The car is drawn, and the camera centred, from the first fix after the map is ready.
            if (!this@ChangeDestinationActivity::mMap.isInitialized) return
            updateOwnLocation()
            if (isFirst) {
                isFirst = false
                moveToCurrentLocation(true)
            }
        }
    }
}
