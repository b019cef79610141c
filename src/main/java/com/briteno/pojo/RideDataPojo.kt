/*
 * Holds one ride as mutable fields with empty or zero defaults (ids, pickup and destination points
 * and addresses, type, price, status, creation time), plus an optional nested UserInfo record.
 */
package com.briteno.pojo

import com.briteno.utils.Constent
import java.io.Serializable

class RideDataPojo :Serializable{

    var ride_id = ""
    var customer_id = ""
    var user_id = ""
    var pick_lat = 0.0
    var pick_long = 0.0
    var des_lat = 0.0
    var des_long = 0.0
    var ride_type = ""
    var ridePrice = ""
    var rideStatus = Constent.RIDE_ACCEPT
    var pic_address = ""
    var des_address = ""
    var free_or_not = 0
    var rideDistence = 0
    var checked = false
    var rideCreateAt = ""

    var userInfo : UserInfo ? = null

    /**
     * Must itself be Serializable, or serializing a ride whose userInfo is set throws
     * NotSerializableException.
     */
    class UserInfo :Serializable {
        var id = ""
        var name = ""
        var surName = ""
        var userName = ""
        var primaryNumber = ""
        var secondaryNumber = ""
        var friendly_rating = ""
        var profile_pic = ""
    }
}
