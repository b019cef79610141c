/*
 * Lists the user's ride history fetched from the server. onCreate runs in a fixed order: back
 * button, progress bar, RecyclerView with its adapter, and only then the request. The order
 * matters because getRidehistory shows the progress bar and its success callback notifies
 * yourHikeAdapter, and both properties are lateinit. The items in the response's data.data are
 * appended to historyList, the list the adapter was built with. Tapping an item opens
 * RideHistoryFullInfoActivity with that item as an extra. The request carries a tag so that
 * onDestroy can cancel it.
 */
package com.briteno.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import com.briteno.R
import com.briteno.adapter.YourHikeAdapter
import com.briteno.constent.IntentConstent
import com.briteno.pojo.HikeHistoryPojo
import com.briteno.superclass.BaseActivity
import com.briteno.utils.MyAlert
import com.briteno.utils.MyProgressBar
import com.briteno.webservices.ApiClass

class YourHikeActivity : BaseActivity(false), View.OnClickListener {

    lateinit var yourHikeAdapter: YourHikeAdapter
    /**
     * Handed to the adapter at construction and extended in onResponse. It starts empty, so the
     * list stays blank until the response arrives.
     */
    var historyList: ArrayList<HikeHistoryPojo.Data.Datum> = ArrayList()
    lateinit var ridHistoryProgressbar: MyProgressBar


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_your_hike)
        setListner()
        init()
        setRecycleListener()
        getRidehistory()
    }

    private fun init() {
        ridHistoryProgressbar = MyProgressBar(this)
    }

    private fun setListner() {
        findViewById<ImageView>(R.id.img_back).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        if (view == findViewById<ImageView>(R.id.img_back)) {
            finish()
        }
    }

    /**
     * Sends an asynchronous POST with a JSON Accept header and a Bearer token read from the
     * ACCESS_TOKEN preference. The body is parsed into HikeHistoryPojo, and both callbacks dismiss
     * the progress bar before doing anything else.
     */
    fun getRidehistory() {
        ridHistoryProgressbar.show("")
        val accesToken = getStringFromSF(mySharedPreference.ACCESS_TOKEN)
        AndroidNetworking.post(ApiClass.getridehistory)
            .setTag("getridehistory")
            .setPriority(Priority.HIGH)
            .addHeaders("Accept", "application/json")
            .addHeaders("Authorization", "Bearer $accesToken")
            .build()
            .getAsObject(
                HikeHistoryPojo::class.java,
                object : ParsedRequestListener<HikeHistoryPojo> {
                    override fun onResponse(response: HikeHistoryPojo?) {
                        ridHistoryProgressbar.dismiss()
                        // New items are appended rather than replacing the list. Each successful
                        // call adds its items after any already shown, and notifyDataSetChanged
                        // then redraws the whole list.
                        historyList.addAll(response!!.data.data)
                        yourHikeAdapter.notifyDataSetChanged()
                    }

                    override fun onError(anError: ANError?) {
                        ridHistoryProgressbar.dismiss()
                        // A server error whose body contains Unauthenticated opens the logout
                        // dialog. Any other server error shows the error's message, a connection
                        // error shows an internet message, and anything else shows a generic
                        // message. Every message appears as a snackbar on ll_root.
                        if (anError!!.errorDetail.equals("responseFromServerError")) {
                            var responseFromServer = anError.errorBody
                            if (responseFromServer.contains("Unauthenticated")) {
                                MyAlert(this@YourHikeActivity).logOut(
                                    "Unauthenticated",
                                    "This account use on another device, To use on this device please try to login again."
                                )
                            } else {
                                showErrorSnackBar(
                                    findViewById(R.id.ll_root),
                                    anError.message.toString()
                                )
                            }
                        } else if (anError.errorDetail.equals("connectionError")) {
                            showErrorSnackBar(
                                findViewById(R.id.ll_root),
                                "Internet Not working. Please check Internet Connection"
                            )
                        } else {
                            showErrorSnackBar(
                                findViewById(R.id.ll_root),
                                "Something went wrong please try again."
                            )
                        }

                    }
                })
    }

    fun setRecycleListener() {
        findViewById<RecyclerView>(R.id.rv_history).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_history).stopNestedScroll()
        // The listener receives the tapped Datum and passes it as an extra under
        // RIDE_HISTORY_DATA. For this putExtra overload to compile, Datum must be Serializable or
        // Parcelable.
        yourHikeAdapter = YourHikeAdapter(
            historyList,
            object : YourHikeAdapter.setOnItemClickListener {
                override fun onItemClick(data: HikeHistoryPojo.Data.Datum) {
                    startActivity(
                        Intent(
                            this@YourHikeActivity,
                            RideHistoryFullInfoActivity::class.java
                        ).putExtra(IntentConstent.RIDE_HISTORY_DATA, data)
                    )
                }
            })
        findViewById<RecyclerView>(R.id.rv_history).adapter = yourHikeAdapter
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the history request using the same tag set in getRidehistory.
        AndroidNetworking.cancel("getridehistory")
        Runtime.getRuntime().gc()
    }

    /**
     * Collects garbage and rebuilds the activity; the new instance starts with an empty list and
     * fetches the history again in onCreate.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        Runtime.getRuntime().gc()
        recreate()
    }
}
