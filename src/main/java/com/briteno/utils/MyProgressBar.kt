/*
 * The dialog is built on the first show and reused afterwards. Later calls only change the message
 * and show it again if it is hidden. dismiss before any show does nothing.
 */
package com.briteno.utils

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/** A modal, non-cancelable loading dialog with a message. */
class MyProgressBar(private val activity: Activity) {

    private var dialog: AlertDialog? = null
    private var messageView: TextView? = null

    fun show(message: String) {
        // A finishing or destroyed activity cannot host the dialog window, so the call is ignored.
        if (activity.isFinishing || activity.isDestroyed) return
        if (dialog == null) {
            // 24 dp in pixels: at density 2.0 this is 48 px.
            val padding = (24 * activity.resources.displayMetrics.density).toInt()
            val text = TextView(activity)
            // Only the left padding, to keep the text apart from the spinner.
            text.setPadding(padding, 0, 0, 0)
            val layout = LinearLayout(activity)
            layout.orientation = LinearLayout.HORIZONTAL
            layout.gravity = Gravity.CENTER_VERTICAL
            layout.setPadding(padding, padding, padding, padding)
            layout.addView(ProgressBar(activity))
            layout.addView(text)
            messageView = text
            dialog = AlertDialog.Builder(activity).setView(layout).setCancelable(false).create()
            dialog!!.setCanceledOnTouchOutside(false)
        }
        messageView!!.text = message
        // A blank message hides the text, leaving the spinner alone.
        messageView!!.visibility = if (message.isBlank()) View.GONE else View.VISIBLE
        if (!dialog!!.isShowing) dialog!!.show()
    }

    fun dismiss() {
        val shown = dialog ?: return
        // A destroyed activity's window is already gone, so there is no dismiss call.
        if (shown.isShowing && !activity.isDestroyed) shown.dismiss()
    }
}
