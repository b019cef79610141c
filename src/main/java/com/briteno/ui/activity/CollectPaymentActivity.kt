/*
 * Runs the driver's end-of-ride screen: it works out the fare, takes the payment, closes the ride
 * and collects a rating for the customer. The fare comes from the distance between the pickup and
 * drop-off points, priced with tier rates cached on MyApplication, which are fetched from the
 * server only when any rate is blank. A QR coupon can then apply a percentage discount, or an
 * Oshakati price can replace the amount. Tapping done sends "afterpayment" over the shared socket,
 * then "confirmtodestinationofride", then shows the rating dialog. A successful rating post
 * returns RESULT_OK with PAYMENT_COLLECTED and finishes the activity.
 */
package com.briteno.ui.activity

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.github.nkzawa.socketio.client.Ack
import com.briteno.R
import com.briteno.pojo.RideDataPojo
import com.briteno.superclass.BaseActivity
import com.briteno.superclass.MyApplication
import com.briteno.utils.Constent
import com.briteno.utils.DistanceCalculation
import com.briteno.utils.MyAlert
import com.briteno.utils.MyProgressBar
import com.briteno.utils.Utils
import com.briteno.webservices.ApiClass
import com.squareup.picasso.Picasso
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlinx.android.synthetic.main.activity_collect_payment.*
import kotlinx.android.synthetic.main.dialog_oshakati_price.*
import kotlinx.android.synthetic.main.dialog_rating.*
import org.json.JSONObject

/**
 * Acts as the click listener for its own QR, done and Oshakati-price views, and listens for socket
 * connection broadcasts while it is alive.
 */
class CollectPaymentActivity : BaseActivity(true), View.OnClickListener {
    lateinit var rideDataPojo: RideDataPojo ;
    lateinit var calculateDistancePB: MyProgressBar
    lateinit var getChargesPB: MyProgressBar
    lateinit var ratingPB: MyProgressBar
    lateinit var paymentDialog: MyProgressBar
    lateinit var myApp: MyApplication
    lateinit var utils: Utils
    /**
     * Tier price chosen by showPriceCalculation, before any discount; setDiscount takes its
     * percentage of this value.
     */
    var rideFare = 0.0
    /**
     * Amount actually sent with "afterpayment": the tier fare, the fare minus the coupon discount,
     * or a picked Oshakati price, whichever was set last.
     */
    var paymentAmount = 0.0
    /**
     * Absolute discount in currency, not the percentage; it stays 0.0 unless a coupon result
     * arrives.
     */
    var discountPrice = 0.0
    /**
     * Raw distance from DistanceCalculation; 0 doubles as "not calculated yet", which the
     * "connect" broadcast uses to retry calculateFare.
     */
    var distanceLong : Long = 0L
    var distanceString = ""
    /**
     * Set to false by "selfdisconnect" so that the forced reconnect cycle shows no disconnect
     * warning; each connect or disconnect event resets it to true.
     */
    var showDisconectMsg = true
    /**
     * Current user's id from shared preferences, sent as the rider id in both socket events.
     */
    var ownID = "0"
    /**
     * init must run before connectSocket, setUi and calculateFare, because they read the lateinit
     * fields it fills; reading one earlier throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collect_payment)
        registerReceiver(socketBroadcastReceiver, IntentFilter(MyApplication.str_socket_receiver))
        init()
        connectSocket()
        setUi()
        calculateFare()
        setListener()
    }

    private fun init() {
        myApp = this.application as MyApplication
        utils = Utils()
        ownID = getStringFromSF(mySharedPreference.USER_ID)
        // A RideDataPojo under RIDE_DATA is required; without it this cast throws and the screen
        // cannot open.
        rideDataPojo = intent.getSerializableExtra(Constent.RIDE_DATA) as RideDataPojo
        calculateDistancePB = MyProgressBar(this@CollectPaymentActivity)
        getChargesPB = MyProgressBar(this@CollectPaymentActivity)
        ratingPB = MyProgressBar(this@CollectPaymentActivity)
        paymentDialog = MyProgressBar(this@CollectPaymentActivity)
    }

    private fun setUi() {
        Picasso.get().load(ApiClass.PROFILE_IMAGE_BASE_URL + rideDataPojo.userInfo!!.profile_pic)
            .error(R.drawable.user_placeholder).placeholder(R.drawable.user_placeholder).into(user_pf_img)
        user_name.text = rideDataPojo.userInfo!!.userName
        pick_address.text = rideDataPojo.pic_address
        des_address.text = rideDataPojo.des_address

        // Free rides get no coupon scanning, since there is no fare to discount.
        if (rideDataPojo.free_or_not == 1){
            ll_scan_qr.visibility = View.GONE
        }
    }

    /**
     * Shows a progress dialog, starts an asynchronous distance lookup and continues in the
     * callback: on success it prices the ride from the cached rates or fetches them first.
     */
    fun calculateFare() {
        calculateDistancePB.show("Calculating Distance....")
        val distance = object :DistanceCalculation.setOnDistanceCalculated{
            override fun onDistanceCalculated(distanceText: String, distanceValue: Long, isError: Boolean) {
                calculateDistancePB.dismiss()
                if (isError) {
                    showErrorSnackBar(ll_root, "Something went wrong please try again")
                } else {
                    distanceString = distanceText
                    distanceLong = distanceValue

                    // The rates are cached on the application object, so they are fetched once and
                    // reused; a single blank value among the six causes a full refetch.
                    if (myApp.eco_5_L != ""  && myApp.eco_5_M != "" && myApp.eco_10_M != ""
                        && myApp.pri_5_L != ""  && myApp.pri_5_M != "" && myApp.pri_10_M != "") {

                        showPriceCalculation()
                    } else {
                        getCharges()
                    }
                }
            }
        }

        // Takes pickup and destination coordinates; the result arrives only through the
        // onDistanceCalculated callback above.
        DistanceCalculation(this@CollectPaymentActivity, rideDataPojo.pick_lat, rideDataPojo.pick_long, rideDataPojo.des_lat, rideDataPojo.des_long, distance).execute()

    }



    /**
     * Fetches the tier rates and the Oshakati prices, stores them all on MyApplication and then
     * prices the ride.
     */
    fun getCharges() {
        getChargesPB.show("Getting the price from our server....")
        AndroidNetworking.post(ApiClass.getCharge)
            .addHeaders("Accept", "application/json")
            .addHeaders("Authorization", "Bearer ${getStringFromSF(mySharedPreference.ACCESS_TOKEN)}")
            .setTag("getCharge").setPriority(Priority.LOW).build().getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    getChargesPB.dismiss()

                    val dataArray = response.getJSONArray("data")
                    // Element 0 holds the economy rates and element 1 the priority rates; the
                    // order of the array decides which ride type gets which prices.
                    dataArray.getJSONObject(0).apply {
                        myApp.eco_5_L = getString("five_or_less_amount")
                        myApp.eco_5_M = getString("over_five_amount")
                        myApp.eco_10_M = getString("ten_to_above")
                    }

                    dataArray.getJSONObject(1).apply {
                        myApp.pri_5_L = getString("five_or_less_amount")
                        myApp.pri_5_M = getString("over_five_amount")
                        myApp.pri_10_M = getString("ten_to_above")
                    }

                    response.getJSONObject("oshakti_price").apply {
                        myApp.oshakti_min_price = getString("min_price")
                        myApp.oshakti_max_price = getString("max_price")
                        myApp.oshakti_price3 = getString("price_3")
                        // Only price_4 uses optString, so a missing value is stored as an empty
                        // string rather than throwing; oshakatiDialog then turns it into 0.0.
                        myApp.oshakti_price4 = optString("price_4")
                    }

                    showPriceCalculation()

                }

                override fun onError(error: ANError) {
                    getChargesPB.dismiss()
                    // Error handling shared with updateRatingToServer: an "Unauthenticated" server
                    // body triggers the logout alert, connection errors get an internet message,
                    // and anything else gets a generic one.
                    if (error.getErrorDetail() == "responseFromServerError") {
                        val errorBody = error.errorBody
                        if (errorBody.contains("Unauthenticated")) {
                            MyAlert(this@CollectPaymentActivity).logOut("Unauthenticated", "This account use on another device, To use on this device please try to login again.")
                        } else {
                            showErrorSnackBar(ll_root, error.message.toString())
                        }
                    } else if (error.getErrorDetail() == "connectionError") {
                        showErrorSnackBar(ll_root, "Internet Not working. Please check Internet Connection")
                    } else {
                        showErrorSnackBar(ll_root, "Something went wrong please try again.")
                    }
                }
            })
    }

    /**
     * Picks the fare tier by comparing distanceLong with myApp.Km_10 first, then myApp.Km_5. A
     * free ride only shows "Free", leaving rideFare and paymentAmount at their current values.
     */
    private fun showPriceCalculation() {
        if (rideDataPojo.free_or_not == 1){
            ride_amount.text = "Free"
        }else {
            if (rideDataPojo.ride_type.equals("economy")) {
                // The comparisons are strict, so a distance exactly equal to Km_10 falls into the
                // middle tier, and one equal to Km_5 into the lowest.
                if (distanceLong > myApp.Km_10) {
                    rideFare = myApp.eco_10_M.toDouble()
                } else if (distanceLong > myApp.Km_5) {
                    rideFare = myApp.eco_5_M.toDouble()
                } else {
                    rideFare = myApp.eco_5_L.toDouble()
                }

            } else if (rideDataPojo.ride_type.equals("priority")) {
                if (distanceLong > myApp.Km_10) {
                    rideFare = myApp.pri_10_M.toDouble()
                } else if (distanceLong > myApp.Km_5) {
                    rideFare = myApp.pri_5_M.toDouble()
                } else {
                    rideFare = myApp.pri_5_L.toDouble()
                }
            }

            // Resets paymentAmount to the undiscounted fare; running this again after a coupon or
            // Oshakati pick overwrites that choice.
            paymentAmount = rideFare

            ride_amount.text = "N$${rideFare}"

        }
        ride_km.text = distanceString
    }

    private fun setListener() {
        ll_scan_qr.setOnClickListener(this)
        ride_done.setOnClickListener(this@CollectPaymentActivity)
        ride_oshakati_price.setOnClickListener(this@CollectPaymentActivity)
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            ll_scan_qr.id -> {
                val intent = Intent(this@CollectPaymentActivity, ScanQrActivity::class.java)
                // Request code 1006 must match the check in onActivityResult, or the coupon result
                // is ignored.
                startActivityForResult(intent.putExtra(Constent.RIDE_DATA, rideDataPojo), 1006)
            }
            ride_done.id -> {
                // The progress dialog opened here is dismissed by whichever socket step finishes
                // the chain or fails.
                paymentDialog.show("")
                updateRidePaymentStatus()
            }
            ride_oshakati_price.id -> {
                oshakatiDialog()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful scan result applies a discount; a cancelled scan leaves the amount as
        // it was.
        if (resultCode == RESULT_OK && requestCode == 1006) {
            val discount = data!!.getStringExtra(Constent.COUPON_DISCOUNT)
            setDiscount(discount)
        }
    }

    fun setDiscount(discount: String) {
        discountPrice = discount.toDouble()
        discountPrice = (rideFare/100)*discountPrice
        discountPrice = roundTwoDecimals(discountPrice)

        paymentAmount = rideFare - discountPrice
        paymentAmount = roundTwoDecimals(paymentAmount)
        ride_amount.text = "N$${paymentAmount}"
    }

    /**
     * Formats with US symbols so that the decimal point is always '.', which Double.valueOf can
     * parse back. For example, 3.14159 becomes "3.14" and then 3.14, and 0.5 becomes ".5", which
     * still parses as 0.5.
     */
    fun roundTwoDecimals(d: Double): Double {
        val twoDForm = DecimalFormat(".##", DecimalFormatSymbols(Locale.US))
        twoDForm.roundingMode = RoundingMode.HALF_UP
        return java.lang.Double.valueOf(twoDForm.format(java.lang.Double.valueOf(d.toString().replace(",".toRegex(), "."))))
    }

    /**
     * Connects only when the socket is down, so opening this screen never drops a live connection.
     */
    private fun connectSocket() {
        if (!myApp.socket.connected()) {
            myApp.socket.connect()
        }

    }


    /**
     * Second socket step, reached only after "afterpayment" succeeds: it reports the ride as
     * RIDE_COMPLETE at the destination and opens the rating dialog when the ack is true.
     */
    fun completeRide() {
        if (!myApp.socket.connected()) {
            showSocketErrorSnackBar(ll_root, "Please Check your internet Connection and try again.555")
            paymentDialog.dismiss()
        } else {
            myApp.socket.emit(
                "confirmtodestinationofride", ownID,
                rideDataPojo.des_lat,
                rideDataPojo.des_long,
                rideDataPojo.des_address,
                rideDataPojo.ride_id,
                rideDataPojo.customer_id,
                Constent.RIDE_COMPLETE,
                rideDataPojo.ride_type, object : Ack {
                    override fun call(vararg args: Any?) {
                        // With no ack arguments nothing happens, and paymentDialog stays on
                        // screen.
                        if (args.size > 0) {
                            if (args[0] as Boolean) {
                                // UI changes are posted with runOnUiThread, because the dialog and
                                // snackbar must be handled on the main thread.
                                runOnUiThread(Runnable {
                                    paymentDialog.dismiss()
                                    ratingDialog()
                                })
                            } else {
                                runOnUiThread(Runnable {
                                    paymentDialog.dismiss()
                                    showErrorSnackBar(ll_root, " Try again")
                                })
                            }
                        }

                    }
                }
            )
        }
    }


    /**
     * First socket step after the done tap; a connected socket is checked first because the ack
     * alone drives the rest of the flow.
     */
    fun updateRidePaymentStatus() {
        if (!myApp.socket.connected()) {
            paymentDialog.dismiss()
            showSocketErrorSnackBar(ll_root, "Please Check your internet Connection and try again.555")
        } else {
            // Converts the distance as metres to km, so 7400 becomes 7.4.
            val km = distanceLong.toDouble() * 0.001
            // Waiting time runs from the ride's creation time to now.
            val waitingTime = utils.difBetween2Time(rideDataPojo.rideCreateAt, utils.getCurrentTime())
            /*RideId, RiderId, CustomerId, Amount, WaitingTimeInSecond, TotalDistanceInKm, DisountPrice, Ack ack*/
            myApp.socket.emit("afterpayment",
                rideDataPojo.ride_id,
                ownID,
                rideDataPojo.customer_id,
                paymentAmount,
                waitingTime,
                km,
                discountPrice,
                object : Ack {
                    override fun call(vararg args: Any?) {
                        if (args.size > 0) {
                            // The "already paid" text is checked before the Boolean cast, because
                            // casting a String reply would throw; both replies lead on to
                            // completeRide.
                            if (args[0].toString().contains("Payment already done for this ride")) {
                                runOnUiThread(Runnable {
                                    completeRide()
                                })
                            } else if (args[0] as Boolean) {
                                runOnUiThread(Runnable {
                                    completeRide()
                                })
                            } else {
                                runOnUiThread(Runnable {
                                    paymentDialog.dismiss()
                                    showErrorSnackBar(ll_root, " Try again")
                                })
                            }
                        }

                    }
                }
            )
        }
    }


    /**
     * Shows a rating dialog that cannot be cancelled, so the driver must submit a rating to leave
     * the screen through the normal path.
     */
    fun ratingDialog() {
        // Starts at 0, so submitting without touching the stars sends "0.0".
        var ratingValue: Float? = 0.0f
        val rating_dialog = Dialog(this)
        rating_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        rating_dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        rating_dialog.setCanceledOnTouchOutside(false)
        rating_dialog.setCancelable(false)
        rating_dialog.setContentView(R.layout.dialog_rating)

        Picasso.get().load(ApiClass.PROFILE_IMAGE_BASE_URL + rideDataPojo.userInfo!!.profile_pic)
            .error(R.drawable.user_placeholder).placeholder(R.drawable.user_placeholder).into(rating_dialog.rating_userImage)


        // Keeps the latest star value in the local var, which the submit listener reads at click
        // time.
        rating_dialog.rating_f.setOnRatingChangeListener { element ->
            ratingValue = element
        }
        rating_dialog.rating_submit.setOnClickListener { updateRatingToServer(ratingValue!!, rating_dialog) }

        rating_dialog.show()

    }

    /**
     * Posts the customer rating for this ride; driving_rating is always sent as "0".
     */
    fun updateRatingToServer(ratingValue: Float, dialog: Dialog) {
        ratingPB.show("")
        AndroidNetworking.post(ApiClass.Togiverating)
            .addHeaders("Accept", "application/json")
            .addHeaders("Authorization", "Bearer ${getStringFromSF(mySharedPreference.ACCESS_TOKEN)}")
            .setTag("togiverating").addBodyParameter("other_user_id", rideDataPojo.customer_id)
            .addBodyParameter("friend_rating", ratingValue.toString())
            .addBodyParameter("driving_rating", "0")
            .addBodyParameter("ride_id", rideDataPojo.ride_id)
            .setPriority(Priority.LOW).build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    ratingPB.dismiss()
                    // Only a "Success" message, in any letter case, dismisses the dialog and
                    // returns the ride data with PAYMENT_COLLECTED; any other message just hides
                    // the progress and leaves the dialog open.
                    if (response.getString("message").equals("Success", true)) {
                        val intent = Intent()
                        intent.putExtra(Constent.RIDE_DATA, rideDataPojo)
                        intent.putExtra(Constent.PAYMENT_COLLECTED, true)
                        dialog.dismiss()
                        setResult(RESULT_OK, intent)
                        finish()
                    }
                }

                override fun onError(error: ANError) {
                    ratingPB.dismiss()
                    if (error.getErrorDetail() == "responseFromServerError") {
                        val errorBody = error.errorBody
                        if (errorBody.contains("Unauthenticated")) {
                            MyAlert(this@CollectPaymentActivity).logOut("Unauthenticated", "This account use on another device, To use on this device please try to login again.")
                        } else {
                            showErrorSnackBar(ll_root, error.message.toString())
                        }
                    } else if (error.getErrorDetail() == "connectionError") {
                        showErrorSnackBar(ll_root, "Internet Not working. Please check Internet Connection")
                    } else {
                        showErrorSnackBar(ll_root, "Something went wrong please try again.")
                    }
                }
            })
    }



    /**
     * Reacts to socket state broadcasts under the "socket_event" extra; intents without that extra
     * are ignored.
     */
    private val socketBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.getStringExtra("socket_event")?.also {
                when (it) {
                    "connect" -> {
                        if (showDisconectMsg) {
                            showSnackbarSuccess(ll_root, "connect")
                        } else {
                            showDisconectMsg = true
                        }
                        // If distance is still 0, for example because an earlier lookup failed, a
                        // reconnect retries the fare calculation.
                        if (distanceLong == 0L){
                            calculateFare()
                        }
                    }
                    "selfdisconnect" -> {
                        // Trace: the flag goes false, so the disconnect that follows shows no
                        // warning and resets the flag to true, and the next "connect" then shows
                        // the success snackbar.
                        showDisconectMsg = false
                        myApp.socket.disconnect()
                        myApp.socket.connect()
                    }
                    "disconnect" -> {
                        if (showDisconectMsg) {
                            showSocketErrorSnackBar(ll_root, "Please Check your internet Connection and try again.")
                        } else {
                            showDisconectMsg = true
                        }
                    }

                }

            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(socketBroadcastReceiver)
        Runtime.getRuntime().gc()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Runtime.getRuntime().gc()
        // Recreating the activity runs onCreate again, which repeats the distance lookup and fare
        // calculation from the intent's ride data.
        recreate()
    }

    /**
     * Shows the four cached Oshakati prices; tapping one replaces paymentAmount with it and closes
     * the dialog.
     */
    fun oshakatiDialog() {
        val oshakatiDialog = Dialog(this)
        oshakatiDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        oshakatiDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        oshakatiDialog.setCanceledOnTouchOutside(false)
        oshakatiDialog.setCancelable(false)
        oshakatiDialog.setContentView(R.layout.dialog_oshakati_price)

        oshakatiDialog.txt_min_price.text = "N$${myApp.oshakti_min_price} for this ride."
        oshakatiDialog.txt_max_price.text = "N$${myApp.oshakti_max_price} for this ride."
        oshakatiDialog.txt_price3.text = "N$${myApp.oshakti_price3} for this ride."
        oshakatiDialog.txt_price4.text = "N$${myApp.oshakti_price4} for this ride."

        oshakatiDialog.cancel.setOnClickListener { oshakatiDialog.dismiss() }

        // The price replaces paymentAmount, overriding the tier fare and any coupon total;
        // discountPrice keeps its earlier value and is still sent with "afterpayment".
        oshakatiDialog.txt_min_price.setOnClickListener {
            var amount = 0.0
            // An empty or non-numeric cached price falls back to 0.0 instead of throwing.
            try {
                amount = myApp.oshakti_min_price.toDouble()
            }catch (e: Exception){}

            paymentAmount = amount
            ride_amount.text = "N$${paymentAmount}"

            oshakatiDialog.dismiss()
        }

        oshakatiDialog.txt_max_price.setOnClickListener {

            var amount = 0.0
            try {
                amount = myApp.oshakti_max_price.toDouble()
            }catch (e: Exception){}

            paymentAmount = amount
            ride_amount.text = "N$${paymentAmount}"
            oshakatiDialog.dismiss()
        }

        oshakatiDialog.txt_price3.setOnClickListener {
            var amount = 0.0
            try {
                amount = myApp.oshakti_price3.toDouble()
            }catch (e: Exception){}

            paymentAmount = amount
            ride_amount.text = "N$${paymentAmount}"
            oshakatiDialog.dismiss()
        }

        oshakatiDialog.txt_price4.setOnClickListener {
            var amount = 0.0
            try {
                amount = myApp.oshakti_price4.toDouble()
            }catch (e: Exception){}

            paymentAmount = amount
            ride_amount.text = "N$${paymentAmount}"
            oshakatiDialog.dismiss()
        }

        oshakatiDialog.show()


    }


}
