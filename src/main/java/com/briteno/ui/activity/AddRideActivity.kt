/*
 * Collects a passenger's name, phone, email and terms acceptance, then asks the server whether
 * that phone belongs to a customer before moving to AddRideDestinationActivity. A click on the
 * next button runs createRide, which validates the form and then calls checkCustomer.
 * checkCustomer posts the phone number, and its callbacks choose what to forward: the typed fields
 * for an unregistered number, or the server's record for a known one. A known customer is
 * forwarded only if no entry in the application's ride data list has the same user id. The
 * progress bar is shared across the request and its callbacks, and the request is cancelled by its
 * tag when the screen is destroyed.
 */
package com.briteno.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.briteno.R
import com.briteno.superclass.BaseActivity
import com.briteno.superclass.MyApplication
import com.briteno.utils.MyAlert
import com.briteno.utils.MyProgressBar
import com.briteno.webservices.ApiClass
import kotlinx.android.synthetic.main.activity_add_ride.*
import org.json.JSONObject

class AddRideActivity : BaseActivity(true), View.OnClickListener {

    /**
     * Created in init, shown before the request and dismissed first thing in both callbacks;
     * onDestroy sets it to null.
     */
    var rideRequetProgressBar: MyProgressBar? = null
    /**
     * Holds the application cast to MyApplication; its ride data list is scanned for duplicate
     * customers in onResponse.
     */
    var myApp: MyApplication? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_ride)
        // Sets the country picker's default before listeners exist; its selected code is prefixed
        // to the phone both when validating and when forwarding an unregistered number.
        lg_ccp.setCountryForPhoneCode(264)
        // Runs before setListener so that the progress bar and myApp exist before any click can
        // reach checkCustomer.
        init()
        setListener()
    }

    fun init() {
        rideRequetProgressBar= MyProgressBar(this)
        myApp=application as MyApplication
    }

    fun setListener(){
        ad_ride_back.setOnClickListener(this)
        ar_next.setOnClickListener(this)
        // Opens the terms page whenever the box gets checked
        en_checkbox_term_a_condition.setOnCheckedChangeListener { buttonView, isChecked ->
            if  (isChecked){
                val intent: Intent = Intent(this, WebviewActivity::class.java)
                startActivity(intent)
            }
        }
    }

    override fun onClick(v: View?) {
        if (v==ad_ride_back){
            onBackPressed()
        } else if (v==ar_next){
            createRide()
        }
    }

    private fun createRide() {

        // The checks run in a fixed order and only the first failure is shown: phone, then name,
        // then terms. A trimmed phone of 8 characters fails here, whatever the name holds.
        if (ar_phone.text.toString().trim().length>=9) {
            if (ar_pname.text.toString().trim().length<3) {
                showErrorSnackBar(ll_root,"Please Enter valid user name")
                return
            }

            if (!en_checkbox_term_a_condition.isChecked) {
                showErrorSnackBar(ll_root,"Please read and accept the Terms and Conditions to continue.")
                return
            }

            // Joins the selected code and the trimmed phone with a single space, giving the form
            // "+<code> <phone>".
            checkCustomer(lg_ccp.getSelectedCountryCodeWithPlus() + " " + ar_phone.text.toString().trim())


        } else{
            showErrorSnackBar(ll_root,"Please Enter valid Phone Number")
            return
        }
    }

    fun checkCustomer(phoneNo: String) {

        rideRequetProgressBar!!.show("")

        // The Authorization header reads the access token from shared preferences, and the tag set
        // here is the one cancelled in onDestroy.
        AndroidNetworking.post(ApiClass.checkCustomer)
            .setTag("getridehistory")
            .setPriority(Priority.HIGH)
            .addHeaders("Accept", "application/json")
            .addHeaders("Authorization", "Bearer "+getStringFromSF(mySharedPreference.ACCESS_TOKEN))
            .addBodyParameter("primary_number",phoneNo)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {

                   rideRequetProgressBar!!.dismiss()

                    // Branches on phrases anywhere in the whole JSON text, not on a field. If the
                    // response contains neither phrase, only the progress bar is dismissed.
                    if (response.toString().contains("this number is not registered")){
                        // Rebuilt from the current fields rather than reusing the checked value;
                        // trim at 101 removes only outer whitespace.
                        var number=lg_ccp.getSelectedCountryCodeWithPlus()+" "+ar_phone.text.toString()

                        val intent = Intent(this@AddRideActivity, AddRideDestinationActivity::class.java)
                        intent.putExtra("name", ar_pname.text.toString().trim())
                        intent.putExtra("primary_number", number.trim())
                        intent.putExtra("email", ar_email.text.toString().trim())
                        // A new customer is forwarded with "0" as the last paid ride.
                        intent.putExtra("last_paid_ride", "0")
                        startActivity(intent)

                        // Finishing removes this form from the back stack, so going back from the
                        // destination screen skips it.
                        finish()


                    } else if (response.toString().contains("successfully loggedin")) {

                        val resData= response!!.getJSONObject("data")
                        var id=resData.getString("id")
                        var name=resData.getString("name")
                        var surname=resData.getString("surname")
                        // getString returns the text "null" for a JSON null. So a null name falls
                        // back to the typed name, and name "X" with surname "null" gives "X " with
                        // a trailing space.
                        var fullname=if (name=="null") ar_pname.text.toString() else name+" "+if (surname=="null") "" else surname
                        var primary_number=resData.getString("primary_number")
                        var email=resData.getString("email")
                       val last_paid_ride=resData.getString("last_paid_ride")


                        val intent = Intent(this@AddRideActivity, AddRideDestinationActivity::class.java)
                        intent.putExtra("name", fullname)
                        intent.putExtra("primary_number", primary_number)
                        intent.putExtra("email", email)
                        intent.putExtra("last_paid_ride", last_paid_ride)

                        // A linear scan comparing each entry's user_id with the server id as
                        // strings; it stops at the first match.
                        var isAlreadyWithYou:Boolean=false
                        for (data in myApp!!.getRideDataList()) {
                            if (data.user_id==id){
                                isAlreadyWithYou=true
                                break
                            }
                        }

                        // On a match the screen stays open and the prepared intent is discarded.
                        if (isAlreadyWithYou) {
                            showErrorSnackBar(ll_root,"This Customer Already with You")

                        } else {
                            startActivity(intent)

                            finish()
                        }

                    }
                }

                override fun onError(anError: ANError?) {
                    rideRequetProgressBar!!.dismiss()


                    // Server errors are checked for "Unauthenticated" in the body and then force a
                    // logout alert. Connection errors get an internet message, and any other
                    // detail gets a generic one.
                    if (anError!!.getErrorDetail()
                            .equals("responseFromServerError")
                    ) {
                        val err: String = anError!!.getErrorBody()
                        if (err.contains("Unauthenticated")) {
                            MyAlert(this@AddRideActivity).logOut(
                                "Unauthenticated",
                                "This account use on another device, To use on this device please try to login again."
                            )
                        } else {
                            showErrorSnackBar(
                                ll_root,
                                anError!!.message.toString()
                            )
                        }
                    } else if (anError!!.errorDetail == "connectionError") {
                        showErrorSnackBar(
                            ll_root,
                            "Internet Not working. Please check Internet Connection"
                        )
                    } else {
                        showErrorSnackBar(ll_root, "Something went wrong please try again.")
                    }
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Its answer would otherwise reach a closed screen.
        AndroidNetworking.cancel("getridehistory")
        myApp = null
        rideRequetProgressBar = null

        // Requests a collection after the references above are released; the runtime may ignore
        // it.
        Runtime.getRuntime().gc();
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Runtime.getRuntime().gc();
        // recreate destroys and rebuilds the activity, so onDestroy cancels any pending request
        // and onCreate runs init again.
        recreate()
    }

}
