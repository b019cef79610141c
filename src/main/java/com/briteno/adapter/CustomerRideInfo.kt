/*
 * Shows ride entries as cards with the user name and moves a single selection between them through
 * each entry's checked flag, which the adapter both reads and writes. Binding picks the card color
 * from that flag and the ride type. A tap on the card or on the name clears the earlier selection,
 * marks the tapped entry, tells the listener its position and redraws the changed rows. The list
 * and its flags are the caller's own objects, so changes made here show up in that list.
 */
package com.briteno.adapter

import android.app.Activity
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.briteno.R
import com.briteno.pojo.RideDataPojo

class CustomerRideInfo(
    var activity: Activity,
    var rideDataList: ArrayList<RideDataPojo>,
    var listener: OnItemClickListener
) : RecyclerView.Adapter<CustomerRideInfo.MyHolder>() {
    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var username: TextView = itemView.findViewById(R.id.txt_user_name)
        var cv_root: CardView = itemView.findViewById(R.id.cv_root)

    }

    /**
     * Called after the tapped entry has already been marked checked, with the position captured
     * when that row was bound.
     */
    interface OnItemClickListener {
        fun OnItemClick(postion: Int)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MyHolder {
        val view: View =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.itemview_customer_info, viewGroup, false)

        return MyHolder(view)
    }

    override fun getItemCount(): Int {
        return rideDataList.size
    }

    override fun onBindViewHolder(myHolder: MyHolder, position: Int) {
        // Every entry needs a non-null userInfo, since a null one throws here while the row is
        // bound.
        myHolder.username.text = rideDataList[position].userInfo!!.userName
        // Checked rows get the darker shade and unchecked rows the lighter one. A "priority"
        // ride_type then replaces blue with red, so a checked priority ride ends red_500 and an
        // unchecked one red_100.
        if (rideDataList[position].checked) {
            // From API 23 the getColor that takes a theme is used, and older versions use the
            // single-argument form. Both branches pick the same colors.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                myHolder.cv_root.setCardBackgroundColor(activity.resources.getColor(R.color.light_blue_400, null))
                if (rideDataList[position].ride_type == "priority") {
                    myHolder.cv_root.setCardBackgroundColor(
                        activity.resources.getColor(
                            R.color.red_500,
                            null
                        )
                    )
                }
            } else {
                myHolder.cv_root.setCardBackgroundColor(activity.resources.getColor(R.color.light_blue_400))
                if (rideDataList[position].ride_type == "priority") {
                    myHolder.cv_root.setCardBackgroundColor(activity.resources.getColor(R.color.red_500))
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                myHolder.cv_root.setCardBackgroundColor(activity.resources.getColor(R.color.light_blue_100, null))
                if (rideDataList[position].ride_type == "priority") {
                    myHolder.cv_root.setCardBackgroundColor(
                        activity.resources.getColor(
                            R.color.red_100,
                            null
                        )
                    )
                }
            } else {
                myHolder.cv_root.setCardBackgroundColor(activity.resources.getColor(R.color.light_blue_100))
                if (rideDataList[position].ride_type == "priority") {
                    myHolder.cv_root.setCardBackgroundColor(activity.resources.getColor(R.color.red_100))
                }
            }
        }

        // unChecked must run before the flag is set. It clears the first checked entry it meets,
        // so it would clear the new entry instead of the old one whenever the new one sits earlier
        // in the list.
        myHolder.cv_root.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                unChecked()
                rideDataList[position].checked =true
                listener.OnItemClick(position)
                notifyItemChanged(position)
            }
        })

        // Taps on the name run the same steps as taps on the card.
        myHolder.username.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                unChecked()
                rideDataList[position].checked =true
                listener.OnItemClick(position)
                notifyItemChanged(position)

            }
        })



    }

    // Clears the first checked item, if any, and refreshes it.
    private fun unChecked() {
        // With nothing checked the loop ends without refreshing any row.
        rideDataList.forEachIndexed { index, element ->
            if (element.checked) {
                element.checked = false
                notifyItemChanged(index)
                return
            }
        }
    }

}
