/*
 * Picks the first screen from whether the stored access token is non-empty: ChangePinActivity with
 * PIN_REQUEST_FOR set to check_pin, or else LoginActivity.
 */
package com.briteno.ui.activity

import android.content.Intent
import android.os.Bundle
import com.briteno.R
import com.briteno.superclass.BaseActivity
import com.briteno.utils.Constent

/**
 * Launcher: a stored access token leads to the PIN check, otherwise to the login.
 */
class SplashActivity : BaseActivity(false) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        if (getStringFromSF(mySharedPreference.ACCESS_TOKEN) != "") {
            startActivity(Intent(this, ChangePinActivity::class.java).putExtra(Constent.PIN_REQUEST_FOR, "check_pin"))
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
        }
        // Finishing right after starting the next screen keeps the splash out of the back stack,
        // so back cannot return to it.
        finish()
    }
}
