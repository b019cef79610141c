/*
 * Shows the rides held in the application's shared ride list as a horizontal row of customers,
 * with a detail panel for the selected one, inside the active-ride screen. Selecting a ride runs
 * setUi, which fills in the customer, price and rating, asks the activity to redraw directions,
 * and switches the call, start, complete and cancel buttons by ride status. Start and cancel go
 * through confirmation dialogs that emit socket events, and local state changes only when the
 * server acknowledges with true. Completion and destination changes go through other activities,
 * whose results come back to onActivityResult. A missing price is computed from the route distance
 * and tiered rates cached on the application object, and those rates are fetched from the server
 * first when any of them is empty.
 */
package com.briteno.ui.fragment

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.github.nkzawa.socketio.client.Ack
import com.briteno.R
import com.briteno.adapter.CustomerRideInfo
import com.briteno.pojo.RideDataPojo
import com.briteno.superclass.BaseActivity
import com.briteno.superclass.MyApplication
import com.briteno.ui.activity.ActiveRideActivity
import com.briteno.ui.activity.ChangeDestinationActivity
import com.briteno.ui.activity.CollectPaymentActivity
import com.briteno.ui.activity.DashboardActivity
import com.briteno.utils.Constent
import com.briteno.utils.DistanceCalculation
import com.briteno.utils.MyAlert
import com.briteno.utils.MySharedPreference
import com.briteno.utils.Utils
import com.briteno.webservices.ApiClass
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.text.DecimalFormat

import org.json.JSONObject

/**
 * The host must be ActiveRideActivity: setUi, the adapter setup and getCharges cast activity to
 * it, and the dialogs cast it to BaseActivity, so any other host throws on the cast.
 */
class CustomerInfoFragment : Fragment() {
    /**
     * The ride list, the socket connection and the cached rate strings are all read and written
     * through this object.
     */
    lateinit var myApp: MyApplication
    lateinit var utils: Utils
    /**
     * Row adapter; notifyCustomerData only refreshes this list, never the detail panel.
     */
    lateinit var customerRideInfo: CustomerRideInfo
    /**
     * Current user's id from shared preferences; it is sent as the first argument of both socket
     * events.
     */
    lateinit var ownID: String
    lateinit var mySharedPreference: MySharedPreference


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_customer_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These are set here rather than at declaration because they need the attached activity.
        myApp = requireActivity().application as MyApplication
        utils = Utils()
        // ACCESS_TOKEN, used in getCharges, is read through the activity's getStringFromSF with
        // this object's key constants, and so is USER_ID.
        mySharedPreference = MySharedPreference(activity)
        ownID = (activity as BaseActivity).getStringFromSF(mySharedPreference.USER_ID)
        setCustomerInfoRecycle()
        // With an empty ride list nothing is selected and the panel keeps its inflated content;
        // otherwise the first ride is marked checked and shown.
        if (myApp.rideDataList.size > 0) {
            val ridePojo = myApp.rideDataList[0]
            ridePojo.checked = true
            setUi(ridePojo)
        }

    }


    /**
     * Sets the list up as a single horizontal row of customers.
     */
    fun setCustomerInfoRecycle() {
        requireView().findViewById<RecyclerView>(R.id.rv_user_info).layoutManager =
            LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rv_user_info).stopNestedScroll()
        // The adapter gets myApp.rideDataList, and its click callback looks the tapped position up
        // in that same list, so adapter positions must match list indexes.
        customerRideInfo =
            CustomerRideInfo(activity as ActiveRideActivity, myApp.rideDataList,
                object : CustomerRideInfo.OnItemClickListener {
                    override fun OnItemClick(postion: Int) {
                        setUi(myApp.rideDataList[postion])
                    }
                })
        requireView().findViewById<RecyclerView>(R.id.rv_user_info).adapter = customerRideInfo
    }


    /**
     * Redraws the detail panel for one ride and rebinds all four button listeners to it, so after
     * each call the buttons act on the ride shown last.
     */
    fun setUi(rideDataPojo: RideDataPojo) {
        // An empty price starts the asynchronous calculation; until it finishes and reselects the
        // row, the price text shows "N$ " followed by the empty price.
        if (rideDataPojo.ridePrice == "") {
            calculateRideprice(rideDataPojo)
        }
        (activity as ActiveRideActivity).updateDirections(rideDataPojo)

        // The rating may be empty or the literal string "null", and both show as 0.
        // DecimalFormat("#") prints a whole number with half-even rounding, so "4.6" shows "5" and
        // "4.5" shows "4".
        val rating =
            if (rideDataPojo.userInfo!!.friendly_rating == "null" || rideDataPojo.userInfo!!.friendly_rating == "")
                0.0 else rideDataPojo.userInfo!!.friendly_rating.toDouble()
        val decimalFormat = DecimalFormat("#")
        val formate = decimalFormat.format(rating)

        // The profile image URL is the base URL plus the stored file name; the placeholder shows
        // while loading and on failure.
        val imgUrl = ApiClass.PROFILE_IMAGE_BASE_URL + rideDataPojo.userInfo!!.profile_pic
        Picasso.get().load(imgUrl).error(R.drawable.user_placeholder)
            .placeholder(R.drawable.user_placeholder)
            .into(requireView().findViewById<CircleImageView>(R.id.user_pf_img))
        requireView().findViewById<TextView>(R.id.user_name).text =
            rideDataPojo.userInfo!!.userName
        requireView().findViewById<TextView>(R.id.txt_price).text = "N$ " + rideDataPojo.ridePrice
        requireView().findViewById<TextView>(R.id.txt_rating).text = formate

        // Accepted ride: call, start and cancel are shown. Started ride: only call and complete.
        // Completed ride: all four are hidden. Any other status leaves the buttons as the previous
        // call set them.
        if (rideDataPojo.rideStatus == Constent.RIDE_ACCEPT) {
            requireView().findViewById<LinearLayout>(R.id.user_info_call).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.user_info_start_ride).visibility =
                View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.user_info_complete_ride).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.user_info_cancel).visibility =
                View.VISIBLE

        } else if (rideDataPojo.rideStatus == Constent.RIDE_START) {
            requireView().findViewById<LinearLayout>(R.id.user_info_call).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.user_info_start_ride).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.user_info_complete_ride).visibility =
                View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.user_info_cancel).visibility =
                View.GONE

        } else if (rideDataPojo.rideStatus == Constent.RIDE_COMPLETE) {
            requireView().findViewById<LinearLayout>(R.id.user_info_call).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.user_info_start_ride).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.user_info_complete_ride).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.user_info_cancel).visibility = View.GONE
        }

        // Calls the customer's primary number through utils.callToNumber.
        requireView().findViewById<LinearLayout>(R.id.user_info_call).setOnClickListener {
            utils.callToNumber(activity, rideDataPojo.userInfo!!.primaryNumber.toString())
        }
        // Start asks for confirmation first; the socket event is sent from that dialog.
        requireView().findViewById<LinearLayout>(R.id.user_info_start_ride).setOnClickListener {
            ConfirmRideStart(activity as Activity, "Confirm", "Confirm Destination And Start Hike", rideDataPojo)
        }
        requireView().findViewById<LinearLayout>(R.id.user_info_complete_ride).setOnClickListener {
            // The button is disabled for 1500 ms so a quick second tap does not open a second
            // payment screen. Request code 1005 is matched in onActivityResult.
            requireView().findViewById<LinearLayout>(R.id.user_info_complete_ride).isEnabled = false
            startActivityForResult(
                Intent(activity, CollectPaymentActivity::class.java)
                    .putExtra(Constent.RIDE_DATA, rideDataPojo), 1005
            )
            Handler().postDelayed({
                requireView().findViewById<LinearLayout>(R.id.user_info_complete_ride).isEnabled =
                    true
            }, 1500)
        }
        // The ride id and customer id are passed separately, together with the ride itself, which
        // is removed after a true acknowledgement.
        requireView().findViewById<LinearLayout>(R.id.user_info_cancel).setOnClickListener {
            cancelRideOrNot(
                activity as Activity,
                rideDataPojo.ride_id,
                rideDataPojo.userInfo!!.id,
                rideDataPojo
            )
        }

    }


    fun notifyCustomerData() {
        customerRideInfo.notifyDataSetChanged()
    }

    /**
     * Confirmation dialog for starting a ride. Back and outside touches are ignored, so it closes
     * only through OK or the change-destination button.
     */
    fun ConfirmRideStart(activity: Activity, title: String, info: String, rideDataPojo: RideDataPojo) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.confirm_ride)

        val txtTitle = dialog.findViewById<TextView>(R.id.cf_title)
        val txtInfo = dialog.findViewById<TextView>(R.id.cf_info)
        txtTitle.text = title
        txtInfo.text = info
        // OK closes the dialog before sending. With the socket disconnected, only an error
        // snackbar is shown and nothing is sent.
        dialog.findViewById<TextView>(R.id.cf_ok).setOnClickListener {
            dialog.dismiss()
            if (!myApp.socket.connected()) {
                (activity as BaseActivity).showErrorSnackBar(requireView().findViewById(R.id._cv_root), "Please try Again.")
            } else {
                // The argument order is fixed: driver id, destination latitude, longitude and
                // address, ride id, customer id, RIDE_START, ride type, then the acknowledgement.
                myApp.socket.emit(
                    "confirmtodestinationofride",
                    ownID,
                    rideDataPojo.des_lat,
                    rideDataPojo.des_long,
                    rideDataPojo.des_address,
                    rideDataPojo.ride_id,
                    rideDataPojo.userInfo!!.id,
                    Constent.RIDE_START,
                    rideDataPojo.ride_type, Ack { args ->
                        // The acknowledgement arrives on the socket thread
                        activity.runOnUiThread {
                            // An acknowledgement with no arguments changes nothing. A true first
                            // argument marks the ride started, saves it in the shared list,
                            // refreshes the rows and redraws the panel, which then shows the
                            // complete button. False shows the retry snackbar.
                            if (args.size > 0) {
                                if (args[0] as Boolean) {
                                    rideDataPojo.rideStatus = Constent.RIDE_START
                                    myApp.saveIntoArrayList(rideDataPojo)
                                    notifyCustomerData()
                                    setUi(rideDataPojo)
                                } else {
                                    (activity as BaseActivity).showErrorSnackBar(requireView().findViewById(R.id._cv_root), "Please try Again.")
                                }
                            }
                            dialog.dismiss()
                        }
                    })
            }
        }
        // Destination changes go through ChangeDestinationActivity with request code 1004. On
        // RESULT_OK, onActivityResult reselects the ride and taps start again, which reopens this
        // dialog.
        dialog.findViewById<TextView>(R.id.cf_change_des).setOnClickListener {
            startActivityForResult(
                Intent(activity, ChangeDestinationActivity::class.java)
                    .putExtra(Constent.RIDE_DATA, rideDataPojo), 1004
            )
            dialog.dismiss()
        }
        dialog.show()
    }


    /**
     * Cancel confirmation. Unlike the start dialog, it can be dismissed by back or an outside
     * touch, which acts like No.
     */
    fun cancelRideOrNot(activity: Activity, ride_id: String, customer_id: String, rideDataPojo: RideDataPojo) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_cancel_ride)

        dialog.findViewById<LinearLayout>(R.id.ll_yes).setOnClickListener {
            dialog.dismiss()
            if (!myApp.socket.connected()) {
                (activity as BaseActivity).showErrorSnackBar(requireView().findViewById(R.id._cv_root), "Please try Again.")
            } else {
                // The event arguments are own id, customer id, ride id, then the acknowledgement.
                // Only a true first argument removes the ride locally; false shows the retry
                // snackbar, and an empty acknowledgement does nothing.
                myApp.socket.emit("cancelridebydriver", ownID, customer_id, ride_id, Ack { args ->
                    activity.runOnUiThread {
                        if (args.size > 0) {
                            if (args[0] as Boolean) {
                                removeCustomerFromRideList(rideDataPojo)
                            } else {
                                (activity as BaseActivity).showErrorSnackBar(requireView().findViewById(R.id._cv_root), "Please try Again.")
                            }
                        }
                        dialog.dismiss()
                    }
                })
            }
        }
        dialog.findViewById<LinearLayout>(R.id._ll_no).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Removes a ride locally after it was cancelled or paid. If it was the last one, the
     * activity's socketOff runs, the dashboard opens with CHECK_PIN false, and finishAffinity
     * closes this activity and those below it in the task. Otherwise the first remaining ride is
     * checked and shown.
     */
    fun removeCustomerFromRideList(rideDataPojo: RideDataPojo) {
        myApp.deleteIntoArrayList(rideDataPojo)
        if (myApp.rideDataList.size == 0) {
            (activity as ActiveRideActivity).socketOff()
            activity!!.startActivity(
                Intent(activity, DashboardActivity::class.java)
                    .putExtra(Constent.CHECK_PIN, false)
            )
            activity!!.finishAffinity()
        } else {
            myApp.rideDataList[0].checked = true
            notifyCustomerData()
            setUi(myApp.rideDataList[0])
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The row list is refreshed for every result, including cancelled ones, before the request
        // code is checked.
        notifyCustomerData()
        if (requestCode == 1004) {
            if (resultCode == Activity.RESULT_OK) {
                // Code 1004 comes back from ChangeDestinationActivity carrying the edited ride.
                updateCustomerViewUi(data!!.getSerializableExtra(Constent.RIDE_DATA) as RideDataPojo)
            }
        } else if (requestCode == 1005) {
            if (resultCode == Activity.RESULT_OK) {
                // Code 1005 comes back from CollectPaymentActivity. The ride is removed only when
                // PAYMENT_COLLECTED is also true; otherwise it stays in the list.
                val isCollect = data!!.getBooleanExtra(Constent.PAYMENT_COLLECTED, false)
                if (isCollect) {
                    val sRidePojo = data.getSerializableExtra(Constent.RIDE_DATA)
                    removeCustomerFromRideList(sRidePojo as RideDataPojo)
                }
            }
        }

    }

    /**
     * The position comes from myApp.getRideDataPostion. Tapping the row's name view goes through
     * the adapter's own click handling, and when the row has no view holder, selectRide does the
     * same. The start button is then clicked, so the confirmation dialog opens again for the ride
     * now shown.
     */
    fun updateCustomerViewUi(ridePojo: RideDataPojo) {
        val position = myApp.getRideDataPostion(ridePojo)
        val holder =
            requireView().findViewById<RecyclerView>(R.id.rv_user_info).findViewHolderForLayoutPosition(position)
        holder?.itemView?.findViewById<TextView>(R.id.txt_user_name)?.performClick() ?: selectRide(position)
        requireView().findViewById<LinearLayout>(R.id.user_info_start_ride).performClick()
    }

    /** Selects the ride at this position as a tap on its row does, for a row that is off screen. */
    private fun selectRide(position: Int) {
        // Every checked flag is cleared first, so exactly one ride ends up marked.
        myApp.rideDataList.forEach { it.checked = false }
        myApp.rideDataList[position].checked = true
        notifyCustomerData()
        setUi(myApp.rideDataList[position])
    }

    /**
     * The price comes from the road distance between pickup and destination, which
     * DistanceCalculation computes asynchronously. If it reports an error, nothing is set and the
     * ride keeps its empty price.
     */
    fun calculateRideprice(rideDataPojo: RideDataPojo) {
        DistanceCalculation(
            activity!!,
            rideDataPojo.pick_lat,
            rideDataPojo.pick_long,
            rideDataPojo.des_lat,
            rideDataPojo.des_long,
            object : DistanceCalculation.setOnDistanceCalculated {
                override fun onDistanceCalculated(distanceText: String, distanceValue: Long, error: Boolean) {
                    if (!error) {
                        // Rates not cached yet: fetch them from the server first
                        if (myApp.eco_5_L == "" || myApp.eco_5_M == ""
                            || myApp.eco_10_M == "" || myApp.pri_5_L == "" || myApp.pri_5_M == ""
                            || myApp.pri_10_M == ""
                        ) {
                            getCharges(rideDataPojo, distanceValue)
                        } else {
                            // The tier choice is the same for both types. A distance at or above
                            // myApp.Km_10 takes the _10_M rate, one at or above Km_5 takes _5_M,
                            // and anything shorter takes _5_L. For example, an economy ride whose
                            // distance lies between Km_5 and Km_10 gets eco_5_M. A ride_type
                            // matching neither block leaves the price empty.
                            var ridePrice = ""
                            when (rideDataPojo.ride_type) {
                                "economy" -> {
                                    ridePrice = if (distanceValue >= myApp.Km_10) {
                                        myApp.eco_10_M
                                    } else if (distanceValue >= myApp.Km_5) {
                                        myApp.eco_5_M
                                    } else {
                                        myApp.eco_5_L
                                    }
                                }
                            }
                            when (rideDataPojo.ride_type) {
                                "priority" -> {
                                    ridePrice = if (distanceValue >= myApp.Km_10) {
                                        myApp.pri_10_M
                                    } else if (distanceValue >= myApp.Km_5) {
                                        myApp.pri_5_M
                                    } else {
                                        myApp.pri_5_L
                                    }
                                }
                            }
                            // The price is written to the ride and to the shared list, and the
                            // ride is then reselected so setUi shows it.
                            rideDataPojo.ridePrice = ridePrice
                            myApp.updateIntoArrayList(rideDataPojo)

                            val position = myApp.getRideDataPostion(rideDataPojo)
                            val holder = requireView().findViewById<RecyclerView>(R.id.rv_user_info)
                                .findViewHolderForLayoutPosition(position)
                            // A row that is off screen has no view holder to tap.
                            holder?.itemView?.findViewById<TextView>(R.id.txt_user_name)?.performClick() ?: selectRide(position)

                        }
                    }
                }
            }).execute()
    }


    /**
     * Fetches every rate table with the stored access token and caches the rates on myApp for
     * later rides. It then prices this ride with the given distance, using the same tiers as
     * calculateRideprice.
     */
    fun getCharges(rideDataPojo: RideDataPojo, value: Long) {
        AndroidNetworking.post(ApiClass.getCharge).addHeaders("Accept", "application/json")
            .addHeaders("Authorization", "Bearer "+    (activity as ActiveRideActivity).getStringFromSF(mySharedPreference.ACCESS_TOKEN))
            .setTag("getCharge").setPriority(Priority.LOW)
            .build().getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    // The data array is read by position: index 0 supplies the economy rates and
                    // index 1 the priority rates, each as three amount strings.
                    val jsonArray = response!!.getJSONArray("data")
                    val economy = jsonArray.getJSONObject(0)

                    myApp.eco_5_L = economy.getString("five_or_less_amount")
                    myApp.eco_5_M = economy.getString("over_five_amount")
                    myApp.eco_10_M = economy.getString("ten_to_above")

                    val priority = jsonArray.getJSONObject(1)
                    myApp.pri_5_L = priority.getString("five_or_less_amount")
                    myApp.pri_5_M = priority.getString("over_five_amount")
                    myApp.pri_10_M = priority.getString("ten_to_above")


                    // getString throws when its key is absent, while price_4 is read with
                    // optString, so it alone may be missing from the response.
                    val oshakti_price = response.getJSONObject("oshakti_price")
                    myApp.oshakti_min_price = oshakti_price.getString("min_price")
                    myApp.oshakti_max_price = oshakti_price.getString("max_price")
                    myApp.oshakti_price3 = oshakti_price.getString("price_3")
                    myApp.oshakti_price4 = oshakti_price.optString("price_4")

                    // The distance tiers and the empty-price case for unknown ride types match
                    // calculateRideprice.
                    var ridePrice = ""
                    when (rideDataPojo.ride_type) {
                        "economy" -> {
                            ridePrice = if (value >= myApp.Km_10) {
                                myApp.eco_10_M
                            } else if (value >= myApp.Km_5) {
                                myApp.eco_5_M
                            } else {
                                myApp.eco_5_L
                            }
                        }
                    }
                    when (rideDataPojo.ride_type) {
                        "priority" -> {
                            ridePrice = if (value >= myApp.Km_10) {
                                myApp.pri_10_M
                            } else if (value >= myApp.Km_5) {
                                myApp.pri_5_M
                            } else {
                                myApp.pri_5_L
                            }
                        }
                    }
                    rideDataPojo.ridePrice = ridePrice
                    myApp.updateIntoArrayList(rideDataPojo)

                    // Same reselection as in calculateRideprice, so the panel picks up the new
                    // price.
                    val position = myApp.getRideDataPostion(rideDataPojo)
                    val holder = requireView().findViewById<RecyclerView>(R.id.rv_user_info)
                        .findViewHolderForLayoutPosition(position)
                    holder?.itemView?.findViewById<TextView>(R.id.txt_user_name)?.performClick() ?: selectRide(position)
                }

                // A server error whose body contains "Unauthenticated" shows the log-out alert;
                // other errors change nothing here.
                override fun onError(anError: ANError?) {
                    if (anError!!.errorDetail == "responseFromServerError") {
                        val errorBody = anError.errorBody
                        if (errorBody.contains("Unauthenticated")) {
                            MyAlert(activity).logOut(
                                "Unauthenticated",
                                "This account use on another device, To use on this device please try to login again."
                            )
                        }
                    } else if (anError.errorDetail == "connectionError") {

                    }
                }
            })

    }


}
