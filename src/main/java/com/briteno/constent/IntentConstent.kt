/*
 * A single shared string constant whose value repeats its name.
 */
package com.briteno.constent

object IntentConstent {
    const val RIDE_HISTORY_DATA = "RIDE_HISTORY_DATA"
}
