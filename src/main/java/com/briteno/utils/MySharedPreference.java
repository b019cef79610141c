package com.briteno.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file. The keys are instance fields because callers read them through
 * an instance; MyApplication also uses "user_id", "online_status" and "activate_status" as
 * literals, so those values must not change.
 */
public class MySharedPreference {
    public final String ACCESS_TOKEN = "access_token";
    public final String USER_DATA = "user_data";
    public final String USER_ID = "user_id";
    public final String ONLINE_STATUS = "online_status";
    public final String ACTIVATE_STATUS = "activate_status";

    public final SharedPreferences sharedPreferences;

    public MySharedPreference(Context context) {
        sharedPreferences = context.getSharedPreferences("briteno", Context.MODE_PRIVATE);
    }

    /** "" when the key is absent. */
    public String getString(String key) {
        return sharedPreferences.getString(key, "");
    }

    public void putString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    /** 0 when the key is absent. */
    public long getLong(String key) {
        return sharedPreferences.getLong(key, 0);
    }

    public void putLong(String key, long value) {
        sharedPreferences.edit().putLong(key, value).apply();
    }
}
