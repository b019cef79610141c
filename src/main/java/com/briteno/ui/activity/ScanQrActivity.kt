/*
 * Scans a QR code with the camera and checks it as a ride coupon, then reports the coupon's
 * discount back to the activity that started this one. The camera permission is requested first,
 * and the scanner view is built only once that permission is granted. Each scan is read as JSON,
 * and its expiry date is checked against today's date. A valid scan opens a confirmation dialog
 * whose button sends the code to the server, and a "Success" reply returns the discount through
 * setResult. The fields couponcode and discount are set by a scan and read later by the dialog and
 * the network reply, while every failure path reopens the camera for another scan.
 */
package com.briteno.ui.activity

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.zxing.Result
import com.briteno.R
import com.briteno.pojo.RideDataPojo
import com.briteno.superclass.BaseScannerActivity
import com.briteno.utils.Constent
import com.briteno.utils.MyAlert
import com.briteno.utils.MyProgressBar
import com.briteno.utils.PermissionListner
import com.briteno.utils.Utils
import com.briteno.webservices.ApiClass

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import me.dm7.barcodescanner.core.IViewFinder
import me.dm7.barcodescanner.core.ViewFinderView
import me.dm7.barcodescanner.zxing.ZXingScannerView

import org.json.JSONException
import org.json.JSONObject

class ScanQrActivity : BaseScannerActivity(true), ZXingScannerView.ResultHandler, PermissionListner {
    /**
     * Null until initScanner runs after the permission is granted, which is why onDestroy uses a
     * safe call on it.
     */
    private var mScannerView: ZXingScannerView? = null
    lateinit var utils: Utils
    lateinit var checkCouponPB: MyProgressBar
    lateinit var rideDataPojo: RideDataPojo
    /**
     * The three fields stay empty until a scan parses, and a later scan overwrites them before the
     * dialog or network reply reads them.
     */
    var couponcode = ""
    var discount = ""
    var expire_date = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_qr)
        // This must run before the permission check, because the permission callbacks and the
        // dialog use utils and rideDataPojo.
        init()
        checkCameraPermission()
    }

    private fun init() {
        utils = Utils()
        checkCouponPB = MyProgressBar(this)
        // The cast assumes the caller always passes a RideDataPojo under Constent.RIDE_DATA.
        rideDataPojo = intent.getSerializableExtra(Constent.RIDE_DATA) as RideDataPojo
    }

    /*init QR Scanner*/
    fun initScanner() {
        val contentFrame = findViewById<FrameLayout>(R.id.content_frame)
        // The anonymous subclass swaps the library's default viewfinder for CustomViewFinderView,
        // so the label is drawn over the preview.
        mScannerView = object : ZXingScannerView(this) {
            override fun createViewFinderView(context: Context): IViewFinder {
                return CustomViewFinderView(context)
            }
        }
        contentFrame.addView(mScannerView)
        mScannerView!!.setResultHandler(this)
        mScannerView!!.startCamera()
    }

    override fun handleResult(result: Result?) {
        val resultString: String = result!!.text
        // A cheap text check filters out unrelated codes before any JSON parsing is tried.
        if (resultString.contains("couponcode")) {
            try {
                val jsonObject = JSONObject(resultString)
                // getString throws JSONException if a key is missing, so a scan without one of the
                // three keys lands in the "Invalid Coupon" branch below.
                couponcode = jsonObject.getString("couponcode")
                discount = jsonObject.getString("discount")
                // keep only the date part of "yyyy-MM-dd HH:mm:ss"
                expire_date = jsonObject.getString("expire_date").split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val today = dateFormat.format(Date())
                val calendar = Calendar.getInstance()
                try {
                    // Formatting today and parsing it back gives a Calendar at midnight, so only
                    // the day is compared, in the same pattern as expire_date.
                    calendar.time = dateFormat.parse(today)
                    calendar.add(Calendar.DAY_OF_YEAR, 0)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
                val current = dateFormat.format(calendar.time)
                // The boolean from utils.compareDates picks the branch: true opens the
                // confirmation dialog, and false reports an expired coupon.
                val isNotExpired = utils.compareDates(current, expire_date)
                if (isNotExpired) {
                    // The camera is not restarted on this path; scanning resumes only after the
                    // server replies to the dialog's OK.
                    showResult(this@ScanQrActivity, "Success", "Coupon Contains $discount% Discount")
                } else {
                    val ll_root = findViewById<LinearLayout>(R.id.ll_root)
                    showErrorSnackBar(ll_root, "Coupon Expire")
                    // Restarting the camera with the handler set again lets the next scanned code
                    // reach handleResult.
                    mScannerView!!.stopCamera()
                    mScannerView!!.setResultHandler(this)
                    mScannerView!!.startCamera()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                showErrorSnackBar(findViewById<LinearLayout>(R.id.ll_root), "Invalid Coupon")
                mScannerView!!.stopCamera()
                mScannerView!!.setResultHandler(this)
                mScannerView!!.startCamera()
            }
        } else {
            val ll_root = findViewById<LinearLayout>(R.id.ll_root)
            showErrorSnackBar(ll_root, "Invalid Coupon")
            mScannerView!!.stopCamera()
            mScannerView!!.setResultHandler(this)
            mScannerView!!.startCamera()
        }
    }

    fun showResult(activity: Activity, title: String, info: String) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog cannot be dismissed by touching outside it or pressing back, so OK is the
        // only way out and it always sends the check request.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.dialog_on_pickup)
        val dop_title: TextView = dialog.findViewById(R.id.dop_title)
        val dop_info: TextView = dialog.findViewById(R.id.dop_info)
        dop_title.text = title
        dop_info.text = info
        dialog.findViewById<View>(R.id.dop_ok).setOnClickListener {
            // couponcode here is the value from the most recent successful parse, and the ride's
            // customer_id is sent as user_id.
            checkCoupon(couponcode, rideDataPojo.customer_id)
            dialog.dismiss()
        }
        dialog.show()
    }


    private fun checkCameraPermission() {
        val permissionList = ArrayList<String>()
        permissionList.add(Manifest.permission.CAMERA)
        // The result comes back through OnPermissionGranted or OnPermsionDenied, because this
        // activity is passed as the listener.
        utils.CheckMultiplePermisions(this, permissionList, this)
    }

    override fun OnPermissionGranted() {
        initScanner()
    }

    override fun OnPermsionDenied() {
        // The request code 1001 must match the case in onActivityResult, so returning from the
        // settings screen checks the permission again.
        utils.showSettingsDialog(this, 1001, Utils.AlertDialogOnClick {})
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1001 -> checkCameraPermission()
        }
    }

    private fun checkCoupon(couponcode: String, customer_id: String?) {
        checkCouponPB.show("Loading......")
        AndroidNetworking.post(ApiClass.checkthecouponcode)
                .addHeaders("Accept", "application/json")
                .addHeaders("Authorization", "Bearer " + getStringFromSF(mySharedPreference.ACCESS_TOKEN))
                .addBodyParameter("coupon_code", couponcode)
                .addBodyParameter("user_id", customer_id)
                .setTag("getCharge")
                .setPriority(Priority.LOW)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        checkCouponPB.dismiss()
                        // The message is compared without regard to case, and only "Success" ends
                        // the activity with RESULT_OK and the discount in
                        // Constent.COUPON_DISCOUNT.
                        if (response!!.getString("message").equals("Success", ignoreCase = true)) {
                            val intent = Intent()
                            intent.putExtra(Constent.COUPON_DISCOUNT, discount)
                            setResult(RESULT_OK, intent)
                            finish()
                        }else if (response!!.getString("message").equals("Invalid coupon!", ignoreCase = true)) {
                            val ll_root = findViewById<LinearLayout>(R.id.ll_root)
                            showErrorSnackBar(ll_root, response.getString("message"))
                        }
                        // Any answer but a success lets the driver scan another code.
                        if (!isFinishing) mScannerView!!.resumeCameraPreview(this@ScanQrActivity)
                    }

                    override fun onError(error: ANError?) {
                        checkCouponPB.dismiss()
                        // The preview resumes before the error is sorted, so every kind of failure
                        // allows another scan.
                        mScannerView!!.resumeCameraPreview(this@ScanQrActivity)
                        // The errorDetail strings sort failures three ways: a server reply, a
                        // connection failure, or anything else.
                        if (error!!.errorDetail == "responseFromServerError") {
                            val errorBody = error.errorBody
                            // An "Unauthenticated" body forces a logout through MyAlert instead of
                            // showing a snackbar.
                            if (errorBody.contains("Unauthenticated")) {
                                MyAlert(this@ScanQrActivity).logOut("Unauthenticated", "This account use on another device, " +
                                        "To use on this device please try to login again.")
                            } else {
                                val ll_root = findViewById<LinearLayout>(R.id.ll_root)
                                showErrorSnackBar(ll_root, error.message.toString())
                            }
                        } else if (error.errorDetail == "connectionError") {
                            val ll_root = findViewById<LinearLayout>(R.id.ll_root)
                            showErrorSnackBar(ll_root, "Internet Not working. Please check Internet Connection")
                        } else {
                            val ll_root = findViewById<LinearLayout>(R.id.ll_root)
                            showErrorSnackBar(ll_root, "Something went wrong please try again.")
                        }
                    }
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping the camera releases it when the activity goes away.
        mScannerView?.stopCamera()
        Runtime.getRuntime().gc()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Runtime.getRuntime().gc()
        // recreate rebuilds the activity, so onCreate runs again and asks for the camera
        // permission once more.
        recreate()
    }

    /**
     * Draws the library's viewfinder and then writes TRADE_MARK_TEXT in white with one shared
     * Paint.
     */
    private class CustomViewFinderView : ViewFinderView {
        val PAINT = Paint()

        constructor(context: Context) : super(context) {
            init()
        }

        /**
         * Both constructors call init so that the text size and colour are set however the view is
         * inflated.
         */
        constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
            init()
        }

        private fun init() {
            PAINT.color = Color.WHITE
            PAINT.isAntiAlias = true
            // Converting sp to pixels follows the user's font scale; at a scale of 2, 40 sp gives
            // a text size of 80 px.
            val textPixelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    TRADE_MARK_TEXT_SIZE_SP.toFloat(), resources.displayMetrics)
            PAINT.textSize = textPixelSize
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            drawTradeMark(canvas)
        }

        private fun drawTradeMark(canvas: Canvas) {
            val framingRect = framingRect
            val tradeMarkTop: Float
            val tradeMarkLeft: Float
            if (framingRect != null) {
                // drawText takes the baseline, so the text sits one text height plus 10 px below
                // the frame; with a frame bottom of 600 and a text size of 80, the baseline is at
                // 690.
                tradeMarkTop = framingRect.bottom + PAINT.textSize + 10
                tradeMarkLeft = framingRect.left.toFloat()
            } else {
                // This branch is used when the library has not computed a framing rect yet.
                tradeMarkTop = 10f
                tradeMarkLeft = canvas.height - PAINT.textSize - 10
            }
            canvas.drawText(TRADE_MARK_TEXT, tradeMarkLeft, tradeMarkTop, PAINT)
        }

        companion object {
            val TRADE_MARK_TEXT = ""
            val TRADE_MARK_TEXT_SIZE_SP = 40
        }
    }
}
