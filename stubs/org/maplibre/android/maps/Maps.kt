/*
 * Stand-in for the MapLibre map (a renderer with native code; see README). MapView is a plain
 * view that draws nothing; its map's projection is Web Mercator, putting the camera's target at
 * the centre of the view at the camera's zoom (512 px wide world at zoom 0) and bearing.
 */
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tan

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val map = MapLibreMap(this)

    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)

    /**
     * These lifecycle methods have empty bodies in this stub and ignore their arguments, unlike
     * MapLibre's MapView, whose lifecycle calls create, start, pause, stop and release the native
     * map renderer; calling them or not changes nothing here.
     */
    fun onCreate(savedInstanceState: Bundle?) = Unit
    fun onStart() = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onStop() = Unit
    fun onDestroy() = Unit
}

class MapLibreMap internal constructor(private val view: View) {
    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    private val moveListeners = CopyOnWriteArrayList<OnCameraMoveListener>()

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 1.0, 0.0)
        private set

    val projection: Projection get() = Projection(cameraPosition, view.width, view.height)

    internal val width get() = view.width
    internal val height get() = view.height

    fun addOnCameraMoveListener(listener: OnCameraMoveListener) {
        moveListeners += listener
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.getCameraPosition(this)
        moveListeners.forEach { it.onCameraMove() }
    }
}

class Projection internal constructor(private val camera: CameraPosition, private val width: Int, private val height: Int) {
    private val cosB = cos(Math.toRadians(camera.bearing))
    private val sinB = sin(Math.toRadians(camera.bearing))
    private val centerX = worldX(camera.target.longitude, camera.zoom)
    private val centerY = worldY(camera.target.latitude, camera.zoom)

    fun toScreenLocation(latLng: LatLng): PointF {
        val dx = worldX(latLng.longitude, camera.zoom) - centerX
        val dy = worldY(latLng.latitude, camera.zoom) - centerY
        return PointF(
            (width / 2.0 + dx * cosB + dy * sinB).toFloat(),
            (height / 2.0 - dx * sinB + dy * cosB).toFloat(),
        )
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val sx = point.x - width / 2.0
        val sy = point.y - height / 2.0
        return fromWorld(centerX + sx * cosB - sy * sinB, centerY + sx * sinB + sy * cosB, camera.zoom)
    }

    internal companion object {
        private fun worldSize(zoom: Double) = 512.0 * 2.0.pow(zoom)

        fun worldX(longitude: Double, zoom: Double) = (longitude + 180.0) / 360.0 * worldSize(zoom)

        fun worldY(latitude: Double, zoom: Double): Double {
            val phi = Math.toRadians(latitude)
            return (1.0 - ln(tan(phi) + 1.0 / cos(phi)) / PI) / 2.0 * worldSize(zoom)
        }

        fun fromWorld(x: Double, y: Double, zoom: Double): LatLng {
            val size = worldSize(zoom)
            val latitude = Math.toDegrees(2.0 * atan(exp(PI * (1.0 - 2.0 * y / size))) - PI / 2.0)
            return LatLng(latitude, x / size * 360.0 - 180.0)
        }
    }
}
