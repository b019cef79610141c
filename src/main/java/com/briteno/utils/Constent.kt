package com.briteno.utils

object Constent {
    // Intent extra keys
    const val CHECK_PIN = "CHECK_PIN"
    const val COUPON_DISCOUNT = "COUPON_DISCOUNT"
    const val PAYMENT_COLLECTED = "PAYMENT_COLLECTED"
    /** Its values are "check_pin" and "User_profile". */
    const val PIN_REQUEST_FOR = "PIN_REQUEST_FOR"
    const val RIDE_DATA = "RIDE_DATA"
    const val RIDE_REQUEST_DATA = "RIDE_REQUEST_DATA"
    const val RIDE_REQUEST_FROM = "RIDE_REQUEST_FROM"

    // Ride statuses, as the server's socket events use them
    const val RIDE_REQUESTED = 0
    const val RIDE_ACCEPT = 1
    const val RIDE_START = 3
    const val RIDE_COMPLETE = 4

    @JvmField
    val DEFAULT_ZOOM_LEVEL: Double? = 16.0
}
