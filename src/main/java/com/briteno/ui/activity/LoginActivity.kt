/*
 * Signs the user in from two text fields and reports the outcome. A tap on the login view runs
 * validation(), and only if it passes does loginRequest() post the username and password. On
 * success the token, user JSON and user id are stored through the base class helpers, then
 * ChangePinActivity opens with "check_pin" and this screen finishes. Failures become a snackbar on
 * cc_root or, for an "Unauthenticated" server body, a logout alert. loginProgressBar is set in
 * onCreate and must exist before any request starts.
 */
package com.briteno.ui.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.briteno.R
import com.briteno.superclass.BaseActivity
import com.briteno.utils.Constent
import com.briteno.utils.MyAlert
import com.briteno.utils.MyProgressBar
import com.briteno.webservices.ApiClass

import org.json.JSONObject

class LoginActivity : BaseActivity(true), View.OnClickListener {
    /**
     * Created in init() during onCreate; loginRequest() shows it and both network callbacks
     * dismiss it, so any new exit path from a callback must also dismiss it or the dialog stays
     * up.
     */
    lateinit var loginProgressBar: MyProgressBar
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        init()
        setListener()
    }

    private fun init() {
        loginProgressBar = MyProgressBar(this)
    }

    private fun setListener() {
        findViewById<TextView>(R.id.login_user_forgot_pswd).setOnClickListener(this)
        findViewById<TextView>(R.id.login_user_login).setOnClickListener(this)
    }

    /**
     * Matches by comparing the clicked view with fresh findViewById lookups of the two registered
     * views; any other view falls through the when and does nothing.
     */
    override fun onClick(v: View?) {
        when (v) {
            findViewById<TextView>(R.id.login_user_forgot_pswd) -> {
                startActivity(Intent(this, ForgotPassword::class.java))
            }
            findViewById<TextView>(R.id.login_user_login) -> {
                if (validation()) {
                    loginRequest()
                }
            }
        }
    }

    /**
     * Returns true only when both fields are non-empty; each failing case shows one snackbar and
     * returns false. The combined check comes first so that two empty fields give one message.
     * Example: name "a", password "" skips the first two branches and shows "Please enter
     * Password". TextUtils.isEmpty checks only length, so a field holding a single space counts as
     * filled.
     */
    fun validation(): Boolean {
        var value: Boolean = false
        if (TextUtils.isEmpty(findViewById<EditText>(R.id.login_user_name).text) && TextUtils.isEmpty(findViewById<EditText>(R.id.login_user_pswd).text)) {
            showErrorSnackBar(findViewById(R.id.cc_root), "Please enter Username And Password")
        } else if (TextUtils.isEmpty(findViewById<EditText>(R.id.login_user_name).text)) {
            showErrorSnackBar(findViewById(R.id.cc_root), "Please enter Username")
        } else if (TextUtils.isEmpty(findViewById<EditText>(R.id.login_user_pswd).text)) {
            showErrorSnackBar(findViewById(R.id.cc_root), "Please enter Password")

        } else {
            value = true
        }
        return value

    }

    /**
     * Field text is read when the request is built, not when validation() ran. The server reply is
     * handled asynchronously in the listener below.
     */
    fun loginRequest() {
        loginProgressBar.show("Loading....")
        AndroidNetworking.post(ApiClass.login)
                .addBodyParameter("username", findViewById<EditText>(R.id.login_user_name).text.toString())
                .addBodyParameter("password", findViewById<EditText>(R.id.login_user_pswd).text.toString())
                .setTag("login")
                .setPriority(Priority.LOW)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        loginProgressBar.dismiss()
                        // A reply can report failure through an "errors" object even though it
                        // reaches onResponse; its "error" string is shown as given. A null
                        // response throws at the !! operator.
                        if (response!!.has("errors")) {
                            val message = response.getJSONObject("errors").getString("error")
                            showErrorSnackBar(findViewById(R.id.cc_root), message)
                        } else {
                            // The "user" value is stored as its JSON text, and "id" is read from
                            // that same object. These three reads happen before the try block.
                            val userData: String = response.getString("user")
                            val token: String = response.getString("access_token")
                            val driverId: String = response.getJSONObject("user").getString("id")
                            try {
                                // The values are saved before ChangePinActivity starts so that the
                                // next screen finds them. finish() then removes the login screen
                                // from the back stack.
                                SaveStringInSF(mySharedPreference.ACCESS_TOKEN, token)
                                SaveStringInSF(mySharedPreference.USER_DATA, userData)
                                SaveStringInSF(mySharedPreference.USER_ID, driverId)
                                startActivity(Intent(this@LoginActivity, ChangePinActivity::class.java).putExtra(Constent.PIN_REQUEST_FOR, "check_pin"))
                                finish()
                            } catch (e: Exception) {
                                // Retry once before forcing a logout
                                try {
                                    SaveStringInSF(mySharedPreference.ACCESS_TOKEN, token)
                                    SaveStringInSF(mySharedPreference.USER_DATA, userData)
                                    SaveStringInSF(mySharedPreference.USER_ID, driverId)
                                    startActivity(Intent(this@LoginActivity, ChangePinActivity::class.java).putExtra(Constent.PIN_REQUEST_FOR, "check_pin"))
                                    finish()
                                    // Logged only after the second attempt succeeds, and it
                                    // records the exception from the first attempt.
                                    Log.e("exception", "" + e)
                                } catch (e: Exception) {
                                    Log.e("exception", "" + e)
                                    // Reached only when both attempts have thrown.
                                    MyAlert(this@LoginActivity).logOut("Unauthenticated", "This account use on another device, To use on this device please try to login again.")
                                }
                            }
                        }
                    }

                    // Picks a message from errorDetail. A server error whose body contains
                    // "Unauthenticated" opens the logout alert. Other server errors show the
                    // error's message. "connectionError" shows a connectivity hint, and anything
                    // else shows a generic retry text.
                    override fun onError(anError: ANError?) {
                        loginProgressBar.dismiss()
                        if (anError!!.errorDetail == "responseFromServerError") {
                            val errorMessage = anError.errorBody
                            if (errorMessage.contains("Unauthenticated")) {
                                MyAlert(this@LoginActivity).logOut("Unauthenticated", "This account use on another device, To use on this device please try to login again.")
                            } else {
                                showErrorSnackBar(findViewById(R.id.cc_root), anError.message.toString())
                            }
                        } else if (anError.errorDetail == "connectionError") {
                            showErrorSnackBar(findViewById(R.id.cc_root), "Internet Not working. Please check Internet Connection")
                        } else {
                            showErrorSnackBar(findViewById(R.id.cc_root), "Something went wrong please try again.")
                        }


                    }

                })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Requests a garbage collection after the base class has torn the screen down.
        Runtime.getRuntime().gc();
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Runtime.getRuntime().gc();
        // recreate() runs onCreate again, which builds a new progress bar and re-registers the
        // click listeners.
        this.recreate()
    }

}
