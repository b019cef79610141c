/*
 * Lets the signed-in user change their name, email, two phone numbers and profile picture, then
 * sends them to the server. onCreate calls init, setListener and setui in that order. init parses
 * the cached USER_DATA string into userProfileJson and setui reads it, so init has to come first.
 * Tapping the picture opens the Pix picker with request code 1007, and onActivityResult stores the
 * chosen path in profilePath and shows a preview. Done sends everything in one multipart request.
 * On success the returned "user" object replaces the cached user data and the screen closes half a
 * second later.
 */
package com.briteno.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.view.View
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.fxn.pix.Pix
import com.fxn.utility.ImageQuality
import com.briteno.R
import com.briteno.superclass.BaseActivity
import com.briteno.utils.JsonParsingMethod
import com.briteno.utils.MyAlert
import com.briteno.utils.MyProgressBar
import com.briteno.webservices.ApiClass
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_edit_profile.*
import org.json.JSONObject
import java.io.File

class EditProfileActivity : BaseActivity(true), View.OnClickListener {
    /**
     * Local path of a picked image, or empty when none was picked; updateProfile then sends an
     * empty profile_image text part instead of a file.
     */
    var profilePath = ""
    /**
     * Cached copy the screen is filled from; only a successful updateProfile replaces the stored
     * string it comes from.
     */
    lateinit var userProfileJson: JSONObject
    lateinit var updateInfoProgressbar: MyProgressBar

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        // Both country pickers start on the same default calling code; setui switches either one
        // when its stored number carries a code.
        ep_p_ccp.setCountryForPhoneCode(264)
        ep_ccp.setCountryForPhoneCode(264)
        init()
        setListener()
        setui()
        // A picture picked before the screen was made again is kept, and shown over the stored one.
        profilePath = savedInstanceState?.getString("profilePath") ?: ""
        if (profilePath != "") Picasso.get().load(File(profilePath)).into(edit_profile_user_img)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps the picked path across recreation, including the recreate() in onLowMemory, so
        // onCreate can show it again.
        outState.putString("profilePath", profilePath)
    }

    private fun init() {
        updateInfoProgressbar = MyProgressBar(this@EditProfileActivity)
        val savedUserData = getStringFromSF(mySharedPreference.USER_DATA)
        userProfileJson = JSONObject(savedUserData)
    }

    private fun setListener() {
        edit_profile_close_bt.setOnClickListener(this)
        edit_profile_done.setOnClickListener(this)
        edit_profile_user_img.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when {
            v === edit_profile_close_bt -> {
                finish()
            }
            v === edit_profile_done -> {
                updateProfile()
            }
            v === edit_profile_user_img -> {
                // Request code 1007 must match the check in onActivityResult; count 1 allows a
                // single image, which is why only the first result is read there.
                val options = com.fxn.pix.Options.init().setRequestCode(1007)
                        .setCount(1)
                        .setFrontfacing(true)
                        .setImageQuality(ImageQuality.HIGH)
                        .setScreenOrientation(1)
                        .setPath("/Joyride/profile/")
                Pix.start(this@EditProfileActivity, options)
            }
        }
    }

    fun setui() {
        // The stored file name is appended to the image base URL; the placeholder is shown while
        // loading and if the load fails.
        val imgPath: String = ApiClass.PROFILE_IMAGE_BASE_URL.plus(JsonParsingMethod.getStringFromJSONObject(userProfileJson, "profile_pic"))
        Picasso.get()
                .load(imgPath)
                .error(R.drawable.user_placeholder)
                .placeholder(R.drawable.user_placeholder)
                .into(edit_profile_user_img)

        // When the stored name reads as the text "null", the username fills the field instead.
        edit_profile_fullname.setText(if (JsonParsingMethod.getStringFromJSONObject(userProfileJson, "name").equals("null", ignoreCase = true)) JsonParsingMethod.getStringFromJSONObject(userProfileJson, "username") else JsonParsingMethod.getStringFromJSONObject(userProfileJson, "name"))
        edit_profile_email.setText(JsonParsingMethod.getStringFromJSONObject(userProfileJson, "email"))

        if (!JsonParsingMethod.getStringFromJSONObject(userProfileJson, "primary_number").equals("null", ignoreCase = true)) {
            // stored as "<country code> <number>"
            val numbersList = JsonParsingMethod.getStringFromJSONObject(userProfileJson, "primary_number").split(" ")
            // For example "+12 345678" splits into "+12" and "345678": the plus is dropped, 12
            // selects the picker's country and 345678 fills the field; a value with no space
            // leaves the field empty.
            if (numbersList.size >= 2) {
                edit_profile_primary_no.setText(numbersList[1])
                ep_p_ccp.setCountryForPhoneCode(numbersList[0].replace("+", "").toInt())
            }
        }
        // The field first gets the whole stored text, or empty for "null"; the split below then
        // replaces it with only the number part when a space is present.
        edit_profile_secondary_no.setText(if (JsonParsingMethod.getStringFromJSONObject(userProfileJson, "secondary_number").equals("null", ignoreCase = true)) "" else JsonParsingMethod.getStringFromJSONObject(userProfileJson, "secondary_number"))
        // the secondary number is stored as "<country code> <number>" too (see updateProfile)
        val secondaryList = JsonParsingMethod.getStringFromJSONObject(userProfileJson, "secondary_number").split(" ")
        if (secondaryList.size >= 2) {
            edit_profile_secondary_no.setText(secondaryList[1])
            ep_ccp.setCountryForPhoneCode(secondaryList[0].replace("+", "").toInt())
        }


    }

    /**
     * Only an OK result for request 1007 with data is handled; a cancelled pick leaves profilePath
     * and the shown picture unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            resultCode == Activity.RESULT_OK -> when {
                requestCode == 1007 -> when {
                    data != null -> {
                        val returnValue = data.getStringArrayListExtra(com.fxn.pix.Pix.IMAGE_RESULTS)
                        if (returnValue.size > 0) {
                            profilePath = returnValue[0]
                            val imgFile = File(profilePath)
                            // The preview is drawn only when the file is on disk; profilePath is
                            // set either way.
                            if (imgFile.exists()) {
                                val bitmap: Bitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
                                edit_profile_user_img.setImageBitmap(bitmap)
                            }
                        }
                    }
                }
            }
        }
    }

    fun updateProfile() {
        // The secondary field is sent as secondary_number and the primary field as primary_number;
        // trimming drops spaces and control characters at both ends.
        var profileMobNo = edit_profile_secondary_no.text.toString().trim { it <= ' ' }
        var profileLandNo = edit_profile_primary_no.text.toString().trim { it <= ' ' }
        // The country code is added only to non-empty numbers, so a cleared field is sent as an
        // empty string; the "<+code> <number>" form is what setui splits on the next load.
        if (profileMobNo != "") {
            profileMobNo = ep_ccp.selectedCountryCodeWithPlus + " " + profileMobNo
        }
        if (profileLandNo != "") {
            profileLandNo = ep_p_ccp.selectedCountryCodeWithPlus + " " + profileLandNo
        }
        // Shown before the request starts; both onResponse and onError dismiss it first.
        updateInfoProgressbar.show("Loading....")
        val ap = AndroidNetworking.upload(ApiClass.updateProfile)
                .setTag("updateProfile")
                .addHeaders("Accept", "application/json")
                .addHeaders("Authorization", "Bearer " + getStringFromSF(mySharedPreference.ACCESS_TOKEN))
                .addMultipartParameter("name", edit_profile_fullname.text.toString())
                .addMultipartParameter("email", edit_profile_email.text.toString())
                .addMultipartParameter("primary_number", profileLandNo)
                .addMultipartParameter("secondary_number", profileMobNo)
                .setPriority(Priority.HIGH)

        // An empty path still sends a profile_image part, as plain text, so the field is always
        // present.
        if (profilePath.equals("", ignoreCase = true)) {
            ap.addMultipartParameter("profile_image", "")
        } else {
            ap.addMultipartFile("profile_image", File(profilePath))
        }
        ap.build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        updateInfoProgressbar.dismiss()
                        when {
                            // The response is matched on its JSON text: "new_image" or "Success"
                            // anywhere in it leads to the same handling; any other reply shows the
                            // server's "message".
                            response.toString().contains("new_image") -> {
                                val userInfo = response!!.getJSONObject("user")
                                // The returned "user" object becomes the new USER_DATA, which init
                                // reads the next time this screen opens.
                                SaveStringInSF(mySharedPreference.USER_DATA, userInfo.toString())
                                showSnackbarSuccess(ll_root, "User Profile Update Successfully.")
                                autoback()
                            }
                            response.toString().contains("Success") -> {
                                val userInfo = response!!.getJSONObject("user")
                                SaveStringInSF(mySharedPreference.USER_DATA, userInfo.toString())
                                showSnackbarSuccess(ll_root, "User Profile Update Successfully.")
                                autoback()
                            }
                            else -> showErrorSnackBar(ll_root, response!!.getString("message"))
                        }
                    }

                    override fun onError(error: ANError?) {
                        updateInfoProgressbar.dismiss()
                        // The library's errorDetail tells server replies apart from connection
                        // failures; a server body containing "Unauthenticated" (case-sensitive)
                        // goes to MyAlert's logOut, and other server errors show the error
                        // message.
                        if (error!!.errorDetail == "responseFromServerError") {
                            val er = error.errorBody
                            when {
                                er.contains("Unauthenticated", ignoreCase = false) -> MyAlert(this@EditProfileActivity).logOut("Unauthenticated", "This account use on another device, To use on this device please try to login again.")
                                else -> showErrorSnackBar(ll_root, error.message.toString())
                            }
                        } else if (error.errorDetail == "connectionError") {
                            showErrorSnackBar(ll_root, "Internet Not working. Please check Internet Connection")
                        } else {
                            showErrorSnackBar(ll_root, "Something went wrong please try again.")
                        }
                    }
                })
    }

    fun autoback() {
        // Posts to the looper of the calling thread, which is the main thread for these callbacks,
        // so the screen goes back 500 ms after the success snackbar appears.
        Handler().postDelayed({ onBackPressed() }, 500)
    }

    override fun onDestroy() {
        super.onDestroy()
        Runtime.getRuntime().gc()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Runtime.getRuntime().gc()
        // Recreating saves and restores instance state, so a picked profilePath survives through
        // onSaveInstanceState.
        recreate()
    }
}
