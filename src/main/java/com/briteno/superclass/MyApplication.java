/*
 * Application singleton that holds app-wide state: the user's position, price strings, the
 * nearby-driver list, a cached online status and an in-memory list of ride records keyed by ride
 * id. onCreate starts Crashlytics, networking and analytics and registers for preference changes
 * so OnlineStatus follows the stored online_status value. A Socket.IO connection is built lazily
 * by getSocket, which attaches listeners that turn server events into broadcasts on the shared
 * str_socket_receiver intent, tagged by a socket_event extra.
 */
package com.briteno.superclass;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.crashlytics.android.Crashlytics;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.briteno.pojo.DriverCarPojo;
import com.briteno.pojo.RideDataPojo;
import com.briteno.utils.MySharedPreference;
import com.briteno.webservices.ApiClass;

import io.fabric.sdk.android.Fabric;

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static String str_socket_receiver = "com.briteno.socketListener";
    public static String str_notification_event_receiver = "com.briteno.notificationEventListener";
    public double ownLatitude = 0;
    public double ownLongitude = 0;
    public String eco_5_L = "";
    public String eco_5_M = "";
    public String eco_10_M = "";
    public String pri_5_L = "";
    public String pri_5_M = "";
    public String pri_10_M = "";
    public String oshakti_min_price = "";
    public String oshakti_max_price = "";
    public String oshakti_price3 = "";
    public String oshakti_price4 = "";
    public boolean isInRideRequest = false;
    public int Km_5 = 5 * 1000;
    public int Km_10 = 10 * 1000;
    public int OnlineStatus = 0;
    public ArrayList<DriverCarPojo> nearByDriveList = new ArrayList<>();
    MySharedPreference mySharedPreference;
    /**
     * One intent reused by every socket handler; each broadcast carries whichever socket_event
     * value was put last.
     */
    Intent intent;
    private Socket mSocket;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ArrayList<RideDataPojo> rideDataList = new ArrayList<>();

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Balances the listener registration done in onCreate.
        mySharedPreference.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mySharedPreference = new MySharedPreference(this);
        // Stored as a long and narrowed to int; read before registering the listener so the field
        // holds a value from the start.
        OnlineStatus = (int) mySharedPreference.getLong("online_status");
        mySharedPreference.sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        Fabric.with(this, new Crashlytics());
        AndroidNetworking.initialize(getApplicationContext());
        intent = new Intent(str_socket_receiver);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    // Socket setup
    private void initSocket() {
        // The socket is identified by the user id alone, so it needs no phone-state permission.
        if (mSocket == null) {
            IO.Options opts = new IO.Options();
            // forceNew false lets the client reuse an existing manager for the same URL instead of
            // opening a new connection.
            opts.forceNew = false;
            String user_id = new MySharedPreference(this).getString("user_id");

            try {
                mSocket = IO.socket(ApiClass.BASE_URL + "/?user_id=" + user_id + "&device_id=" + user_id, opts);
            } catch (URISyntaxException e) {
                // Rethrown unchecked, so a malformed BASE_URL or user id surfaces as a
                // RuntimeException from getSocket.
                throw new RuntimeException(e);
            }
        }
    }

    public Socket getSocket() {
        // Listeners are attached only when the socket is built here.
        if (mSocket == null) {
            initSocket();
            setSocketListener();
        }
        // A socket installed through setSocket is returned as is, without these listeners or a
        // connect call.
        return mSocket;
    }

    public void setSocket(Socket socket) {
        this.mSocket = socket;
    }

    // Socket Listener
    public void setSocketListener() {
        // Registers each handler, then connects, so the handlers are in place before the first
        // connect event arrives.
        mSocket
                .on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        intent.putExtra("socket_event", "connect");
                        sendBroadcast(intent);
                    }
                })
                .on("onactivateanddeactivate", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // The Toast is posted to the main looper because socket callbacks may run
                        // on the client's own thread.
                        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> Toast.makeText(MyApplication.this, args[0].toString(), Toast.LENGTH_SHORT).show());
                        try {
                            JSONObject obj = new JSONObject(args[0].toString());
                            // Only a message for the logged-in user updates activate_status; the
                            // broadcast below is sent either way, even after a JSON error.
                            if (mySharedPreference.getString("user_id").equals(obj.getString("user_id"))) {
                                mySharedPreference.putString("activate_status", obj.getString("activate_status"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        intent.putExtra("socket_event", "onactivateanddeactivate");
                        sendBroadcast(intent);
                    }
                })
                .on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        intent.putExtra("socket_event", "disconnect");
                        sendBroadcast(intent);
                    }
                })
                .on("selfdisconnect", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        intent.putExtra("socket_event", "selfdisconnect");
                        sendBroadcast(intent);
                    }
                })
                .on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // Only sets the extra on the shared intent; no broadcast is sent from this
                        // handler.
                        intent.putExtra("socket_event", "connect");
                    }
                });
        mSocket.connect();
    }

    /**
     * Returns the live list, so callers' changes affect the application's copy directly.
     */
    public ArrayList<RideDataPojo> getRideDataList() {
        return rideDataList;
    }

    /**
     * Upsert by ride id: a known id is replaced in place, keeping its position, and a new id is
     * appended. E.g. ids ["7", "9"] plus a new record for "9" gives ["7", "9'"], while one for "4"
     * gives ["7", "9", "4"].
     */
    public void saveIntoArrayList(RideDataPojo rideData) {
        boolean isIndexExist = false;
        for (int i = 0; i < rideDataList.size(); i++) {
            if (rideDataList.get(i).getRide_id().equals(rideData.getRide_id())) {
                isIndexExist = true;
                break;
            }
        }
        if (isIndexExist) {
            updateIntoArrayList(rideData);
        } else {
            rideDataList.add(rideData);
        }
    }

    public void updateIntoArrayList(RideDataPojo rideData) {
        for (int i = 0; i < rideDataList.size(); i++) {
            if (rideDataList.get(i).getRide_id().equals(rideData.getRide_id())) {
                rideDataList.set(i, rideData);
                break;
            }
        }
    }

    /**
     * Removes only the first record whose ride id matches and returns whether one was found.
     */
    public boolean deleteIntoArrayList(RideDataPojo rideData) {
        boolean isExist = false;
        for (int i = 0; i < rideDataList.size(); i++) {
            if (rideDataList.get(i).getRide_id().equals(rideData.getRide_id())) {
                rideDataList.remove(i);
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    /**
     * Returns the index of the first match, or 0 when no ride matches, the same as a match at the
     * first slot.
     */
    public int getRideDataPostion(RideDataPojo rideData) {
        int position = 0;
        for (int i = 0; i < rideDataList.size(); i++) {
            if (rideDataList.get(i).getRide_id().equals(rideData.getRide_id())) {
                position = i;
                break;
            }
        }
        return position;
    }

    public boolean deleteIntoArrayList(String rideId) {
        boolean isExist = false;
        for (int i = 0; i < rideDataList.size(); i++) {
            if (rideDataList.get(i).getRide_id().equals(rideId)) {
                rideDataList.remove(i);
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    /**
     * Returns null when no ride has this id.
     */
    public RideDataPojo getRidePojo(String rideId) {
        RideDataPojo rideDataPojo = null;
        for (int i = 0; i < rideDataList.size(); i++) {
            if (rideDataList.get(i).getRide_id().equals(rideId)) {
                rideDataPojo = rideDataList.get(i);
                break;
            }
        }
        return rideDataPojo;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        MySharedPreference mySharedPreference = new MySharedPreference(MyApplication.this);
        OnlineStatus = (int) mySharedPreference.getLong("online_status");
    }
}
