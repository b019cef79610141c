package com.briteno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.briteno.adapter.YourHikeAdapter;
import com.briteno.pojo.HikeHistoryPojo;
import com.briteno.services.NotificationHelper;
import com.briteno.ui.activity.*;
import com.briteno.utils.*;
import com.fxn.pix.PixActivity;
import com.github.nkzawa.socketio.client.*;
import com.google.gson.*;
import com.hbb20.CountryCodePicker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.*;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.*;
import java.util.*;

import okhttp3.*;

/** Earnings, history, profile, edit profile, help and the notification, against the server stand-in. */
public class AccountTest extends AppTestBase {

    private <T extends Activity> T fromDrawer(int item, Class<T> screen) throws Exception {
        DashboardActivity dashboard = openDashboard();
        dashboard.findViewById(R.id.map_opennav_bt).performClick();
        idle();
        dashboard.findViewById(item).performClick();
        return follow(screen);
    }

    private static String t(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String t(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void earningsShowTodayAndOneCardPerEarlierDay() throws Exception {
        // the customer pays a ride today (afterpayment from another socket.io client)
        int ride = server.sendRideRequest(1, 101, -22.56, 17.06, -22.59, 17.08, "A", "B", "economy", 0);
        IO.Options options = new IO.Options();
        options.forceNew = true;
        Socket customer = IO.socket(server.url() + "/?user_id=101&device_id=101", options).connect();
        customer.emit("afterpayment", new Object[]{ride, 1, 101, 60, 600, 3.0, 0}, args -> customer.disconnect());
        waitFor("the payment", () -> server.ride(ride).paid);

        PaymentActivity pay = fromDrawer(R.id.ll_account, PaymentActivity.class);
        ViewGroup cards = pay.findViewById(R.id.show_driver_total_ride);
        waitFor("the earnings", () -> cards.getChildCount() == 2);
        assertEquals("1", t(pay, R.id.txt_total_ride));
        assertEquals("00:10", t(pay, R.id.txt_total_escorting_customer));
        assertEquals("N$60", t(pay, R.id.txt_total_earning));
        // the seed's payments: rides 1 and 2 yesterday (20 + 45, 13 + 21 min), ride 3 three days ago
        View yesterday = cards.getChildAt(0), earlier = cards.getChildAt(1);
        assertEquals(LocalDate.now().minusDays(1).toString(), t(yesterday, R.id.txt_date));
        assertEquals("00:34", t(yesterday, R.id.txt_escorting));
        assertEquals("N$65", t(yesterday, R.id.txt_total_earn));
        assertEquals(LocalDate.now().minusDays(3).toString(), t(earlier, R.id.txt_date));
        assertEquals("N$45", t(earlier, R.id.txt_total_earn));
        View details = yesterday.findViewById(R.id.show_full_info);
        assertEquals(View.VISIBLE, details.getVisibility());
        yesterday.findViewById(R.id.show_full_info_click).performClick();
        assertEquals(View.GONE, details.getVisibility());
        assertEquals(View.VISIBLE, earlier.findViewById(R.id.show_full_info).getVisibility());
    }

    @Test
    public void historyListsTheRidesAndOpensOneInFull() throws Exception {
        int free = server.sendRideRequest(1, 103, -22.56, 17.06, -22.59, 17.08, "Here", "There", "economy", 1);
        YourHikeActivity hikes = fromDrawer(R.id.ll_history, YourHikeActivity.class);
        RecyclerView list = hikes.findViewById(R.id.rv_history);
        waitFor("the history", () -> list.getAdapter().getItemCount() == 4);
        View top = list.getChildAt(0), row = list.getChildAt(1);
        assertEquals("Hike id: RON" + free, t(top, R.id.ri_id));
        assertEquals("N$ 0", t(top, R.id.ri_amount));
        assertEquals(R.drawable.pay_by_company,
                shadowOf(((ImageView) top.findViewById(R.id.ri_pay_type)).getDrawable()).getCreatedFromResId());
        assertNull(((ImageView) row.findViewById(R.id.ri_pay_type)).getDrawable());
        String when = new SimpleDateFormat("E,MMM,dd,yyyy hh:mm a").format(new Date(server.ride(2).createdAt));
        assertEquals(when, t(row, R.id.ri_date));
        assertEquals("Olympia, Windhoek", t(row, R.id.ri_des_address));
        assertEquals("N$45", t(row, R.id.ri_amount));

        row.findViewById(R.id.show_full_info).performClick();
        RideHistoryFullInfoActivity full = follow(RideHistoryFullInfoActivity.class);
        assertEquals(when, t(full, R.id.txt_date));
        assertEquals("N$45", t(full, R.id.txt_amount));
        assertEquals("7.0KM", t(full, R.id.txt_km));
        assertEquals("00:21:00", t(full, R.id.txt_min));
        assertEquals("Olympia, Windhoek", t(full, R.id.txt_des_address));
        ViewGroup stars = full.findViewById(R.id.rating);
        Field fill = stars.getChildAt(0).getClass().getDeclaredField("fill");
        fill.setAccessible(true);
        float rating = 0;
        for (int i = 0; i < 5; i++) rating += fill.getFloat(stars.getChildAt(i));
        assertEquals(4.5, rating, 0.001);   // the driver's friendly rating
    }

    @Test
    public void profileShowsTheStoredUserAndOpensThePasscode() throws Exception {
        UserProfileActivity profile = fromDrawer(R.id.nav_holder_profile, UserProfileActivity.class);
        assertEquals("Tomas", t(profile, R.id.user_profile_user_name));
        assertEquals("Mar 2019", t(profile, R.id.user_profile_joindate));
        assertEquals("driver1@example.com", t(profile, R.id.user_profile_user_email));
        assertEquals("+264 812345678", t(profile, R.id.user_profile_user_primary_no));
        assertEquals("+264 813456789", t(profile, R.id.user_profile_user_secondary_no));
        profile.findViewById(R.id.user_profile_change_pin).performClick();
        ChangePinActivity pin = follow(ChangePinActivity.class);
        assertEquals("User_profile", pin.getIntent().getStringExtra(Constent.PIN_REQUEST_FOR));
    }

    @Test
    public void editProfileSendsTheFieldsAndPicture() throws Exception {
        signIn();
        ActivityController<UserProfileActivity> profile = Robolectric.buildActivity(UserProfileActivity.class).setup();
        profile.get().findViewById(R.id.user_profile_edit).performClick();
        profile.pause();
        ActivityController<EditProfileActivity> editing = Robolectric.buildActivity(EditProfileActivity.class, nextStarted()).setup();
        EditProfileActivity edit = editing.get();
        assertEquals("Tomas", t(edit, R.id.edit_profile_fullname));
        assertEquals("812345678", t(edit, R.id.edit_profile_primary_no));
        assertEquals("813456789", t(edit, R.id.edit_profile_secondary_no));

        // Pix opens its screen, which asks the system picker for a content Uri
        edit.findViewById(R.id.edit_profile_user_img).performClick();
        IntentForResult toPix = shadowOf(edit).getNextStartedActivityForResult();
        PixActivity pix = Robolectric.buildActivity(PixActivity.class, toPix.intent).setup().get();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/picked/1");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        IntentForResult toPicker = shadowOf(pix).getNextStartedActivityForResult();
        shadowOf(pix).receiveResult(toPicker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(edit).receiveResult(toPix.intent, shadowOf(pix).getResultCode(), shadowOf(pix).getResultIntent());
        ImageView picture = edit.findViewById(R.id.edit_profile_user_img);
        assertEquals(7, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        edit = editing.recreate().get();   // low memory: the screen is made again, the picture kept

        ((EditText) edit.findViewById(R.id.edit_profile_fullname)).setText("Tomas K");
        ((EditText) edit.findViewById(R.id.edit_profile_email)).setText("tomas@example.com");
        edit.findViewById(R.id.edit_profile_done).performClick();
        assertEquals("User Profile Update Successfully.", waitForSnackbar(edit));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(edit.isFinishing());
        JsonObject stored = server.driver(1);
        assertEquals("Tomas K", stored.get("name").getAsString());
        assertEquals("tomas@example.com", stored.get("email").getAsString());
        assertEquals("+264 812345678", stored.get("primary_number").getAsString());
        assertEquals("+264 813456789", stored.get("secondary_number").getAsString());
        String url = server.url() + "/storage/profile/" + stored.get("profile_pic").getAsString();
        try (Response served = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertArrayEquals(png.toByteArray(), served.body().bytes());
        }
        profile.resume();
        assertEquals("Tomas K", t(profile.get(), R.id.user_profile_user_name));
    }

    @Test
    public void helpOpensTheTermsAndGmail() throws Exception {
        ComponentName gmail = new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
        for (ComponentName mail : new ComponentName[]{new ComponentName("org.other.mail", "org.other.mail.Compose"), gmail}) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addDataType("text/html");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
        }
        HelpActivity help = fromDrawer(R.id.ll_help, HelpActivity.class);
        help.findViewById(R.id.ll_tac).performClick();
        WebviewActivity terms = follow(WebviewActivity.class);
        assertEquals(server.url() + "/terms", shadowOf((WebView) terms.findViewById(R.id.wv_webview)).getLastLoadedUrl());

        help.findViewById(R.id.ll_contactus).performClick();
        Intent mail = nextStarted();
        assertEquals(gmail, mail.getComponent());
        assertArrayEquals(new String[]{"contact@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void notificationOpensTheSplash() throws Exception {
        new NotificationHelper(app).createNotification("New hike", "A customer is waiting");
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("New hike", String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("A customer is waiting", String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TEXT)));
        posted.contentIntent.send();
        follow(SplashActivity.class);
    }

    // ---- the rules these rest on

    @Test
    public void historyRowsShowLocalTwelveHourTimeTheAmountAndTheCompanyMark() {
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        Locale.setDefault(Locale.US);
        try {
            String json = "{data:{data:[{id:7,created_at:'2020-01-05 23:30:00',free_or_not:1,userinfo:{}},"
                    + "{id:8,created_at:'2020-07-01 10:05:00',free_or_not:0,paymentinfo:{total_charges:''},userinfo:{}},"
                    + "{id:9,created_at:'2020-07-01 22:00:00',paymentinfo:{total_charges:'150'},userinfo:{}}]}}";
            ArrayList<HikeHistoryPojo.Data.Datum> rides = new Gson().fromJson(json, HikeHistoryPojo.class).data.data;
            YourHikeAdapter adapter = new YourHikeAdapter(rides, ride -> { });
            String[][] expected = {{"Mon,Jan,06,2020 01:30 AM", "N$ 0"}, {"Wed,Jul,01,2020 12:05 PM", "N$0"},
                    {"Thu,Jul,02,2020 12:00 AM", "N$150"}};
            YourHikeAdapter.MyHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
            for (int i = 0; i < 3; i++) {   // one row, recycled for each ride
                adapter.onBindViewHolder(holder, i);
                assertEquals(expected[i][0], holder.getRi_date().getText().toString());
                assertEquals(expected[i][1], holder.getRi_amount().getText().toString());
                assertEquals(i == 0, holder.getRi_pay_type().getDrawable() != null);
            }
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }

    @Test
    public void storedNullsAndCountryCodesRoundTripThroughTheProfile() throws Exception {
        signIn();
        MySharedPreference prefs = new MySharedPreference(app);
        JSONObject user = new JSONObject(prefs.getString(prefs.USER_DATA)).put("name", JSONObject.NULL)
                .put("created_at", JSONObject.NULL).put("primary_number", "+27 821234567").put("secondary_number", JSONObject.NULL);
        prefs.putString(prefs.USER_DATA, user.toString());
        UserProfileActivity profile = launch(UserProfileActivity.class);
        assertEquals("driver1", t(profile, R.id.user_profile_user_name));
        assertEquals("", t(profile, R.id.user_profile_joindate));
        assertEquals("", t(profile, R.id.user_profile_user_secondary_no));

        prefs.putString(prefs.USER_DATA, user.put("secondary_number", "+49 1701234567").toString());
        EditProfileActivity edit = launch(EditProfileActivity.class);
        assertEquals("driver1", t(edit, R.id.edit_profile_fullname));
        assertEquals("821234567", t(edit, R.id.edit_profile_primary_no));
        assertEquals("27", ((CountryCodePicker) edit.findViewById(R.id.ep_p_ccp)).getSelectedCountryCode());
        assertEquals("1701234567", t(edit, R.id.edit_profile_secondary_no));
        assertEquals("49", ((CountryCodePicker) edit.findViewById(R.id.ep_ccp)).getSelectedCountryCode());
        edit.findViewById(R.id.edit_profile_done).performClick();   // no picture picked
        waitForSnackbar(edit);
        JsonObject stored = server.driver(1);
        assertEquals("+27 821234567", stored.get("primary_number").getAsString());
        assertEquals("+49 1701234567", stored.get("secondary_number").getAsString());
        assertEquals("", stored.get("profile_pic").getAsString());
    }
}
