/*
 * Shows a drone's live camera feed on a SurfaceView and polls flight telemetry from the DJI
 * key-value SDK every 500 ms, reporting both through a Callback. start registers a surface
 * callback and a camera-availability listener, then starts the poll loop; stop undoes each of
 * these. The camera is bound only once three things are known: a camera index, a surface and a
 * nonzero surface size. The surface and listener callbacks may arrive in either order, so both
 * call the binding step. Telemetry is read fresh on each tick, and derived home distance and
 * bearing values fall back to NaN when a coordinate is missing.
 */
package com.priratra.arcadastral

import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import dji.sdk.keyvalue.key.AirLinkKey
import dji.sdk.keyvalue.key.BatteryKey
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.key.ProductKey
import dji.sdk.keyvalue.key.RemoteControllerKey
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.sdk.keyvalue.value.common.LocationCoordinate2D
import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.sdk.keyvalue.value.common.Velocity3D
import dji.sdk.keyvalue.value.flightcontroller.GPSSignalLevel
import dji.sdk.keyvalue.value.flightcontroller.RemoteControllerFlightMode
import dji.sdk.keyvalue.value.product.ProductType
import dji.v5.manager.KeyManager
import dji.v5.manager.datacenter.MediaDataCenter
import dji.v5.manager.interfaces.ICameraStreamManager
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class DroneDashboardController(
    private val surfaceView: SurfaceView,
    private val callback: Callback,
) {
    /**
     * Receives every result and error from this controller; telemetry read failures are also
     * reported through onCameraStatus.
     */
    interface Callback {
        fun onTelemetry(data: Telemetry)
        fun onCameraStatus(message: String)
    }

    /**
     * One polling snapshot: Int fields hold -1 when their key has no value, and most Double fields
     * hold NaN when unknown, which number renders as "--".
     */
    data class Telemetry(
        val aircraftConnected: Boolean,
        val rcConnected: Boolean,
        val product: String,
        val batteryPercent: Int,
        val satelliteCount: Int,
        val gpsSignalLevel: GPSSignalLevel,
        val rcAircraftSignalPercent: Int,
        val remoteControllerFlightMode: String,
        val latitude: Double,
        val longitude: Double,
        val homeLatitude: Double,
        val homeLongitude: Double,
        val relativeAltitudeM: Double,
        val homeDistanceM: Double,
        val homeBearingDeg: Double,
        val homeRelativeBearingDeg: Double,
        val headingDeg: Double,
        val horizontalSpeedMs: Double,
        val verticalSpeedMs: Double,
    )

    /**
     * Posts the poll loop on the main thread; pollTask reposts itself here until running turns
     * false.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val keyManager = KeyManager.getInstance()
    private var streamManager: ICameraStreamManager? = null
    private var streamSurface: Surface? = null
    /**
     * Stay 0 until surfaceChanged reports a size, and bindCameraSurface does nothing while either
     * is 0.
     */
    private var streamWidth = 0
    private var streamHeight = 0
    /**
     * UNKNOWN means no camera is chosen yet, which also blocks binding.
     */
    private var selectedCamera: ComponentIndexType = ComponentIndexType.UNKNOWN
    private var running = false

    fun start() {
        // Guards against registering the listeners twice and starting a second poll loop.
        if (running) return
        running = true
        surfaceView.holder.addCallback(surfaceCallback)
        // A surface that outlived the last stop raises no new surface events, so it is taken
        // up here.
        streamSurface = surfaceView.holder.surface?.takeIf { it.isValid }
        try {
            streamManager = MediaDataCenter.getInstance().cameraStreamManager
            streamManager?.addAvailableCameraUpdatedListener(cameraListener)
            callback.onCameraStatus("Camera: initializing…")
        } catch (t: Throwable) {
            callback.onCameraStatus("Camera unavailable: ${t.javaClass.simpleName}")
        }
        // The first read happens at once, and later reads follow at 500 ms intervals.
        mainHandler.post(pollTask)
    }

    fun stop() {
        // Clearing running and removing queued callbacks are both needed: a run already in
        // progress checks running in its finally block and so does not repost.
        running = false
        mainHandler.removeCallbacks(pollTask)
        try {
            val surface = streamSurface
            // Each release is wrapped separately, so one failing call does not skip the rest of
            // teardown.
            if (surface != null) streamManager?.removeCameraStreamSurface(surface)
        } catch (_: Throwable) {}
        try { streamManager?.removeAvailableCameraUpdatedListener(cameraListener) } catch (_: Throwable) {}
        try { surfaceView.holder.removeCallback(surfaceCallback) } catch (_: Throwable) {}
        streamSurface = null
        streamManager = null
        selectedCamera = ComponentIndexType.UNKNOWN
    }

    private val cameraListener = object : ICameraStreamManager.AvailableCameraUpdatedListener {
        override fun onAvailableCameraUpdated(availableCameraList: MutableList<ComponentIndexType>) {
            if (availableCameraList.isEmpty()) {
                selectedCamera = ComponentIndexType.UNKNOWN
                callback.onCameraStatus("Camera: waiting for aircraft stream")
                return
            }
            // LEFT_OR_MAIN is preferred when listed; otherwise the first listed camera is taken,
            // e.g. a list of only one other index selects that index.
            selectedCamera = if (availableCameraList.contains(ComponentIndexType.LEFT_OR_MAIN)) {
                ComponentIndexType.LEFT_OR_MAIN
            } else {
                availableCameraList.first()
            }
            callback.onCameraStatus("Camera: ${selectedCamera.name}")
            bindCameraSurface()
        }

        // Reports only when the selected camera's stream is enabled; a missing entry or false
        // stays silent.
        override fun onCameraStreamEnableUpdate(cameraStreamEnableMap: MutableMap<ComponentIndexType, Boolean>) {
            val active = cameraStreamEnableMap[selectedCamera] == true
            if (active) callback.onCameraStatus("Camera: live stream active")
        }
    }

    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            // Only the surface is recorded here, since the size comes later in surfaceChanged,
            // which performs the binding.
            streamSurface = holder.surface
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            streamSurface = holder.surface
            streamWidth = width
            streamHeight = height
            bindCameraSurface()
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            try { streamManager?.removeCameraStreamSurface(holder.surface) } catch (_: Throwable) {}
            // Clears the field only when it still refers to this surface, so a newer surface
            // recorded since then is kept.
            if (streamSurface == holder.surface) streamSurface = null
        }
    }

    /**
     * Attaches the surface to the selected camera at the current size, scaled with CENTER_INSIDE;
     * it returns quietly until the manager, surface, camera and size are all present.
     */
    private fun bindCameraSurface() {
        val manager = streamManager ?: return
        val surface = streamSurface ?: return
        val camera = selectedCamera
        if (camera == ComponentIndexType.UNKNOWN || streamWidth <= 0 || streamHeight <= 0) return
        try {
            manager.putCameraStreamSurface(
                camera,
                surface,
                streamWidth,
                streamHeight,
                ICameraStreamManager.ScaleType.CENTER_INSIDE,
            )
        } catch (t: Throwable) {
            callback.onCameraStatus("Camera bind error: ${t.javaClass.simpleName}")
        }
    }

    private val pollTask = object : Runnable {
        override fun run() {
            // A run still queued after stop exits without reading or reposting.
            if (!running) return
            try {
                callback.onTelemetry(readTelemetry())
            } catch (t: Throwable) {
                callback.onCameraStatus("Telemetry read error: ${t.javaClass.simpleName}")
            } finally {
                // Reposting in finally keeps the loop alive after a failed read.
                if (running) mainHandler.postDelayed(this, 500L)
            }
        }
    }

    /**
     * Reads each key with a fallback default, so a disconnected aircraft yields defaults instead
     * of failing.
     */
    private fun readTelemetry(): Telemetry {
        val connected = keyManager.getValue(KeyTools.createKey(FlightControllerKey.KeyConnection), false)
        val rcConnected = keyManager.getValue(
            KeyTools.createKey(RemoteControllerKey.KeyConnection, ComponentIndexType.LEFT_OR_MAIN),
            false,
        )
        val product = keyManager.getValue(KeyTools.createKey(ProductKey.KeyProductType), ProductType.UNKNOWN)
        val battery = keyManager.getValue(
            KeyTools.createKey(BatteryKey.KeyChargeRemainingInPercent, ComponentIndexType.LEFT_OR_MAIN),
            -1,
        )
        val satellites = keyManager.getValue(KeyTools.createKey(FlightControllerKey.KeyGPSSatelliteCount), -1)
        val gpsLevel = keyManager.getValue(KeyTools.createKey(FlightControllerKey.KeyGPSSignalLevel), GPSSignalLevel.UNKNOWN)
        // Clamped so any out-of-range value becomes -1 or 100.
        val rcQuality = keyManager.getValue(KeyTools.createKey(AirLinkKey.KeySignalQuality), -1).coerceIn(-1, 100)
        val rcMode = keyManager.getValue(
            KeyTools.createKey(FlightControllerKey.KeyRemoteControllerFlightMode),
            RemoteControllerFlightMode.P,
        )
        // The 0,0,0 default fails isValidCoordinate, which makes home distance and bearing NaN.
        val location = keyManager.getValue(
            KeyTools.createKey(FlightControllerKey.KeyAircraftLocation3D),
            LocationCoordinate3D(0.0, 0.0, 0.0),
        )
        val homeLocation = keyManager.getValue(
            KeyTools.createKey(FlightControllerKey.KeyHomeLocation),
            LocationCoordinate2D(0.0, 0.0),
        )
        val altitude = keyManager.getValue(KeyTools.createKey(FlightControllerKey.KeyAltitude), Double.NaN)
        val heading = keyManager.getValue(KeyTools.createKey(FlightControllerKey.KeyCompassHeading), Double.NaN)
        val velocity = keyManager.getValue(KeyTools.createKey(FlightControllerKey.KeyAircraftVelocity), Velocity3D())
        val aircraftLat = location.latitude
        val aircraftLon = location.longitude
        val aircraftHasFix = isValidCoordinate(aircraftLat, aircraftLon)
        val homeLat = homeLocation.latitude
        val homeLon = homeLocation.longitude
        val homeHasFix = isValidCoordinate(homeLat, homeLon)
        val homeDistance = if (aircraftHasFix && homeHasFix) {
            distanceMeters(aircraftLat, aircraftLon, homeLat, homeLon)
        } else {
            Double.NaN
        }
        val homeBearing = if (aircraftHasFix && homeHasFix) {
            bearingDegrees(aircraftLat, aircraftLon, homeLat, homeLon)
        } else {
            Double.NaN
        }
        // Needs both a home bearing and a compass heading; otherwise the relative bearing is NaN.
        val relativeHomeBearing = if (homeBearing.isFinite() && heading.isFinite()) {
            normalizeSignedDegrees(homeBearing - heading)
        } else {
            Double.NaN
        }
        // Ground speed from the x and y components, e.g. x 3 and y 4 give 5 m/s.
        val horizontalSpeed = sqrt(velocity.x.pow(2) + velocity.y.pow(2))
        // z is negated, so a z of -2.0 is reported as 2.0.
        val verticalSpeed = -velocity.z
        return Telemetry(
            aircraftConnected = connected,
            rcConnected = rcConnected,
            product = product.name.replace('_', ' '),
            batteryPercent = battery,
            satelliteCount = satellites,
            gpsSignalLevel = gpsLevel,
            rcAircraftSignalPercent = rcQuality,
            remoteControllerFlightMode = rcMode.name,
            latitude = aircraftLat,
            longitude = aircraftLon,
            homeLatitude = if (homeHasFix) homeLat else Double.NaN,
            homeLongitude = if (homeHasFix) homeLon else Double.NaN,
            relativeAltitudeM = altitude,
            homeDistanceM = homeDistance,
            homeBearingDeg = homeBearing,
            homeRelativeBearingDeg = relativeHomeBearing,
            headingDeg = heading,
            horizontalSpeedMs = horizontalSpeed,
            verticalSpeedMs = verticalSpeed,
        )
    }

    companion object {
        /**
         * Formats with Locale.US so the decimal separator is always a dot, e.g. number(12.345, 1,
         * " m") gives "12.3 m"; NaN or infinity gives "--".
         */
        fun number(value: Double, decimals: Int = 1, suffix: String = ""): String {
            if (!value.isFinite()) return "--"
            return String.format(Locale.US, "%.${decimals}f%s", value, suffix)
        }
    }

    /**
     * True when latitude is within ±90 and longitude within ±180, unless both are exactly 0.0;
     * e.g. (0.0, 10.0) passes and (0.0, 0.0) fails.
     */
    private fun isValidCoordinate(lat: Double, lon: Double): Boolean {
        return lat in -90.0..90.0 && lon in -180.0..180.0 && (lat != 0.0 || lon != 0.0)
    }

    /**
     * Initial great-circle bearing from point 1 to point 2; atan2 yields -180..180, and adding 360
     * before the remainder maps it to 0..360, e.g. -90 becomes 270.
     */
    private fun bearingDegrees(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val l1 = Math.toRadians(lat1)
        val l2 = Math.toRadians(lat2)
        val dLon = Math.toRadians(lon2 - lon1)
        val y = sin(dLon) * cos(l2)
        val x = cos(l1) * sin(l2) - sin(l1) * cos(l2) * cos(dLon)
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }

    /**
     * Maps any angle into -180 up to but not including 180; Kotlin's % keeps the sign of the
     * dividend, hence the correction. For bearing 10 minus heading 350: -340+180 = -160, plus 360
     * = 200, minus 180 = 20, so home lies 20° to the right.
     */
    private fun normalizeSignedDegrees(value: Double): Double {
        var result = (value + 180.0) % 360.0
        if (result < 0.0) result += 360.0
        return result - 180.0
    }

    /**
     * Haversine distance on a sphere with a 6371 km mean Earth radius.
     */
    private fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val earthRadiusM = 6371000.0
        val l1 = Math.toRadians(lat1)
        val l2 = Math.toRadians(lat2)
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) + cos(l1) * cos(l2) * sin(dLon / 2).pow(2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return earthRadiusM * c
    }
}
