/*
 * Stand-in for the DJI SDK's native helper (a device SDK these machines lack; see README). The
 * real helper loads native code on a phone; here there is nothing to load.
 */
package com.cySdkyc.clx

import android.app.Application

object Helper {
    @JvmStatic
    fun install(application: Application) = Unit
}
