/*
 * Help screen with three actions: back closes it, the terms row opens WebviewActivity, and the
 * contact row starts an email. sendEmail builds an ACTION_SEND intent and looks up the activities
 * that accept it. It then sends the intent straight to one from the package com.google.android.gm,
 * with a single recipient and an empty subject and body.
 */
package com.briteno.ui.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.view.View
import com.briteno.R
import com.briteno.superclass.BaseActivity
import kotlinx.android.synthetic.main.activity_help.*

class HelpActivity : BaseActivity(false), View.OnClickListener {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        init()
        setListener()
    }

    private fun init() {

    }

    private fun setListener() {
        img_back.setOnClickListener(this)
        ll_tac.setOnClickListener(this)
        ll_contactus.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when {
            v === img_back -> {
                finish()
            }
            v === ll_tac -> {
                startActivity(Intent(this@HelpActivity, WebviewActivity::class.java))
            }
            v === ll_contactus -> {
                sendEmail()
            }
        }
    }

    protected fun sendEmail() {
        // Spaces are removed from the recipient before it goes into EXTRA_EMAIL as a one-element
        // array.
        val TO = "contact@mail.example".replace(" ", "")
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.type = "text/html"

        val pm: PackageManager? = packageManager
        // Lists activities that accept a text/html send; the loop keeps the match from
        // com.google.android.gm and stops once it has one with a non-empty class name.
        val matches: List<ResolveInfo> = pm!!.queryIntentActivities(emailIntent, 0)
        var best: android.content.pm.ActivityInfo? = null
        for (info in matches) {
            if (info.activityInfo.packageName == "com.google.android.gm") {
                best = info.activityInfo
            }
            if (best != null && !best.name.isNullOrEmpty()) {
                break
            }
        }
        // Naming the package and class makes the intent explicit, so it opens that activity
        // directly instead of showing a chooser.
        emailIntent.setClassName("com.google.android.gm", best!!.name!!)
        emailIntent.putExtra(
                Intent.EXTRA_EMAIL,
                arrayOf(TO)
        )
        emailIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                ""
        )
        emailIntent.putExtra(
                Intent.EXTRA_TEXT,
                ""
        )
        startActivity(emailIntent)
    }

    override fun onDestroy() {
        super.onDestroy()
        Runtime.getRuntime().gc()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Asks for garbage collection, then rebuilds the activity.
        Runtime.getRuntime().gc()
        recreate()
    }
}
