/*
 * Gives activities a shared parent. In onCreate it builds the MySharedPreference store behind the
 * string helpers and, if the constructor flag is set, keeps the screen on. The other methods show
 * messages: four Snackbar variants that differ in duration, background colour and whether they add
 * an OK action, and two Toast helpers that post to the UI thread.
 */
package com.briteno.superclass

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.briteno.R
import com.briteno.utils.MySharedPreference

/**
 * Silences lint's warning that this Activity is not declared in the manifest; subclasses pass
 * isAlwayOn through this constructor.
 */
@SuppressLint("Registered")
open class BaseActivity(var isAlwayOn : Boolean) : AppCompatActivity() {

    /**
     * Assigned only in onCreate, so calling SaveStringInSF or getStringFromSF before
     * super.onCreate has run throws UninitializedPropertyAccessException.
     */
    lateinit var mySharedPreference : MySharedPreference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mySharedPreference = MySharedPreference(this)
        if (isAlwayOn){
            // The flag stays on the window for the activity's lifetime; nothing here clears it.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    fun SaveStringInSF(key : String,value : String){
        mySharedPreference.putString(key,value)
    }

    fun getStringFromSF(key: String):String{
         val string = mySharedPreference.getString(key)
        return string
    }


    /**
     * Red bar that does not time out (LENGTH_INDEFINITE). The OK action gives the user a way to
     * close it, and only this variant enlarges, bolds and whitens the action label.
     */
    fun showSnackbar(view : View, text:String){
        val snackBar = Snackbar.make(
            view, /* Parent view */
            text, /* Text to show*/
            Snackbar.LENGTH_INDEFINITE /* Duration */
        )
        val snackbarView: View = snackBar.view

        val textView = snackBar.view.findViewById<View>(R.id.snackbar_action) as TextView
        textView.textSize= 18.0f

        textView.setTypeface(textView.typeface, Typeface.BOLD); //Setting the Text as Bold

        // getColor(int, Theme) exists only from API 23 (M); older devices fall back to the
        // deprecated single-argument form. The same branch repeats below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextColor(resources.getColor(android.R.color.white, null))
        }else{
            textView.setTextColor(resources.getColor(android.R.color.white))
        }

        val tv = snackbarView.findViewById<View>(R.id.snackbar_text) as TextView
        tv.setTextColor(Color.WHITE)
        tv.textSize= 15.0f
        tv.setTypeface(tv.typeface, Typeface.BOLD); //Setting the Text as Bold
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            snackbarView.setBackgroundColor(resources.getColor(android.R.color.holo_red_light,null))
        }else{
            snackbarView.setBackgroundColor(resources.getColor(android.R.color.holo_red_light))

        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            snackBar.setActionTextColor(resources.getColor(android.R.color.white,null))
        }else{
            snackBar.setActionTextColor(resources.getColor(android.R.color.white))
        }
        snackBar.setAction("OK") {
            snackBar.dismiss()
        }
        snackBar.show()
    }

    /**
     * Green bar with LENGTH_SHORT and no action button.
     */
    fun showSnackbarSuccess(view : View, text:String){
        val snackBar = Snackbar.make(
            view, /* Parent view */
            text, /* Text to show*/
            Snackbar.LENGTH_SHORT /* Duration */
        )
        val snackbarView: View = snackBar.view
        val tv = snackbarView.findViewById<View>(R.id.snackbar_text) as TextView
        tv.setTextColor(Color.WHITE)
        tv.textSize= 15.0f

        tv.setTypeface(tv.typeface, Typeface.BOLD); //Setting the Text as Bold

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            snackbarView.setBackgroundColor(resources.getColor(android.R.color.holo_green_light,null))
        }else{
            snackbarView.setBackgroundColor(resources.getColor(android.R.color.holo_green_light))
        }
        snackBar.show()
    }

    /**
     * Same red styling as showSnackbar, but it uses LENGTH_LONG and has no action, so it closes on
     * its own.
     */
    fun showErrorSnackBar(view : View, text:String){

        val snackBar = Snackbar.make(
            view, /* Parent view */
            text, /* Text to show*/
            Snackbar.LENGTH_LONG /* Duration */
        )

        val snackbarView: View = snackBar.view
        val tv = snackbarView.findViewById<View>(R.id.snackbar_text) as TextView
        tv.setTextColor(Color.WHITE)
        tv.textSize= 15.0f
        tv.setTypeface(tv.typeface, Typeface.BOLD); //Setting the Text as Bold

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            snackbarView.setBackgroundColor(resources.getColor(android.R.color.holo_red_light,null))
        }else{
            snackbarView.setBackgroundColor(resources.getColor(android.R.color.holo_red_light))
        }

        snackBar.show()
    }

    /**
     * Red bar with LENGTH_INDEFINITE but, unlike showSnackbar, no OK action, so it stays until
     * something else dismisses it.
     */
    fun showSocketErrorSnackBar(view : View, text:String){

        val snackBar = Snackbar.make(
            view, /* Parent view */
            text, /* Text to show*/
            Snackbar.LENGTH_INDEFINITE /* Duration */
        )

        val snackbarView: View = snackBar.view
        val tv = snackbarView.findViewById<View>(R.id.snackbar_text) as TextView
        tv.setTextColor(Color.WHITE)
        tv.textSize= 15.0f
        tv.setTypeface(tv.typeface, Typeface.BOLD); //Setting the Text as Bold

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            snackbarView.setBackgroundColor(resources.getColor(android.R.color.holo_red_light,null))
        }else{
            snackbarView.setBackgroundColor(resources.getColor(android.R.color.holo_red_light))
        }

        snackBar.show()
    }

    /**
     * runOnUiThread runs the block at once on the main thread and posts it otherwise, so both
     * Toast helpers can be called from background threads.
     */
    fun showToastShort(text: String) {
        this.runOnUiThread {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
        }

    }

    fun showToastLong(text: String) {
        this.runOnUiThread {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show()
        }
    }

}
