/*
 * Stand-in for the MapLibre map (a renderer with native code; see README): the camera, and the
 * move that fits bounds into the view.
 */
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Projection
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min

/** bearing: the direction, in degrees clockwise from north, that points up the view. */
class CameraPosition(val target: LatLng, val zoom: Double, val bearing: Double)

fun interface CameraUpdate {
    fun getCameraPosition(map: MapLibreMap): CameraPosition
}

object CameraUpdateFactory {
    /** North up, centred on the bounds, at the largest zoom that keeps them padding pixels inside. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { map ->
        val west = Projection.worldX(bounds.longitudeWest, 0.0)
        val east = Projection.worldX(bounds.longitudeEast, 0.0)
        val north = Projection.worldY(bounds.latitudeNorth, 0.0)
        val south = Projection.worldY(bounds.latitudeSouth, 0.0)
        val fit = min(
            max(1, map.width - 2 * padding) / max(east - west, 1e-9),
            max(1, map.height - 2 * padding) / max(south - north, 1e-9),
        )
        val center = Projection.fromWorld((west + east) / 2, (north + south) / 2, 0.0)
        CameraPosition(center, log2(fit).coerceIn(0.0, 22.0), 0.0)
    }
}
