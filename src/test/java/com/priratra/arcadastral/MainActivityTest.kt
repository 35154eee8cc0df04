/*
 * Runs MainActivity under Robolectric against the SDK managers, whose values the tests set before
 * the screen opens or report while it is open. Each test covers one panel end to end: the SDK
 * status line, the telemetry text and map markers, flight commands, obstacle avoidance, boundary
 * import and editing, slider replanning with start-point reversal, and the mission and
 * battery-swap flows. Most tests start from a screen with the shared FIELD boundary already
 * imported. Results are read back from the views' text, the overlay's boundary and what the
 * overlay drew.
 */
package com.priratra.arcadastral

import android.view.SurfaceView
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import dji.sdk.keyvalue.key.AirLinkKey
import dji.sdk.keyvalue.key.BatteryKey
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.value.common.LocationCoordinate2D
import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.sdk.keyvalue.value.common.Velocity3D
import dji.sdk.keyvalue.value.flightcontroller.GPSSignalLevel
import dji.sdk.keyvalue.value.flightcontroller.RemoteControllerFlightMode
import dji.v5.manager.KeyManager
import dji.v5.manager.aircraft.perception.PerceptionManager
import dji.v5.manager.aircraft.perception.data.ObstacleAvoidanceType
import dji.v5.manager.aircraft.perception.data.ObstacleData
import dji.v5.manager.aircraft.perception.data.PerceptionInfo
import dji.v5.manager.aircraft.waypoint3.WaypointMissionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun MainActivity.overlay() = findViewById<MissionOverlayView>(R.id.missionOverlay)

    /**
     * Presses UPLOAD and waits until the mission status line reports that the upload is ready to
     * start.
     */
    private fun MainActivity.uploadField() {
        click(R.id.uploadButton)
        waitUntil("the upload") { textOf(R.id.missionExecStatusText) == "MISSION UPLOADED • ready to START" }
    }

    @Test
    fun sdkStatusShowsTheLastStatusThenEachBroadcast() {
        val main = openMain()
        assertEquals(MiniFlightApplication.lastStatus, main.textOf(R.id.statusText))
        (main.application as MiniFlightApplication).emit("DJI database: 25%")
        idle()
        assertEquals("DJI database: 25%", main.textOf(R.id.statusText))
    }

    @Test
    fun dashboardShowsTelemetryDrawsAircraftAndHomeAndBindsTheCamera() {
        aircraftReports(FlightControllerKey.KeyConnection, true)
        aircraftReports(BatteryKey.KeyChargeRemainingInPercent, 87)
        aircraftReports(FlightControllerKey.KeyGPSSatelliteCount, 14)
        aircraftReports(FlightControllerKey.KeyGPSSignalLevel, GPSSignalLevel.LEVEL_4)
        aircraftReports(AirLinkKey.KeySignalQuality, 95)
        aircraftReports(FlightControllerKey.KeyRemoteControllerFlightMode, RemoteControllerFlightMode.S)
        aircraftReports(FlightControllerKey.KeyAircraftLocation3D, LocationCoordinate3D(45.001, 7.0, 30.0))
        aircraftReports(FlightControllerKey.KeyHomeLocation, LocationCoordinate2D(45.0, 7.0))
        aircraftReports(FlightControllerKey.KeyAltitude, 30.0)
        aircraftReports(FlightControllerKey.KeyCompassHeading, 350.0)
        aircraftReports(FlightControllerKey.KeyAircraftVelocity, Velocity3D(3.0, 4.0, -2.0))
        val main = openMain()
        assertEquals(
            "BAT 87% • SAT 14 • GPS LEVEL_4 • RC 95% • MODE S\n" +
                "ALT 30.0 m • HOME 111.2 m BRG 180° REL -170°\n" +
                "HDG 350° • H.SPD 5.0 m/s • V.SPD 2.0 m/s",
            main.textOf(R.id.telemetryText),
        )
        assertTrue(KeyManager.getInstance().getValue(KeyTools.createKey(FlightControllerKey.KeyMultipleFlightModeEnabled), false))

        // A later altitude report shows up after half a second of looper time.
        aircraftReports(FlightControllerKey.KeyAltitude, 42.0)
        idle(500)
        assertTrue(main.textOf(R.id.telemetryText).contains("ALT 42.0 m"))

        // The first line the overlay drew runs from the aircraft to home, and home carries its
        // label.
        val overlay = main.overlay()
        val line = drawn(overlay).getDrawnLine(0)
        val aircraft = overlay.screenOf(GeoPoint(45.001, 7.0))
        val home = overlay.screenOf(GeoPoint(45.0, 7.0))
        assertEquals(listOf(aircraft.x, aircraft.y, home.x, home.y), listOf(line.startX, line.startY, line.stopX, line.stopY))
        assertTrue(drawn(overlay).texts().any { it.text == "HOME" })

        // Before the surface exists the status names the camera; once the surface reports a size,
        // the status says the live stream is active.
        assertEquals("Camera: LEFT_OR_MAIN", main.textOf(R.id.cameraStatusText))
        val holder = liveSurfaceHolder()
        shadowOf(main.findViewById<SurfaceView>(R.id.cameraSurface)).fakeSurfaceHolder.callbacks
            .forEach { it.surfaceChanged(holder, 0, 160, 90) }
        assertEquals("Camera: live stream active", main.textOf(R.id.cameraStatusText))
    }

    @Test
    fun flightCommandsShowTheirOutcomeAndRthHeightIsClamped() {
        aircraftReports(FlightControllerKey.KeyGoHomeHeight, 80)
        val main = openMain()
        assertEquals("80", main.textOf(R.id.rthHeightInput))
        mapOf(
            R.id.takeoffButton to "Takeoff command accepted",
            R.id.landButton to "Landing command accepted",
            R.id.confirmLandingButton to "Landing confirmation accepted",
            R.id.rthButton to "RTH command accepted",
            R.id.stopRthButton to "RTH cancelled",
        ).forEach { (button, outcome) ->
            main.click(button)
            assertEquals(outcome, main.textOf(R.id.commandStatusText))
        }
        for ((typed, set) in listOf("500" to 200, "10" to 20)) {
            main.findViewById<EditText>(R.id.rthHeightInput).setText(typed)
            main.click(R.id.setRthHeightButton)
            assertEquals("RTH height set to $set m", main.textOf(R.id.commandStatusText))
            assertEquals(set, KeyManager.getInstance().getValue(KeyTools.createKey(FlightControllerKey.KeyGoHomeHeight), -1))
        }
    }

    @Test
    fun obstacleAvoidanceTogglesBackToItsLastModeAndTheIndicatorShowsTheWorstRisk() {
        val main = openMain()
        assertEquals("OBSTACLE AVOIDANCE ON • BRAKE", main.textOf(R.id.obstacleStatusText))
        main.click(R.id.obstacleToggleButton)
        assertEquals("Obstacle avoidance OFF", main.textOf(R.id.obstacleCommandText))
        assertEquals("OBSTACLE AVOIDANCE OFF • CLOSE", main.textOf(R.id.obstacleStatusText))
        main.click(R.id.obstacleToggleButton)
        assertEquals("Obstacle avoidance ON (BRAKE)", main.textOf(R.id.obstacleCommandText))

        val sensors = PerceptionManager.getInstance()
        sensors.reportPerceptionInfo(PerceptionInfo(ObstacleAvoidanceType.BYPASS, 3.0, 6.0, true, true, true, true))
        assertEquals("OBSTACLE AVOIDANCE ON • BYPASS", main.textOf(R.id.obstacleStatusText))
        sensors.reportObstacleData(ObstacleData(List(72) { if (it == 18) 5_000 else 40_000 }, 5))
        assertEquals("RISK WARNING", main.textOf(R.id.obstacleRiskText))
        sensors.reportObstacleData(ObstacleData(List(72) { if (it == 0) 2_800 else 40_000 }, 5))
        assertEquals("RISK DANGER", main.textOf(R.id.obstacleRiskText))

        main.click(R.id.obstacleToggleButton)
        main.click(R.id.obstacleToggleButton)
        assertEquals("Obstacle avoidance ON (BYPASS)", main.textOf(R.id.obstacleCommandText))
    }

    @Test
    fun importedBoundaryIsShownInViewAndPlannedAndABadFileShowsWhy() {
        val main = openMainWithField()
        val overlay = main.overlay()
        assertEquals(FIELD.map { GeoPoint(it.first, it.second) }, overlay.getBoundary())
        FIELD.forEach {
            val corner = overlay.screenOf(GeoPoint(it.first, it.second))
            assertTrue(corner.x in 0f..overlay.width.toFloat() && corner.y in 0f..overlay.height.toFloat())
        }
        assertTrue(main.textOf(R.id.missionInfoText).startsWith("AREA 10."))

        main.importThroughPicker(tempFile(".kml", "<kml><Placemark/></kml>".toByteArray()))
        assertEquals("IMPORT FAILED: No polygon boundary found in KML/KMZ", main.textOf(R.id.missionInfoText))
    }

    @Test
    fun boundaryEditsReplanTheSurvey() {
        val main = openMainWithField()
        val overlay = main.overlay()
        val info = { main.textOf(R.id.missionInfoText) }
        val planned = info()

        val corner = overlay.screenOf(overlay.getBoundary()[2])
        val dragged = android.graphics.PointF(corner.x + 40f, corner.y - 40f)
        overlay.touch(android.view.MotionEvent.ACTION_DOWN, corner)
        overlay.touch(android.view.MotionEvent.ACTION_MOVE, dragged)
        assertEquals(planned, info())
        overlay.touch(android.view.MotionEvent.ACTION_UP, dragged)
        assertNotEquals(planned, info())
        assertTrue(overlay.getBoundary()[2].latitude > 45.003)

        main.click(R.id.addPointButton)
        val a = overlay.screenOf(overlay.getBoundary()[0])
        val b = overlay.screenOf(overlay.getBoundary()[1])
        overlay.tap(android.graphics.PointF((a.x + b.x) / 2, (a.y + b.y) / 2 + 3f))
        assertEquals(5, overlay.getBoundary().size)
        main.click(R.id.addPointButton)

        main.click(R.id.removePointButton)
        val beforeRemoval = info()
        overlay.tap(overlay.screenOf(overlay.getBoundary()[1]))
        assertEquals(4, overlay.getBoundary().size)
        assertNotEquals(beforeRemoval, info())

        main.click(R.id.clearButton)
        assertTrue(overlay.getBoundary().isEmpty())
        assertEquals("", info())
        assertFalse(main.findViewById<View>(R.id.uploadButton).isEnabled)
    }

    @Test
    fun slidersReplanOnReleaseAndStartPointFliesThePlanTheOtherWay() {
        val main = openMainWithField()
        val altitude = main.findViewById<SeekBar>(R.id.altitudeSeekBar)
        val listener = shadowOf(altitude).onSeekBarChangeListener
        val planned = main.textOf(R.id.missionInfoText)
        altitude.progress = 100
        assertEquals("ALTITUDE 120 m", main.textOf(R.id.altitudeLabel))
        assertEquals(planned, main.textOf(R.id.missionInfoText))
        listener.onStopTrackingTouch(altitude)
        assertTrue(main.textOf(R.id.missionInfoText).endsWith("LINE SPACING 50.2 m • TRIGGER SPACING 25.1 m"))

        val overlay = main.overlay()
        val start = drawn(overlay).texts().single { it.text == "S" }
        main.click(R.id.startPointButton)
        val ends = drawn(overlay).texts().filter { it.text == "S" }
        assertEquals(2, ends.size)
        val lastEnd = ends.single { it.x != start.x || it.y != start.y }
        overlay.tap(android.graphics.PointF(lastEnd.x, lastEnd.y))
        val newStart = drawn(overlay).texts().single { it.text == "S" }
        assertEquals(listOf(lastEnd.x, lastEnd.y), listOf(newStart.x, newStart.y))

        main.importThroughPicker(kmz(mapOf("doc.kml" to polygonKml(listOf(45.0 to 7.0, 45.0 to 7.001, 45.0 to 7.002)))))
        assertEquals("Unable to generate enough photo waypoints", main.textOf(R.id.missionInfoText))
    }

    @Test
    fun missionIsUploadedStartedPausedResumedAndStopped() {
        val main = openMainWithField()
        main.uploadField()
        assertTrue(main.textOf(R.id.missionProgressText).startsWith("UPLOAD 100% • IDLE"))
        assertTrue(main.findViewById<View>(R.id.startMissionButton).isEnabled)

        main.click(R.id.startMissionButton)
        assertEquals("MISSION STARTED • flying to first mapping point", main.textOf(R.id.missionExecStatusText))
        WaypointMissionManager.getInstance().reportWaypointReached(3)
        idle()
        val photos = Regex("PHOTOS (\\d+)").find(main.textOf(R.id.missionInfoText))!!.groupValues[1]
        assertEquals("UPLOAD 100% • EXECUTING waypoint 3 / $photos", main.textOf(R.id.missionProgressText))
        assertFalse(main.findViewById<View>(R.id.startMissionButton).isEnabled)

        main.click(R.id.pauseMissionButton)
        assertEquals("MISSION PAUSED • aircraft holding position", main.textOf(R.id.missionExecStatusText))
        assertTrue(main.findViewById<View>(R.id.resumeMissionButton).isEnabled)
        main.click(R.id.resumeMissionButton)
        assertEquals("MISSION RESUMED", main.textOf(R.id.missionExecStatusText))
        main.click(R.id.stopMissionButton)
        assertEquals("MISSION STOPPED", main.textOf(R.id.missionExecStatusText))
        assertTrue(main.textOf(R.id.missionProgressText).contains("FINISHED"))
    }

    @Test
    fun batterySwapSavesTheBreakpointFliesHomeAndResumesFromIt() {
        val main = openMainWithField()
        main.uploadField()
        main.click(R.id.startMissionButton)
        WaypointMissionManager.getInstance().reportWaypointReached(4)
        idle()

        main.click(R.id.batteryRthButton)
        assertEquals("BREAKPOINT SAVED • RTH ACTIVE • replace battery after landing", main.textOf(R.id.missionExecStatusText))
        assertTrue(main.findViewById<View>(R.id.batteryResumeButton).isEnabled)
        main.click(R.id.batteryResumeButton)
        assertEquals("MISSION RESUMED FROM SAVED BREAKPOINT", main.textOf(R.id.missionExecStatusText))
        assertTrue(main.textOf(R.id.missionProgressText).contains("EXECUTING"))
    }
}
