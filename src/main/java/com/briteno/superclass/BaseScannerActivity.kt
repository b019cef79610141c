package com.briteno.superclass

import android.annotation.SuppressLint

/**
 * Base of the QR scanner screen; it shares everything with [BaseActivity].
 */
@SuppressLint("Registered")
open class BaseScannerActivity(isAlwayOn: Boolean) : BaseActivity(isAlwayOn)
