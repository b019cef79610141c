/*
 * Models a paged ride-history response for Gson: a message, then a Data page whose data list holds
 * one Datum per ride, each carrying its payment record and a user profile. Every level implements
 * Serializable so the whole tree can go through Java serialization, and every field carries
 * @Expose so it survives a Gson built with excludeFieldsWithoutExposeAnnotation. Boxed types
 * (Integer, Float, Double) stay null when a key is absent, so readers must null-check before
 * unboxing.
 */
package com.briteno.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class HikeHistoryPojo implements Serializable {

    @SerializedName("message")
    @Expose
    public String message;
    @SerializedName("data")
    @Expose
    public Data data;

    /**
     * One page of results; the rides themselves sit in the nested data list, and the remaining
     * fields describe where this page falls in the full result set.
     */
    public class Data implements Serializable {

        @SerializedName("current_page")
        @Expose
        public Integer currentPage;
        /**
         * Stays null when the JSON has no data key; an empty JSON array yields an empty list
         * instead.
         */
        @SerializedName("data")
        @Expose
        public ArrayList<Datum> data = null;
        @SerializedName("from")
        @Expose
        public Integer from;
        @SerializedName("last_page")
        @Expose
        public Integer lastPage;
        /**
         * Typed Object because the page URLs may be a string or JSON null; Gson fills Object
         * fields with a String, Double, Boolean, List or map as the JSON dictates, so cast only
         * after an instanceof check.
         */
        @SerializedName("next_page_url")
        @Expose
        public Object nextPageUrl;
        @SerializedName("path")
        @Expose
        public String path;
        @SerializedName("per_page")
        @Expose
        public Integer perPage;
        @SerializedName("prev_page_url")
        @Expose
        public Object prevPageUrl;
        @SerializedName("to")
        @Expose
        public Integer to;
        @SerializedName("total")
        @Expose
        public Integer total;

        /**
         * One ride record: pickup and destination as string coordinates plus addresses, status and
         * timing, with nested payment and user details.
         */
        public class Datum implements Serializable {

            @SerializedName("id")
            @Expose
            public Integer id;
            @SerializedName("user_id")
            @Expose
            public Integer userId;
            @SerializedName("driver_id")
            @Expose
            public Integer driverId;
            /**
             * Pickup and destination coordinates are strings; parse them before building map
             * positions.
             */
            @SerializedName("pick_lat")
            @Expose
            public String pickLat;
            @SerializedName("pick_long")
            @Expose
            public String pickLong;
            @SerializedName("des_lat")
            @Expose
            public String desLat;
            @SerializedName("des_long")
            @Expose
            public String desLong;
            /**
             * Kept as a raw string; any list format inside it is not parsed here.
             */
            @SerializedName("rejected_driver_id")
            @Expose
            public String rejectedDriverId;
            @SerializedName("status")
            @Expose
            public Integer status;
            @SerializedName("created_at")
            @Expose
            public String createdAt;
            /**
             * Object for the same reason as the page URLs: the value may be null or a string, and
             * Gson picks the Java type at parse time.
             */
            @SerializedName("updated_at")
            @Expose
            public Object updatedAt;
            @SerializedName("getmyrides")
            @Expose
            public Integer getmyrides;
            @SerializedName("paymentinfo")
            @Expose
            public Paymentinfo paymentinfo;
            @SerializedName("userinfo")
            @Expose
            public userinfo userinfo;
            @SerializedName("pic_address")
            @Expose
            public String picAddress;
            @SerializedName("des_address")
            @Expose
            public String desAddress;
            @SerializedName("ride_time_uses")
            @Expose
            public String rideTimeUses;
            @SerializedName("free_or_not")
            @Expose
            public Integer freeOrNot;
            @SerializedName("ride_type")
            @Expose
            public String rideType;

            /**
             * Payment summary for the ride. rideDistance is a Double and accepts fractional
             * values, while totalDiscount is an Integer, so a fractional discount such as 2.5
             * fails Gson parsing; totalCharges and totalRideTime are strings and need parsing
             * before arithmetic.
             */
            public class Paymentinfo implements Serializable {

                @SerializedName("id")
                @Expose
                public Integer id;
                @SerializedName("ride_id")
                @Expose
                public Integer rideId;
                @SerializedName("driver_id")
                @Expose
                public Integer driverId;
                @SerializedName("ride_distance")
                @Expose
                public Double rideDistance;
                @SerializedName("total_ride_time")
                @Expose
                public String totalRideTime;
                @SerializedName("total_charges")
                @Expose
                public String totalCharges;
                @SerializedName("total_discount")
                @Expose
                public Integer totalDiscount;
                @SerializedName("created_at")
                @Expose
                public String createdAt;
                @SerializedName("updated_at")
                @Expose
                public Object updatedAt;

            }

            /**
             * Profile of a user tied to the ride, including vehicle, licence, bank and rating
             * data; this lower-case class is the type Gson instantiates for the userinfo key.
             */
            public class userinfo implements Serializable {

                @SerializedName("id")
                @Expose
                public Integer id;
                @SerializedName("username")
                @Expose
                public String username;
                @SerializedName("name")
                @Expose
                public String name;
                @SerializedName("surname")
                @Expose
                public String surname;
                /**
                 * Object-typed like the other nullable fields: may hold null or any JSON value as
                 * its matching Java type.
                 */
                @SerializedName("vehicle_pic")
                @Expose
                public Object vehiclePic;
                @SerializedName("email")
                @Expose
                public String email;
                @SerializedName("bank_name")
                @Expose
                public String bankName;
                @SerializedName("account_number")
                @Expose
                public String accountNumber;
                @SerializedName("model_name")
                @Expose
                public String modelName;
                @SerializedName("model_year")
                @Expose
                public String modelYear;
                @SerializedName("primary_number")
                @Expose
                public String primaryNumber;
                @SerializedName("secondary_number")
                @Expose
                public Object secondaryNumber;
                @SerializedName("vehicle_number")
                @Expose
                public String vehicleNumber;
                @SerializedName("residential_address")
                @Expose
                public String residentialAddress;
                @SerializedName("licence_number")
                @Expose
                public String licenceNumber;
                @SerializedName("identification_id")
                @Expose
                public String identificationId;
                @SerializedName("licence_expire_date")
                @Expose
                public String licenceExpireDate;
                @SerializedName("tpc_number")
                @Expose
                public String tpcNumber;
                /**
                 * Location coordinates as strings, same as the ride's pick and destination fields.
                 */
                @SerializedName("latitude")
                @Expose
                public String latitude;
                @SerializedName("longitude")
                @Expose
                public String longitude;
                @SerializedName("role")
                @Expose
                public Integer role;
                @SerializedName("available")
                @Expose
                public Integer available;
                @SerializedName("status")
                @Expose
                public Integer status;
                @SerializedName("profile_pic")
                @Expose
                public String profilePic;
                @SerializedName("created_at")
                @Expose
                public String createdAt;
                @SerializedName("updated_at")
                @Expose
                public String updatedAt;
                @SerializedName("active")
                @Expose
                public Integer active;
                @SerializedName("agreement")
                @Expose
                public Object agreement;
                @SerializedName("firebase_token")
                @Expose
                public Object firebaseToken;
                /**
                 * Ratings are Float, so fractional scores parse; null if the key is missing.
                 */
                @SerializedName("driving_rating")
                @Expose
                public Float drivingRating;
                @SerializedName("friendly_rating")
                @Expose
                public Float friendlyRating;
                @SerializedName("last_paid_ride")
                @Expose
                public Integer lastPaidRide;
                /**
                 * Ride counters split by economy and priority type, each with a separate _driver
                 * variant.
                 */
                @SerializedName("economy_ride_count")
                @Expose
                public Integer economyRideCount;
                @SerializedName("priority_ride_count")
                @Expose
                public Integer priorityRideCount;
                @SerializedName("economy_ride_count_driver")
                @Expose
                public Integer economyRideCountDriver;
                @SerializedName("priority_ride_count_driver")
                @Expose
                public Integer priorityRideCountDriver;
                /**
                 * A string, not a number, so any duration format is kept as sent.
                 */
                @SerializedName("total_time_escorting_customers")
                @Expose
                public String totalTimeEscortingCustomers;

            }

        }

    }

}
