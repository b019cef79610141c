/*
 * Forgot-password screen: a tap on send trims the typed email, rejects an empty one with a
 * snackbar, and otherwise posts it as the form field email while a progress dialog shows. The JSON
 * answer's message appears as a success snackbar; on failure the dialog is dismissed as well and
 * the snackbar text is chosen by the kind of error.
 */
package com.briteno.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.briteno.R
import com.briteno.superclass.BaseActivity
import com.briteno.utils.MyProgressBar
import com.briteno.webservices.ApiClass
import org.json.JSONObject

/**
 * Sends the registered email to the server, which mails a reset link, and shows its answer.
 */
class ForgotPassword : BaseActivity(false), View.OnClickListener {

    /**
     * Created in onCreate; each of the request's two callbacks dismisses it.
     */
    lateinit var progressBar: MyProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        progressBar = MyProgressBar(this)
        findViewById<View>(R.id.fp_send).setOnClickListener(this)
        findViewById<View>(R.id.fp_back).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.fp_back -> finish()
            R.id.fp_send -> {
                // Because of the trim, an entry of only spaces counts as empty.
                val email = findViewById<EditText>(R.id.fp_email).text.toString().trim()
                if (email.isEmpty()) {
                    showErrorSnackBar(root(), "Please enter email")
                } else {
                    sendRequest(email)
                }
            }
        }
    }

    private fun root(): View = findViewById(R.id.fp_root)

    private fun sendRequest(email: String) {
        progressBar.show("Loading....")
        AndroidNetworking.post(ApiClass.forgotpassword)
            .addHeaders("Accept", "application/json")
            .addBodyParameter("email", email)
            .setTag("forgotpassword")
            .setPriority(Priority.LOW)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    progressBar.dismiss()
                    // A response without a message field shows an empty success snackbar.
                    showSnackbarSuccess(root(), response?.optString("message").orEmpty())
                }

                override fun onError(anError: ANError?) {
                    progressBar.dismiss()
                    // errorDetail separates a server answer with an error status from a failed
                    // connection; anything else, a null error included, gets the generic text.
                    when (anError?.errorDetail) {
                        "responseFromServerError" -> {
                            val body = anError.errorBody ?: ""
                            // A JSON body supplies its message field, falling back to the whole
                            // body when that field is absent; a body that is not JSON is shown as
                            // it is, and an empty result gets the generic text.
                            val message = try {
                                JSONObject(body).optString("message", body)
                            } catch (e: Exception) {
                                body
                            }
                            showErrorSnackBar(root(), message.ifEmpty { "Something went wrong please try again." })
                        }
                        "connectionError" -> showErrorSnackBar(root(), "Internet Not working. Please check Internet Connection")
                        else -> showErrorSnackBar(root(), "Something went wrong please try again.")
                    }
                }
            })
    }
}
