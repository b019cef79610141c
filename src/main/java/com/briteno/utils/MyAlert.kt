/*
 * Both dialogs do nothing for a null activity. logOut ends the session through endSession, which
 * removes the token and user id, starts LoginActivity in a cleared new task and finishes the
 * calling activity.
 */
package com.briteno.utils

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.briteno.ui.activity.LoginActivity

class MyAlert(private val activity: Activity?) {

    fun show(title: String, message: String?) {
        val activity = activity ?: return
        // A finishing activity can no longer show a dialog, so the message is dropped.
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }

    /** Tells the user the session is over; OK clears it and lands on LoginActivity. */
    fun logOut(title: String, message: String) {
        val activity = activity ?: return
        // Without a dialog to confirm, the session still has to end, so it ends at once.
        if (activity.isFinishing) {
            endSession(activity)
            return
        }
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ -> endSession(activity) }
            .show()
    }

    private fun endSession(activity: Activity) {
        val preference = MySharedPreference(activity)
        preference.sharedPreferences.edit()
            .remove(preference.ACCESS_TOKEN)
            .remove(preference.USER_ID)   // USER_DATA stays: LocationUpdatesService reads it on every change
            .apply()
        activity.startActivity(
            Intent(activity, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        activity.finish()
    }
}
