/*
 * Shows one finished hike's details on a single screen. onCreate inflates the layout, init reads
 * the serialized Datum from the launching intent, setListener wires the back arrow, and setUi
 * fills the text views, rating bar and two images from that Datum. The data field must be set by
 * init before setUi runs, so the order of calls in onCreate matters. Payment views are filled only
 * when paymentinfo exists; otherwise they keep whatever the layout gives them.
 */
package com.briteno.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.hedgehog.ratingbar.RatingBar
import com.briteno.R
import com.briteno.constent.IntentConstent
import com.briteno.pojo.HikeHistoryPojo
import com.briteno.superclass.BaseActivity
import com.briteno.webservices.ApiClass
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.TimeZone

class RideHistoryFullInfoActivity : BaseActivity(true), View.OnClickListener {
    lateinit var data: HikeHistoryPojo.Data.Datum

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ride_history_full_info)
        init()
        setListener()
        setUi()
    }

    private fun init() {
        // The cast throws if the extra is missing or holds another type, because the null or
        // foreign object cannot become a non-null Datum.
        data = intent.getSerializableExtra(IntentConstent.RIDE_HISTORY_DATA) as HikeHistoryPojo.Data.Datum
    }

    private fun setListener() {
        findViewById<ImageView>(R.id.img_back).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Compares the clicked view with a fresh lookup of the back arrow, so clicks on any other
        // view are ignored.
        if (v == findViewById<ImageView>(R.id.img_back)) {
            finish()
        }
    }

    fun setUi() {
        (findViewById<TextView>(R.id.txt_date)).text = getDate(data.createdAt)
        (findViewById<TextView>(R.id.txt_id)).setText("Hike id: RON" + this.data.id)
        (findViewById<TextView>(R.id.txt_name)).setText(this.data.userinfo.name)
        (findViewById<TextView>(R.id.txt_car_model)).setText(this.data.userinfo.modelName)
        (findViewById<TextView>(R.id.txt_car_number)).setText(this.data.userinfo.vehicleNumber)
        (findViewById<TextView>(R.id.txt_pic_address)).setText(this.data.picAddress)
        (findViewById<TextView>(R.id.txt_des_address)).setText(this.data.desAddress)
        val paymentinfo=data.paymentinfo

        // Within this block, an empty totalCharges shows as "N$0" in the three lower amount rows,
        // while txt_amount shows the raw value unchanged.
        if(paymentinfo!=null) {
            (findViewById<TextView>(R.id.txt_amount)).text =
                "N$" + paymentinfo.totalCharges
            // The ".##" pattern rounds to at most two decimals and has no minimum integer digits,
            // so 0.75 shows as ".75KM".
            val decimalFormat = DecimalFormat(".##")

            (findViewById<TextView>(R.id.txt_km)).text =
                decimalFormat.format(paymentinfo.rideDistance)
                        .toString() + "KM"
            (findViewById<TextView>(R.id.txt_min)).text =
                paymentinfo.totalRideTime
            (findViewById<TextView>(R.id.txt_rf_amount)).text =
                "N$" + if (paymentinfo.totalCharges == "") "0" else paymentinfo.totalCharges
            (findViewById<TextView>(R.id.txt_total_amount)).text =
                "N$" + if (paymentinfo.totalCharges == "") "0" else paymentinfo.totalCharges
            (findViewById<TextView>(R.id.txt__case_amount)).text =
                "N$" + if (paymentinfo.totalCharges == "") "0" else paymentinfo.totalCharges
        }

        // A null friendlyRating shows zero stars; any other value is converted with toFloat.
        if (data.userinfo.friendlyRating == null) {
            findViewById<RatingBar>(R.id.rating)!!.setStar(0.0f)
        } else {
            findViewById<RatingBar>(R.id.rating)!!.setStar(
                data.userinfo.friendlyRating.toFloat()
            )
        }
        // The image URL is the base URL plus the stored file name. The placeholder is also the
        // error image, so a failed load leaves the default picture.
        Picasso.get().load(ApiClass.PROFILE_IMAGE_BASE_URL + this.data.userinfo.profilePic)
            .placeholder(R.drawable.user_placeholder).error(R.drawable.user_placeholder)
            .into(findViewById<CircleImageView>(R.id.img_driver))

        Picasso.get().load(ApiClass.VEHICLE_IMAGE_BASE_URL + this.data.userinfo.vehiclePic)
            .placeholder(R.drawable.ic_car).error(R.drawable.ic_car)
            .into(findViewById<ImageView>(R.id.img_car_pic))


    }

    // Server timestamps are UTC; shown in the device's local time zone.
    private fun getDate(createdAt: String): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        // parse throws ParseException when createdAt does not match the pattern. The output
        // formatter uses the device's default zone and locale, so 10:00 UTC shows as 03:30 PM at
        // UTC+5:30.
        val time = dateFormat.parse(createdAt)
        val df = SimpleDateFormat("E,MMM,dd,yyyy hh:mm a")
        return df.format(time)
    }

    override fun onDestroy() {
        super.onDestroy()
        Runtime.getRuntime().gc()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Runtime.getRuntime().gc()
        // recreate reruns onCreate, which reads the same intent extra and rebuilds the screen.
        recreate()
    }
}
