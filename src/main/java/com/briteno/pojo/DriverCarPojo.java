/*
 * Holds one driver's identity, status and position as read from JSON by Gson, plus slots for a
 * Google Maps Marker and an AnimateMarker that stay null until code sets them. Latitude and
 * longitude are strings, so they need parsing before use as coordinates.
 */
package com.briteno.pojo;

import com.google.android.gms.maps.model.Marker;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.briteno.utils.AnimateMarker;

public class DriverCarPojo {

    @SerializedName("id")
    @Expose
    public Integer id;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("surname")
    @Expose
    public String surname;
    @SerializedName("username")
    @Expose
    public String username;
    @SerializedName("latitude")
    @Expose
    public String latitude;
    @SerializedName("longitude")
    @Expose
    public String longitude;
    @SerializedName("status")
    @Expose
    public Integer status;
    @SerializedName("carMarker")
    @Expose
    public Marker carMarker = null;

    @SerializedName("animateMarker")
    @Expose
    public AnimateMarker animateMarker = null;

}
