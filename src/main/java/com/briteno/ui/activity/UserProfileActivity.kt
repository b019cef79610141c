/*
 * Shows the signed-in user's stored profile and opens the profile-edit and PIN-change screens.
 * onCreate only wires the three click targets. On every onResume, init parses the USER_DATA
 * preference string into userProfileJson and setUi then renders it, so anything stored while
 * another screen was on top is shown on return. setUi needs init to have run first, because
 * userProfileJson is lateinit. Name, join date and secondary number treat the literal text null,
 * in any letter case, as missing and show a fallback or a blank instead.
 */
package com.briteno.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.briteno.R
import com.briteno.superclass.BaseActivity
import com.briteno.utils.Constent
import com.briteno.utils.JsonParsingMethod
import com.briteno.webservices.ApiClass
import com.squareup.picasso.Picasso
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject

class UserProfileActivity : BaseActivity(true), View.OnClickListener {
    /**
     * Assigned only in init, which runs from onResume; reading it before the first onResume throws
     * because the property is lateinit.
     */
    lateinit var userProfileJson: JSONObject
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)
        setListener()
    }

    private fun init() {
        userProfileJson = JSONObject(getStringFromSF(mySharedPreference.USER_DATA))
    }

    private fun setListener() {
        findViewById<ImageView>(R.id.profile_nav_bt).setOnClickListener(this)
        findViewById<TextView>(R.id.user_profile_edit).setOnClickListener(this)
        findViewById<TextView>(R.id.user_profile_change_pin).setOnClickListener(this)
    }

    /**
     * Each registered view is fetched again and compared with the clicked one. The back image
     * closes the screen, and the PIN screen is sent User_profile under PIN_REQUEST_FOR so it knows
     * which screen made the request.
     */
    override fun onClick(view: View?) {
        if (view == findViewById<ImageView>(R.id.profile_nav_bt)) {
            finish()
        } else if (view == findViewById<TextView>(R.id.user_profile_edit)) {
            startActivity(
                Intent(this, EditProfileActivity::class.java)
            )
        } else if (view == findViewById<TextView>(R.id.user_profile_change_pin)) {
            startActivity(
                Intent(this, ChangePinActivity::class.java)
                    .putExtra(Constent.PIN_REQUEST_FOR, "User_profile")
            )
        }
    }

    override fun onResume() {

        super.onResume()
        // The profile is reloaded before rendering so that setUi always works from the latest
        // stored value rather than the one read at creation.
        init()
        setUi()
    }

    @SuppressLint("SetTextI18n")
    fun setUi() {
        // The image URL is the profile image base URL with the stored profile_pic value appended.
        // Picasso shows the placeholder while loading and also when the load fails.
        val profileImg =
            ApiClass.PROFILE_IMAGE_BASE_URL + JsonParsingMethod.getStringFromJSONObject(
                userProfileJson,
                "profile_pic"
            )
        Picasso.get().load(profileImg)
            .error(R.drawable.user_placeholder)
            .placeholder(R.drawable.user_placeholder)
            .into(findViewById<ImageView>(R.id.user_profile_user_img))

        var userNameStr: String = ""
        // The name is shown unless it is the text null, compared case-insensitively, in which case
        // the username is shown instead.
        if (JsonParsingMethod.getStringFromJSONObject(userProfileJson, "name")
                .equals("null", true)
        ) {
            userNameStr =
                JsonParsingMethod.getStringFromJSONObject(userProfileJson, "username")
        } else {
            userNameStr = JsonParsingMethod.getStringFromJSONObject(userProfileJson, "name")
        }
        findViewById<TextView>(R.id.user_profile_user_name).setText(userNameStr)

        // Falls back to the raw value when the date cannot be parsed
        var userDateofJoinStr: String =
            JsonParsingMethod.getStringFromJSONObject(userProfileJson, "created_at")
        // Only the first space-separated token is parsed, as yyyy-MM-dd, and it is reformatted to
        // an abbreviated month and a year. For example, a token with month 03 becomes Mar followed
        // by its year, with the month name taken from the default locale.
        var userDateofJoin =
            userDateofJoinStr
                .split(" ".toRegex())
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()

        try {
            var inputDate: Date = SimpleDateFormat("yyyy-MM-dd").parse(userDateofJoin[0])
            userDateofJoinStr = SimpleDateFormat("MMM yyyy").format(inputDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // A created_at of null does not parse, so the catch leaves it unchanged. It is blanked
        // here instead of being shown as text.
        if (userDateofJoinStr.equals("null", true)) {
            userDateofJoinStr = ""
        }
        findViewById<TextView>(R.id.user_profile_joindate).setText(userDateofJoinStr)
        findViewById<TextView>(R.id.user_profile_user_email).setText(
            JsonParsingMethod.getStringFromJSONObject(
                userProfileJson,
                "email"
            )
        )
        findViewById<TextView>(R.id.user_profile_user_primary_no).setText(
            JsonParsingMethod.getStringFromJSONObject(
                userProfileJson,
                "primary_number"
            )
        )

        var userSecondaryNoStr: String = ""
        // A secondary number stored as the text null, in any letter case, is shown as blank.
        if (JsonParsingMethod.getStringFromJSONObject(userProfileJson, "secondary_number")
                .equals(
                    "null",
                    true
                )
        ) {
            userSecondaryNoStr = ""
        } else {
            userSecondaryNoStr =
                JsonParsingMethod.getStringFromJSONObject(userProfileJson, "secondary_number")
        }
        findViewById<TextView>(R.id.user_profile_user_secondary_no).setText(userSecondaryNoStr)
    }
    override fun onDestroy() {
        super.onDestroy()
        Runtime.getRuntime().gc()
    }

    /**
     * Collects garbage and then rebuilds the activity; the new instance reads the profile again in
     * onResume.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        Runtime.getRuntime().gc()
        recreate()
    }
}
