/*
 * Shows the driver's earnings history. onCreate calls getHistory("0"), which posts datefor along
 * with a bearer token and reads the reply's "data" array. With datefor "0", the first entry fills
 * the summary views through setTodayValue. Each other entry is inflated into its own card with a
 * tap-to-expand section and appended to show_driver_total_ride. Errors follow the same
 * classification as on the login screen, but snackbars go to ll_root.
 */
package com.briteno.ui.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.briteno.R
import com.briteno.superclass.BaseActivity
import com.briteno.utils.MyAlert
import com.briteno.utils.MyProgressBar
import com.briteno.webservices.ApiClass

import org.json.JSONException
import org.json.JSONObject

class PaymentActivity : BaseActivity(true), View.OnClickListener {
    /**
     * Created in init(), shown by getHistory and dismissed by both of its callbacks.
     */
    lateinit var  myhistory:MyProgressBar
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        init()
        setListener()
        // "0" is the only value passed here, and it makes the first array entry go to the summary
        // views instead of a card.
        getHistory("0")

    }

    private fun init() {
        myhistory=MyProgressBar(this)
    }

    private fun setListener() {
        findViewById<ImageView>(R.id.payment_back_bt).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when(view){
            findViewById<ImageView>(R.id.payment_back_bt)->{
                finish()
            }
        }
    }

    /**
     * Sends datefor unchanged as a body parameter. The Authorization header is built from the
     * stored ACCESS_TOKEN each time this is called.
     */
    fun getHistory(datefor:String){
        myhistory.show("Loading....")
        AndroidNetworking.post(ApiClass.summeryofdriver)
                .setTag("getNearByDriver")
                .setPriority(Priority.HIGH)
                .addHeaders("Accept", "application/json")
                .addHeaders("Authorization", "Bearer ${getStringFromSF(mySharedPreference.ACCESS_TOKEN)}")
                .addBodyParameter("datefor",datefor)

                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        myhistory.dismiss()
                        // Success means the substring "Success" appears anywhere in the reply's
                        // JSON text, not in any particular field. A null response turns into the
                        // text "null", which takes the else branch and shows an alert.
                        if (response.toString().contains("Success")) {
                            try {
                                val jsonArray = response!!.getJSONArray("data")
                                for (i in 0 until jsonArray.length()) {
                                    val jsonObject = jsonArray.getJSONObject(i)
                                    // A JSON null comes back from getString as the text "null", so
                                    // each field falls back to its own default. Rides and date use
                                    // "0" and escorting uses "00:00". Earnings get the "N$" prefix
                                    // in either case: total_earning null gives "N$0", and 120
                                    // gives "N$120".
                                    val ondate = if (jsonObject.getString("on_date") == "null") "0" else jsonObject.getString("on_date")
                                    val total_ride = if (jsonObject.getString("total_ride") == "null") "0" else jsonObject.getString("total_ride")
                                    val escoting = if (jsonObject.getString("escorting_time") == "null") "00:00" else jsonObject.getString("escorting_time")
                                    val totalEarning = "N$" + if (jsonObject.getString("total_earning") == "null") "0" else jsonObject.getString("total_earning")
                                    // Only entry 0 of a datefor "0" request fills the summary. The
                                    // total earning is passed as both the total and the by-cash
                                    // amount, and online is fixed at "N$0".
                                    if(datefor=="0" && i==0){
                                        setTodayValue(total_ride,escoting,totalEarning,totalEarning,"N$0")
                                    }else{
                                        // Each card has its own flag, captured by its click
                                        // listener. False means the next tap makes the details
                                        // visible.
                                        var toggle = false
                                        val card = LayoutInflater.from(this@PaymentActivity).inflate(R.layout.driver_account_info, null)
                                        val show_full_info_click = card.findViewById<LinearLayout>(R.id.show_full_info_click)
                                        val show_full_info = card.findViewById<LinearLayout>(R.id.show_full_info)
                                        val txt_date = card.findViewById<TextView>(R.id.txt_date)
                                        val txt_total_ride = card.findViewById<TextView>(R.id.txt_total_ride)
                                        val txt_escorting = card.findViewById<TextView>(R.id.txt_escorting)
                                        val txt_total_earn = card.findViewById<TextView>(R.id.txt_total_earn)
                                        val txt_by_case = card.findViewById<TextView>(R.id.txt_by_case)
                                        val txt_ny_online = card.findViewById<TextView>(R.id.txt_ny_online)
                                        txt_date.text = ondate
                                        txt_total_ride.text = total_ride
                                        txt_escorting.text = escoting
                                        txt_total_earn.text = totalEarning
                                        txt_by_case.text = totalEarning
                                        txt_ny_online.text = "N$" + "0"
                                        // Tapping the header row shows or hides the details
                                        show_full_info_click.setOnClickListener(object:View.OnClickListener{
                                            override fun onClick(v: View?) {
                                                when(toggle){
                                                    false->{
                                                        toggle =true
                                                        show_full_info.visibility=View.VISIBLE
                                                    }
                                                    else->{
                                                        show_full_info.visibility=View.GONE
                                                        toggle=false
                                                    }
                                                }
                                            }
                                        })
                                        // The first rows start expanded
                                        if(i<3){
                                            // performClick runs the listener above, so these cards
                                            // start with toggle true and the details visible. With
                                            // datefor "0", index 0 went to the summary, so only
                                            // indexes 1 and 2 reach this point.
                                            show_full_info_click.performClick()
                                        }

                                        // Cards are appended in array order and existing children
                                        // are never removed, so each further getHistory call adds
                                        // its cards below the earlier ones.
                                        findViewById<LinearLayout>(R.id.show_driver_total_ride)

                                                .addView(card)
                                    }
                                }
                            } catch (e: JSONException) {
                                // A JSONException stops the loop. Cards added before the bad entry
                                // stay on screen, and the alert shows the exception message.
                                e.printStackTrace()
                                MyAlert(this@PaymentActivity).show("Error", e.message)
                            }
                        } else {
                            MyAlert(this@PaymentActivity).show("Alert", "Something went wrong please try again!")
                        }
                    }

                    // Dismisses the loader, then maps errorDetail the same way the login screen
                    // does: an "Unauthenticated" server body triggers logout, and other cases show
                    // snackbars on ll_root.
                    override fun onError(anError: ANError?) {
                        myhistory.dismiss()
                        if (anError!!.errorDetail == "responseFromServerError") {
                            val errorMessage = anError.errorBody
                            if (errorMessage.contains("Unauthenticated")) {
                                MyAlert(this@PaymentActivity).logOut("Unauthenticated", "This account use on another device, To use on this device please try to login again.")
                            } else {
                                showErrorSnackBar(findViewById(R.id.ll_root), anError.message.toString())
                            }
                        } else if (anError.errorDetail == "connectionError") {
                            showErrorSnackBar(findViewById(R.id.ll_root), "Internet Not working. Please check Internet Connection")
                        } else {
                            showErrorSnackBar(findViewById(R.id.ll_root), "Something went wrong please try again.")
                        }

                    }

                })
    }
    /**
     * Writes straight into the activity's summary views, which are separate from the per-card
     * views inflated in getHistory.
     */
    fun setTodayValue(total_ride:String, escoting:String, totalEarning:String, byCase:String,  online:String){
        findViewById<TextView>(R.id.txt_total_ride).text =total_ride
        findViewById<TextView>(R.id.txt_total_escorting_customer).text =escoting
        findViewById<TextView>(R.id.txt_total_earning).text =totalEarning
        findViewById<TextView>(R.id.txt_by_case).text =byCase
        findViewById<TextView>(R.id.txt_by_online).text =online
    }

    override fun onDestroy() {
        super.onDestroy()
        // Requests a garbage collection after the base class has finished tearing down.
        Runtime.getRuntime().gc();
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Runtime.getRuntime().gc();
        // Recreating the activity runs onCreate again, which reloads the history with "0" and
        // rebuilds the cards.
        this.recreate()
    }

}
