/*
 * Checks how DroneDashboardController derives telemetry and binds the camera, under Robolectric.
 * Each telemetry read builds a fresh controller, starts it, lets the looper run, stops it and
 * keeps the last Telemetry it reported, so the readings set beforehand are what it sees. Home
 * distance, home bearing, relative bearing and the RC signal clamp are each checked against worked
 * positions and values. A last test restarts a controller over a surface that stayed alive between
 * runs.
 */
package com.priratra.arcadastral

import android.view.SurfaceHolder
import android.view.SurfaceView
import dji.sdk.keyvalue.key.AirLinkKey
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.value.common.LocationCoordinate2D
import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DroneDashboardControllerTest {
    /**
     * Runs one start–idle–stop cycle of a new controller and returns the last Telemetry it
     * delivered; the !! fails the test if nothing arrived during that cycle.
     */
    private fun telemetry(): DroneDashboardController.Telemetry {
        var last: DroneDashboardController.Telemetry? = null
        val controller = DroneDashboardController(
            SurfaceView(RuntimeEnvironment.getApplication()),
            object : DroneDashboardController.Callback {
                override fun onTelemetry(data: DroneDashboardController.Telemetry) {
                    last = data
                }

                override fun onCameraStatus(message: String) = Unit
            },
        )
        controller.start()
        idle()
        controller.stop()
        return last!!
    }

    /**
     * Reports the aircraft position at zero altitude and the home point, each given as a latitude
     * to longitude pair.
     */
    private fun positions(aircraft: Pair<Double, Double>, home: Pair<Double, Double>) {
        aircraftReports(FlightControllerKey.KeyAircraftLocation3D, LocationCoordinate3D(aircraft.first, aircraft.second, 0.0))
        aircraftReports(FlightControllerKey.KeyHomeLocation, LocationCoordinate2D(home.first, home.second))
    }

    @Test
    fun homeDistanceAndBearingNeedBothFixesAndZeroZeroIsNone() {
        aircraftReports(FlightControllerKey.KeyAircraftLocation3D, LocationCoordinate3D(45.0, 7.0, 0.0))
        val noHome = telemetry()
        assertTrue(noHome.homeDistanceM.isNaN() && noHome.homeBearingDeg.isNaN() && noHome.homeLatitude.isNaN())
        assertEquals("--", DroneDashboardController.number(noHome.homeDistanceM))

        positions(0.0 to 0.0, 45.0 to 7.0)
        assertTrue(telemetry().homeDistanceM.isNaN())

        positions(0.0 to 10.0, 0.0 to 10.001)
        val onTheEquator = telemetry()
        assertEquals(111.2, onTheEquator.homeDistanceM, 0.05)
        assertEquals(90.0, onTheEquator.homeBearingDeg, 1e-6)
    }

    @Test
    fun relativeHomeBearingIsFoldedIntoPlusOrMinus180AndNeedsAHeading() {
        positions(45.0 to 7.0, 45.001 to 7.0)
        assertTrue(telemetry().homeRelativeBearingDeg.isNaN())
        aircraftReports(FlightControllerKey.KeyCompassHeading, 200.0)
        assertEquals(160.0, telemetry().homeRelativeBearingDeg, 1e-6)
        positions(45.0 to 7.001, 45.0 to 7.0)
        aircraftReports(FlightControllerKey.KeyCompassHeading, 10.0)
        assertEquals(-100.0, telemetry().homeRelativeBearingDeg, 0.01)
    }

    @Test
    fun rcSignalIsClampedToMinusOneAndOneHundred() {
        aircraftReports(AirLinkKey.KeySignalQuality, 150)
        assertEquals(100, telemetry().rcAircraftSignalPercent)
        aircraftReports(AirLinkKey.KeySignalQuality, -20)
        assertEquals(-1, telemetry().rcAircraftSignalPercent)
    }

    @Test
    fun aRestartBindsTheCameraAgainToASurfaceThatStayedAlive() {
        val surfaceCallbacks = mutableListOf<SurfaceHolder.Callback>()
        val holder = liveSurfaceHolder(surfaceCallbacks)
        val statuses = mutableListOf<String>()
        val controller = DroneDashboardController(
            object : SurfaceView(RuntimeEnvironment.getApplication()) {
                override fun getHolder() = holder
            },
            object : DroneDashboardController.Callback {
                override fun onTelemetry(data: DroneDashboardController.Telemetry) = Unit

                override fun onCameraStatus(message: String) {
                    statuses += message
                }
            },
        )
        controller.start()
        idle()
        surfaceCallbacks.toList().forEach { it.surfaceChanged(holder, 0, 160, 90) }
        controller.stop()
        statuses.clear()
        controller.start()
        idle()
        controller.stop()
        assertEquals("Camera: live stream active", statuses.last())
    }
}
