/*
 * Fills ride history rows from a list of server records. Each row shows the formatted creation
 * time, an id label, both addresses, the charged amount, an optional pay icon and two images
 * fetched by URL. Dates arrive as UTC text and getDate reformats them for display. Tapping a row's
 * info area hands its record to the listener, and the adapter itself never changes the list.
 */
package com.briteno.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.briteno.R
import com.briteno.pojo.HikeHistoryPojo
import com.briteno.webservices.ApiClass
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import java.text.SimpleDateFormat
import java.util.TimeZone

class YourHikeAdapter(
    var historyList: ArrayList<HikeHistoryPojo.Data.Datum>,
    var listener: YourHikeAdapter.setOnItemClickListener

): RecyclerView.Adapter<YourHikeAdapter.MyHolder>() {

    /**
     * Views are looked up once per inflated row and reused on every later bind.
     */
    class MyHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var show_full_info: LinearLayout = itemView.findViewById(R.id.show_full_info)
        var ri_date: TextView = itemView.findViewById(R.id.ri_date)
        var ri_id: TextView = itemView.findViewById(R.id.ri_id)
        var ri_pic_address: TextView = itemView.findViewById(R.id.ri_pic_address)
        var ri_des_address: TextView = itemView.findViewById(R.id.ri_des_address)
        var ri_amount: TextView = itemView.findViewById(R.id.ri_amount)
        var ri_pay_type : CircleImageView = itemView.findViewById(R.id.ri_pay_type)
        var ri_pic_userImage: CircleImageView = itemView.findViewById(R.id.ri_pic_userImage)
        var ri_car_pic: ImageView = itemView.findViewById(R.id.ri_car_pic)
    }

    interface setOnItemClickListener{
        fun onItemClick(data: HikeHistoryPojo.Data.Datum)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_ride_history_view, parent, false)
        return MyHolder(v)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val currentItem = historyList[position]

        // createdAt must match "yyyy-MM-dd HH:mm:ss", or parse throws while the row is bound.
        holder.ri_date.text = getDate(currentItem.createdAt)
        holder.ri_id.text = "Hike id: RON${currentItem.id}"
        holder.ri_pic_address.text = currentItem.picAddress
        holder.ri_des_address.text = currentItem.desAddress

        // No payment info gives "N$ 0" with a space, and an empty totalCharges gives "N$0". Any
        // other value is appended as it is, so "120" shows as "N$120".
        if (currentItem.paymentinfo==null) {
            holder.ri_amount.text = "N$ 0"
        }else{
            holder.ri_amount.text = "N$" + if(currentItem.paymentinfo!!.totalCharges=="") "0" else currentItem.paymentinfo!!.totalCharges
        }


        // The pay icon shows only when freeOrNot is 1. Any other value, or null, leaves no image,
        // also on a row that showed another ride before.
        holder.ri_pay_type.setImageDrawable(null)
        if(currentItem.freeOrNot!=null){
            if(currentItem.freeOrNot==1){
                holder.ri_pay_type.setImageResource(R.drawable.pay_by_company)
            }
        }

        // The stored picture name is appended directly to the base URL.
        val profile_image_url = ApiClass.PROFILE_IMAGE_BASE_URL+currentItem.userinfo.profilePic

        // Picasso loads the image off the main thread and shows the placeholder meanwhile, then
        // the same drawable if loading fails. Loading into a reused view replaces that view's
        // earlier request.
        Picasso.get().load(profile_image_url)
            .placeholder(R.drawable.user_placeholder).error(R.drawable.user_placeholder)
            .into(holder.ri_pic_userImage)


        val car_image_url = ApiClass.VEHICLE_IMAGE_BASE_URL + currentItem.userinfo.vehiclePic

        Picasso.get().load(car_image_url).placeholder(R.drawable.ic_car).error(R.drawable.ic_car).into(holder.ri_car_pic)

        // The listener receives the record captured at this bind, not a position.
        holder.show_full_info.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view:View) {
                listener.onItemClick(currentItem)
            }

        })


    }

    override fun getItemCount(): Int {
        return historyList.size
    }

    private fun getDate(date: String): String {
        // The input is read as UTC and the output uses the device's default zone and locale. A
        // stored 14:00 shows as 02:00 PM on a UTC device and as 04:00 PM at UTC+2.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val time = simpleDateFormat.parse(date)
        // The output has weekday, month name, day and year separated by commas, followed by a
        // 12-hour time with AM/PM.
        val validFormat = SimpleDateFormat("E,MMM,dd,yyyy hh:mm a")
        return validFormat.format(time)
    }
}
