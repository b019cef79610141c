package com.briteno.utils

/** Result of Utils.CheckMultiplePermisions. */
interface PermissionListner {
    fun OnPermissionGranted()
    fun OnPermsionDenied()
}
