package com.briteno.webservices;

/**
 * Server addresses. The system properties "briteno.server" and "briteno.maps" are read once, when
 * this class is first loaded, so they must be set before that.
 */
public class ApiClass {
    public static final String BASE_URL = System.getProperty("briteno.server", "https://rides.example:3000");
    public static final String MAPS_URL = System.getProperty("briteno.maps", "https://maps.googleapis.com");

    private static final String API = BASE_URL + "/api/";

    public static final String login = API + "login";
    public static final String forgotpassword = API + "forgotpassword";
    public static final String getridehistory = API + "getridehistory";
    public static final String summeryofdriver = API + "summeryofdriver";
    public static final String checkCustomer = API + "checkCustomer";
    public static final String updateProfile = API + "updateProfile";
    public static final String checkthecouponcode = API + "checkthecouponcode";
    public static final String getNearByDriver = API + "getNearByDriver";
    public static final String getCharge = API + "getCharge";
    public static final String tocreateridebydriver = API + "tocreateridebydriver";
    public static final String Togiverating = API + "Togiverating";
    public static final String getuseronlinetime = API + "getuseronlinetime";
    public static final String updatedailytime = API + "updatedailytime";

    public static final String termsAndConditions = BASE_URL + "/terms";
    public static final String PROFILE_IMAGE_BASE_URL = BASE_URL + "/storage/profile/";
    public static final String VEHICLE_IMAGE_BASE_URL = BASE_URL + "/storage/vehicle/";
}
