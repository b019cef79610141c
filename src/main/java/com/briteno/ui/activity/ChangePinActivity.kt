/*
 * Shows a four-digit passcode keypad that creates, checks or replaces a stored passcode, depending
 * on the PIN_REQUEST_FOR extra. Keypad clicks go through onClick to enterText and clearText, which
 * share currentPin and current_et to track which of the four fields comes next. savePin then
 * checks Play Services and that all fields are filled, and acts on the joined digits. In the
 * "check_pin" flow a matching passcode leads to the dashboard only after Ping reports a working
 * connection, and back closes the whole task. Separately, onResume asks for READ_PHONE_STATE
 * unless a settings dialog is pending.
 */
package com.briteno.ui.activity

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.briteno.R
import com.briteno.superclass.BaseActivity
import com.briteno.utils.Constent
import com.briteno.utils.MyProgressBar
import com.briteno.utils.PermissionListner
import com.briteno.utils.Ping
import com.briteno.utils.Utils
import kotlinx.android.synthetic.main.activity_change_pin.*

class ChangePinActivity : BaseActivity(true), View.OnClickListener, PermissionListner {
    // Holds the four passcode fields in entry order, indexed by currentPin.
    internal var pinArrayList = ArrayList<EditText>()
    // Field that the next digit or clear acts on; enterText and clearText keep it in step with
    // currentPin.
    lateinit var current_et: EditText
    // Index of the next field to fill, from 0 to 4; 4 means all four fields hold a digit and
    // further digits are ignored.
    internal var currentPin: Int = 0
    lateinit var utils: Utils
    lateinit var myProgressBar: MyProgressBar
    // Non-null while the permission settings dialog is pending, which stops onResume from asking
    // for the permission again.
    var settingAlertDialog: AlertDialog? = null
    // Play Services error dialog, built once and reused so repeated saves do not stack dialogs.
    internal var errorDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_pin)
        init()
        setListener()
    }

    //alll views initilise
    private fun init() {
        utils = Utils()
        pinArrayList.add(findViewById(R.id.CP_pin_1))
        pinArrayList.add(findViewById(R.id.CP_pin_2))
        pinArrayList.add(findViewById(R.id.CP_pin_3))
        pinArrayList.add(findViewById(R.id.CP_pin_4))
        // Entry starts at the first field because currentPin begins at 0.
        current_et = pinArrayList[currentPin]
        myProgressBar = MyProgressBar(this)

        //hide back button when the pin is being checked
        if (intent.getStringExtra(Constent.PIN_REQUEST_FOR) == "check_pin") {
            img_CP_back.visibility = View.GONE
        }
        // An empty stored value means no passcode exists yet, so the screen offers creation
        // instead of entry.
        if (getStringFromSF("PIN") == "") {
            CP_title.text = "Create Passcode"
        } else {
            CP_save.text = "Done"
        }
    }

    //listener for views and linear layout
    private fun setListener() {
        CP_num0.setOnClickListener(this)
        CP_num1.setOnClickListener(this)
        CP_num2.setOnClickListener(this)
        CP_num3.setOnClickListener(this)
        CP_num4.setOnClickListener(this)
        CP_num5.setOnClickListener(this)
        CP_num6.setOnClickListener(this)
        CP_num7.setOnClickListener(this)
        CP_num8.setOnClickListener(this)
        CP_num9.setOnClickListener(this)
        CP_num_c.setOnClickListener(this)
        CP_save.setOnClickListener(this)
        img_CP_back.setOnClickListener(this) // click to exit in pincode change screen
    }

    override fun onClick(view: View?) {
        // Keypad buttons write into current_et rather than the focused field, so only enterText
        // decides the order of entry.
        when (view!!.id) { // click to Enter pincode in all edittext view
            R.id.CP_num1 -> enterText(current_et, "1")
            R.id.CP_num2 -> enterText(current_et, "2")
            R.id.CP_num3 -> enterText(current_et, "3")
            R.id.CP_num4 -> enterText(current_et, "4")
            R.id.CP_num5 -> enterText(current_et, "5")
            R.id.CP_num6 -> enterText(current_et, "6")
            R.id.CP_num7 -> enterText(current_et, "7")
            R.id.CP_num8 -> enterText(current_et, "8")
            R.id.CP_num9 -> enterText(current_et, "9")
            R.id.CP_num0 -> enterText(current_et, "0")
            R.id.CP_num_c -> clearText(current_et)
            R.id.CP_save -> savePin()   //click done/save button and check all edittext are fill and save pin
            img_CP_back.id -> onBackPressed()
        }
    }

    // Does nothing when Play Services are unavailable; checkPlayServices shows its own dialog in
    // that case.
    private fun savePin() {
        if (this.checkPlayServices()) {
            // Each field is checked after trimming whitespace and control characters; the first
            // empty one stops the save with a red prompt.
            if (CP_pin_1!!.text.toString().trim { it <= ' ' } != "") {
                if (CP_pin_2!!.text.toString().trim { it <= ' ' } != "") {
                    if (CP_pin_3!!.text.toString().trim { it <= ' ' } != "") {
                        if (CP_pin_4!!.text.toString().trim { it <= ' ' } != "") {
                            // The two request types are tested separately, so an extra with
                            // neither value fills the fields but saves nothing.
                            if (intent.getStringExtra(Constent.PIN_REQUEST_FOR).equals("check_pin")) {
                                // With no stored passcode the check flow creates one from the four
                                // digits, so 1, 2, 3, 4 is stored as "1234", then opens the
                                // dashboard.
                                if (getStringFromSF("PIN") == "") {
                                    SaveStringInSF("PIN", CP_pin_1!!.text.toString().trim { it <= ' ' } + CP_pin_2!!.text.toString().trim { it <= ' ' } + CP_pin_3!!.text.toString().trim { it <= ' ' } + CP_pin_4!!.text.toString().trim { it <= ' ' })
                                    startActivity(Intent(this@ChangePinActivity, DashboardActivity::class.java).putExtra(Constent.CHECK_PIN, true))
                                    this@ChangePinActivity.finish()
                                } else if (getStringFromSF("PIN") != "") {
                                    // The joined digits must equal the stored string exactly
                                    // before the connection is checked.
                                    if ((CP_pin_1!!.text.toString().trim { it <= ' ' } + CP_pin_2!!.text.toString().trim { it <= ' ' } + CP_pin_3!!.text.toString().trim { it <= ' ' } + CP_pin_4!!.text.toString().trim { it <= ' ' }) == getStringFromSF("PIN")) {
                                        myProgressBar.show("")
                                        // The dashboard opens only if Ping reports a connection;
                                        // the progress bar is dismissed in both outcomes, and the
                                        // digits stay in the fields for another try.
                                        Ping(object : Ping.setOnInternetStateListener {
                                            override fun internetStatus(connected: Boolean) {
                                                if (connected) {
                                                    startActivity(Intent(this@ChangePinActivity, DashboardActivity::class.java).putExtra(Constent.CHECK_PIN, true))
                                                    this@ChangePinActivity.finish()
                                                } else {
                                                    showErrorSnackBar(ll_root, "Internet Not working. Please check Internet Connection")
                                                }
                                                myProgressBar.dismiss()
                                            }

                                        }).execute()
                                    } else {
                                        showErrorSnackBar(ll_root, "Pass code does not match")
                                    }
                                }
                            }
                            // The profile flow stores the entered digits as the new passcode,
                            // whatever was stored before, then leaves after a short delay.
                            if (intent.getStringExtra(Constent.PIN_REQUEST_FOR).equals("User_profile")) {
                                SaveStringInSF("PIN", CP_pin_1!!.text.toString().trim { it <= ' ' } + CP_pin_2!!.text.toString().trim { it <= ' ' } + CP_pin_3!!.text.toString().trim { it <= ' ' } + CP_pin_4!!.text.toString().trim { it <= ' ' })
                                showSnackbarSuccess(ll_root, "Pass code successfully changed")
                                autoback()
                            }
                        } else {
                            CP_ph_msg!!.setTextColor(resources.getColor(R.color.red_A700))
                            CP_ph_msg!!.text = "Please enter passcode"
                        }
                    } else {
                        CP_ph_msg!!.setTextColor(resources.getColor(R.color.red_A700))
                        CP_ph_msg!!.text = "Please enter passcode"
                    }
                } else {
                    CP_ph_msg!!.setTextColor(resources.getColor(R.color.red_A700))
                    CP_ph_msg!!.text = "Please enter passcode"
                }
            } else {
                CP_ph_msg!!.setTextColor(resources.getColor(R.color.red_A700))
                CP_ph_msg!!.text = "Please enter passcode"
            }
        }
    }

    // Waits 500 ms so the success snackbar can be seen before onBackPressed leaves the screen; in
    // the profile flow that is a normal back.
    fun autoback() {
        //go back after a short delay
        Handler().postDelayed(object : Runnable {
            override fun run() {
                onBackPressed()
            }
        }, 500L)
    }

    // Trace from empty fields: the first digit goes into field 1 and currentPin moves to 1, and so
    // on until the fourth digit lands in field 4 and currentPin becomes 4. After that the size
    // check fails and digits are ignored.
    fun enterText(editText: EditText, value: String) {

        if (pinArrayList.size > currentPin) {
            val str = editText.text.toString()
            // This branch handles a target field that already holds a digit by moving to the next
            // field before appending.
            if (str.length >= 1) {
                currentPin++
                current_et = pinArrayList[currentPin]
                current_et.append(value)
            } else if (currentPin <= 3) {
                editText.append(value)
            }

            // At index 3 the index still rises to 4, but current_et stays on field 4; clearText
            // relies on this to delete that digit first.
            if (currentPin < 3) {
                currentPin++
                current_et = pinArrayList[currentPin]
            } else {
                currentPin++
            }
        }
    }

    // Walks backwards through the fields one digit per press and never lets currentPin stay below
    // 0.
    fun clearText(editText: EditText) {
        // After all four digits currentPin is 4 and current_et is field 4: that digit is deleted
        // and the target moves to field 3, index 2.
        if (currentPin > 3) {
            currentPin = 3
            val str = editText.text.toString().trim { it <= ' ' }
            if (str.length > 0) {
                editText.text.delete(str.length - 1, str.length)
                currentPin--
                current_et = pinArrayList[currentPin]
            }
        } else if (currentPin >= 0) {
            // Example after two digits: currentPin is 2 and field 3 is empty, so field 2 is
            // cleared, currentPin drops to 1 and field 2 becomes the target.
            val str = editText.text.toString().trim { it <= ' ' }
            if (str.length > 0)
                editText.text.delete(str.length - 1, str.length)
            else if (currentPin > 0) pinArrayList[currentPin - 1].text.clear()
            currentPin--
            if (currentPin < 0) {
                currentPin = 0
                current_et = pinArrayList[currentPin]
                return
            }
            current_et = pinArrayList[currentPin]
        }
    }

    // In the check flow, back closes every activity in the task instead of returning to an earlier
    // screen. In the profile flow it is a normal back, and any other value leaves back doing
    // nothing.
    override fun onBackPressed() {
        if (intent.getStringExtra(Constent.PIN_REQUEST_FOR) == "check_pin") {
            finishAffinity()
        }
        if (intent.getStringExtra(Constent.PIN_REQUEST_FOR) == "User_profile") {
            super.onBackPressed()
        }
    }

    /*
    * check READ_PHONE_STATE permission
    * */
    private fun checkPhoneStatePermission() {
        // The request goes through utils, which reports back through OnPermissionGranted or
        // OnPermsionDenied on this activity.
        val list = ArrayList<String>()
        list.add(Manifest.permission.READ_PHONE_STATE)
        utils.CheckMultiplePermisions(this, list, this)
    }

    /*
    *CallBack After Permition Granted by user
    * */
    override fun OnPermissionGranted() {
        getImeiNo()
    }

    /*
    *CallBack After Permition Deny By User
    * */
    override fun OnPermsionDenied() {
        // Request code 1001 ties the settings screen's result back to onActivityResult; clicking
        // the dialog clears settingAlertDialog so the next onResume asks again.
        settingAlertDialog = utils.showSettingsDialog(this, 1001, object : Utils.AlertDialogOnClick {
            override fun onAlertDialog() {
                settingAlertDialog = null
            }
        })
    }

    /*
    * Checks the READ_PHONE_STATE permission
    * */
    fun getImeiNo() {
        // Before API 23, permissions are granted at install, so only newer versions check at
        // runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK return with code 1001 triggers a fresh permission check from here.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            checkPhoneStatePermission()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs each time the screen resumes, unless the settings dialog is still pending.
        if (settingAlertDialog == null) {
            checkPhoneStatePermission()
        }
    }

    private fun checkPlayServices(): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(this)
        // Any result other than SUCCESS returns false. A resolvable error also shows the
        // non-cancelable dialog, while an unresolvable one returns without showing anything.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                if (errorDialog == null) {
                    // Request code 2404 identifies this dialog's resolution flow to the activity.
                    errorDialog = googleAPI.getErrorDialog(this, result,
                            2404)
                    errorDialog!!.setCancelable(false)
                }

                if (!errorDialog!!.isShowing)
                    errorDialog!!.show()
            }

            // Always false here, since this branch is reached only when result is not SUCCESS.
            return result == ConnectionResult.SUCCESS
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        Runtime.getRuntime().gc()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Runtime.getRuntime().gc()
        // recreate builds a fresh instance, so currentPin and current_et restart from init.
        recreate()
    }
}
