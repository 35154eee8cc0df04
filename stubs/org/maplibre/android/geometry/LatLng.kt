/*
 * Stand-in for the MapLibre map (a renderer with native code; see README): positions and bounds.
 */
package org.maplibre.android.geometry

class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    class Builder {
        private val points = mutableListOf<LatLng>()

        fun includes(latLngs: List<LatLng>) = apply { points += latLngs }

        fun build() = LatLngBounds(
            points.maxOf { it.latitude },
            points.maxOf { it.longitude },
            points.minOf { it.latitude },
            points.minOf { it.longitude },
        )
    }
}
