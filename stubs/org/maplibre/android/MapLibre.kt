/*
 * Stand-in for the MapLibre map (a renderer with native code; see README): nothing to set up.
 */
package org.maplibre.android

import android.content.Context

object MapLibre {
    @JvmStatic
    fun getInstance(context: Context): MapLibre = this
}
