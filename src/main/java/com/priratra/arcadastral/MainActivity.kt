/*
 * The main screen, opened from LoginActivity. It creates the controllers and joins each to its
 * views: the SDK status line, the live dashboard and camera feed, flight and obstacle commands,
 * the map with the boundary overlay, the survey plan and its three sliders, and the mission run
 * with its battery-swap pause and resume.
 */
package com.priratra.arcadastral

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.priratra.arcadastral.DroneDashboardController.Companion.number
import dji.v5.manager.aircraft.perception.data.ObstacleAvoidanceType
import dji.v5.manager.aircraft.perception.data.ObstacleData
import dji.v5.manager.aircraft.perception.data.PerceptionInfo
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapView

/**
 * Keeps the current plan and the mission controller's last reports in plain fields, so
 * updateOperationalButtons and showMissionProgress can rebuild their views from them at any time.
 * Every view is looked up once in onCreate.
 */
class MainActivity : AppCompatActivity() {
    /**
     * These two status views are not private, so other classes in the package that are handed this
     * activity, such as the callbacks for RC mode switching and battery-swap RTH, can write to
     * them.
     */
    lateinit var commandStatusText: TextView
    lateinit var missionExecStatusText: TextView
    private lateinit var statusText: TextView
    private lateinit var telemetryText: TextView
    private lateinit var cameraStatusText: TextView
    private lateinit var obstacleStatusText: TextView
    private lateinit var obstacleCommandText: TextView
    private lateinit var obstacleRiskText: TextView
    private lateinit var missionInfoText: TextView
    private lateinit var missionProgressText: TextView
    private lateinit var altitudeLabel: TextView
    private lateinit var headingLabel: TextView
    private lateinit var speedLabel: TextView
    private lateinit var altitudeSeekBar: SeekBar
    private lateinit var headingSeekBar: SeekBar
    private lateinit var speedSeekBar: SeekBar
    private lateinit var mapView: MapView
    private lateinit var missionOverlay: MissionOverlayView
    private lateinit var obstacleIndicator: ObstacleIndicatorView

    /**
     * Created together with the activity rather than in onCreate, since it needs no views. One
     * instance serves every flight button, the RTH-height field, RC mode switching and the
     * battery-swap RTH.
     */
    private val flightCommands = FlightCommandController()
    private lateinit var dashboard: DroneDashboardController
    private lateinit var obstacleAvoidance: ObstacleAvoidanceController
    private lateinit var missionController: OperationalMissionController

    /**
     * Null whenever the boundary has no valid plan. regenerateMission clears it first, showPlan
     * sets it, and the upload button is enabled only while it is set.
     */
    private var currentPlan: SurveyMissionPlanner.MissionPlan? = null
    /**
     * Set on the first telemetry that shows a connected aircraft, so that enableRcFlightModeSwitch
     * is sent once per activity instance rather than on every report.
     */
    private var rcFlightModeSwitchRequested = false
    /**
     * These fields mirror the mission controller's last reports. Only the states "EXECUTING" and
     * "INTERRUPTED" change which buttons are enabled; any other state counts as neither running
     * nor paused.
     */
    private var uploadReady = false
    private var uploadPercent = 0
    private var missionState = "IDLE"
    /**
     * Empty until the first waypoint report, after which it keeps the latest one, so it is still
     * shown after the mission changes state.
     */
    private var waypointProgress = ""

    /**
     * Replaces the SDK status line with each status broadcast. It is registered in onCreate and
     * unregistered in onDestroy, so it also listens while the activity is stopped.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            statusText.text = intent.getStringExtra(MiniFlightApplication.EXTRA_STATUS)
        }
    }

    /**
     * Registered as a property initializer so that registration happens before the activity is
     * started, as the Activity Result API requires. The Uri is null when the picker is closed
     * without a choice, and in that case nothing changes.
     */
    private val importLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) importBoundary(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MapLibre has to be initialised before setContentView inflates the layout's MapView.
        MapLibre.getInstance(this)
        setContentView(R.layout.activity_main)
        commandStatusText = findViewById(R.id.commandStatusText)
        missionExecStatusText = findViewById(R.id.missionExecStatusText)
        statusText = findViewById(R.id.statusText)
        telemetryText = findViewById(R.id.telemetryText)
        cameraStatusText = findViewById(R.id.cameraStatusText)
        obstacleStatusText = findViewById(R.id.obstacleStatusText)
        obstacleCommandText = findViewById(R.id.obstacleCommandText)
        obstacleRiskText = findViewById(R.id.obstacleRiskText)
        missionInfoText = findViewById(R.id.missionInfoText)
        missionProgressText = findViewById(R.id.missionProgressText)
        altitudeLabel = findViewById(R.id.altitudeLabel)
        headingLabel = findViewById(R.id.headingLabel)
        speedLabel = findViewById(R.id.speedLabel)
        altitudeSeekBar = findViewById(R.id.altitudeSeekBar)
        headingSeekBar = findViewById(R.id.headingSeekBar)
        speedSeekBar = findViewById(R.id.speedSeekBar)
        mapView = findViewById(R.id.mapView)
        missionOverlay = findViewById(R.id.missionOverlay)
        obstacleIndicator = findViewById(R.id.obstacleIndicator)

        // Shows the status known before this screen opened; the receiver registered next then
        // overwrites it with each newer broadcast.
        statusText.text = MiniFlightApplication.lastStatus
        val filter = IntentFilter(MiniFlightApplication.ACTION_STATUS)
        // The overload that takes a flag exists from API 33, and RECEIVER_NOT_EXPORTED stops other
        // apps from delivering to this receiver. Older versions only have the two-argument call.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(statusReceiver, filter)
        }

        // The dashboard draws the camera feed onto cameraSurface. Each telemetry report goes to
        // showTelemetry, which also moves the aircraft and home markers on the map.
        dashboard = DroneDashboardController(findViewById(R.id.cameraSurface), object : DroneDashboardController.Callback {
            override fun onTelemetry(data: DroneDashboardController.Telemetry) = showTelemetry(data)
            override fun onCameraStatus(message: String) {
                cameraStatusText.text = message
            }
        })

        // One callback is shared by all flight commands. It ignores the success flag and only
        // shows the message, posting it to the UI thread so that results can come back on any
        // thread.
        val showCommand = FlightCommandController.Callback { _, message ->
            runOnUiThread { commandStatusText.text = message }
        }
        onClick(R.id.takeoffButton) { flightCommands.takeOff(showCommand) }
        onClick(R.id.landButton) { flightCommands.land(showCommand) }
        onClick(R.id.confirmLandingButton) { flightCommands.confirmLanding(showCommand) }
        onClick(R.id.rthButton) { flightCommands.returnToHome(showCommand) }
        onClick(R.id.stopRthButton) { flightCommands.stopReturnToHome(showCommand) }
        val rthHeightInput = findViewById<EditText>(R.id.rthHeightInput)
        // currentRthHeight gives -1 when the height is not known, and in that case the field is
        // left empty for the pilot to fill in.
        val rthHeight = flightCommands.currentRthHeight()
        if (rthHeight != -1) rthHeightInput.setText(rthHeight.toString())
        onClick(R.id.setRthHeightButton) {
            // Empty or non-numeric input gives null and produces only a prompt. Any whole number
            // is passed on, and setRthHeight applies the range: MainActivityTest shows 500 stored
            // as 200 and 10 as 20.
            val height = rthHeightInput.text.toString().toIntOrNull()
            if (height == null) commandStatusText.text = "Enter the RTH height in metres"
            else flightCommands.setRthHeight(height, showCommand)
        }

        // Every callback moves to the UI thread before touching views. The state callback updates
        // both the indicator and the status line, so a change of avoidance type shows in both
        // places.
        obstacleAvoidance = ObstacleAvoidanceController(object : ObstacleAvoidanceController.Callback {
            override fun onObstacleAvoidanceCommandResult(success: Boolean, message: String) = runOnUiThread {
                obstacleCommandText.text = message
            }

            override fun onObstacleAvoidanceState(enabled: Boolean, type: ObstacleAvoidanceType, info: PerceptionInfo?) = runOnUiThread {
                obstacleIndicator.updateState(enabled, type.name, info)
                obstacleStatusText.text = "OBSTACLE AVOIDANCE ${if (enabled) "ON" else "OFF"} • ${type.name}"
            }

            override fun onObstacleData(data: ObstacleData) = runOnUiThread {
                obstacleIndicator.updateObstacleData(data)
            }
        })
        // The indicator reports the risk level it derives from obstacle data; only the level's
        // name is shown, for example "RISK WARNING".
        obstacleIndicator.riskListener = { obstacleRiskText.text = "RISK ${it.name}" }
        // Flips whatever the controller reports at that moment. MainActivityTest shows that
        // switching back on restores the last mode that was on, BRAKE or BYPASS.
        onClick(R.id.obstacleToggleButton) { obstacleAvoidance.setEnabled(!obstacleAvoidance.isEnabled()) }

        // MapView needs each lifecycle event forwarded to it: onCreate here, and the others in the
        // matching lifecycle methods below.
        mapView.onCreate(savedInstanceState)
        // The overlay has no map until getMapAsync delivers it; while map is null, the camera fit
        // in importBoundary is skipped. Redrawing on every camera move keeps the overlay's
        // geographic drawing in line with the panned or zoomed map.
        mapView.getMapAsync { map ->
            missionOverlay.map = map
            map.addOnCameraMoveListener { missionOverlay.invalidate() }
        }
        missionOverlay.listener = object : MissionOverlayView.Listener {
            // Drags report their intermediate edits with finalChange false. Planning runs only on
            // the final edit, so the plan and the prepared upload stay unchanged while the finger
            // moves.
            override fun onBoundaryEdited(points: List<GeoPoint>, finalChange: Boolean) {
                if (finalChange) regenerateMission()
            }

            override fun onPointAdded(points: List<GeoPoint>) = regenerateMission()
            override fun onPointRemoved(points: List<GeoPoint>) = regenerateMission()
            // The overlay refuses to remove a point when that would leave fewer than three, which
            // is also the minimum regenerateMission will plan for.
            override fun onPointRemovalBlocked() {
                missionInfoText.text = "A boundary keeps at least 3 points"
            }

            // useLastEndpoint is true when the pilot picks the far end of the plan. The route and
            // the photo waypoints are then both reversed so the mission starts there, and the
            // prepared upload is dropped because it follows the old order. The reversal lasts only
            // until the next regenerateMission, which plans from scratch. Selection mode ends in
            // either case.
            override fun onMissionStartPointSelected(useLastEndpoint: Boolean) {
                val plan = currentPlan
                if (useLastEndpoint && plan != null) {
                    showPlan(plan.copy(path = plan.path.reversed(), photoWaypoints = plan.photoWaypoints.reversed()))
                    missionController.invalidatePreparedMission()
                }
                missionOverlay.startPointSelectionMode = false
            }
        }
        // The picker offers KMZ, KML and generic binary documents; the chosen file reaches
        // importBoundary through importLauncher.
        onClick(R.id.importButton) {
            importLauncher.launch(arrayOf("application/vnd.google-earth.kmz", "application/vnd.google-earth.kml+xml", "application/octet-stream"))
        }
        // Each of these buttons toggles its own overlay mode, and none of them clears the other
        // two here.
        onClick(R.id.addPointButton) { missionOverlay.addPointMode = !missionOverlay.addPointMode }
        onClick(R.id.removePointButton) { missionOverlay.removePointMode = !missionOverlay.removePointMode }
        onClick(R.id.startPointButton) { missionOverlay.startPointSelectionMode = !missionOverlay.startPointSelectionMode }
        // With the boundary empty, regenerateMission plans nothing, so the info line is blanked
        // and the upload button is disabled.
        onClick(R.id.clearButton) {
            missionOverlay.clearAll()
            regenerateMission()
        }

        // Starting values through the offsets in altitude() and speed(): progress 80 gives 100 m,
        // and progress 9 gives 10 m/s. Heading keeps the slider's own initial progress.
        // updateSeekLabels runs once so the labels are correct before any slider moves.
        altitudeSeekBar.progress = 80
        speedSeekBar.progress = 9
        updateSeekLabels()
        for (seekBar in listOf(altitudeSeekBar, headingSeekBar, speedSeekBar)) {
            // updateSeekLabels refreshes the labels while a slider moves. MainActivityTest shows
            // that the plan is rebuilt only when the touch is released, so dragging does not
            // replan at every step.
            seekBar.setOnSeekBarChangeListener(SimpleSeekListener(::updateSeekLabels, this))
        }

        // The mission controller reports through this callback. Each report updates one field and
        // redraws whatever depends on it.
        missionController = OperationalMissionController(this, object : OperationalMissionController.Callback {
            override fun onMissionStatus(message: String) {
                missionExecStatusText.text = message
            }

            // uploadReady gates START and battery RESUME in updateOperationalButtons.
            override fun onMissionUploadReady(ready: Boolean) {
                uploadReady = ready
                updateOperationalButtons()
            }

            override fun onMissionUploadProgress(percent: Int) {
                uploadPercent = percent
                showMissionProgress()
            }

            // A new state changes both the progress line and which mission buttons are enabled.
            override fun onMissionState(state: String) {
                missionState = state
                showMissionProgress()
                updateOperationalButtons()
            }

            override fun onMissionWaypoint(currentWaypoint: Int, totalWaypoints: Int) {
                waypointProgress = "waypoint $currentWaypoint / $totalWaypoints"
                showMissionProgress()
            }

            // Once the controller has saved the breakpoint, the aircraft is sent home through the
            // ordinary RTH command, and BatteryBreakpointCallback reports how that went.
            override fun onBatteryBreakpointReady(message: String) {
                missionExecStatusText.text = message
                flightCommands.returnToHome(BatteryBreakpointCallback(this@MainActivity))
            }
        })
        // Does nothing without a plan. Altitude and speed are read from the sliders at the moment
        // of the click; because releasing a slider replans, they normally match the values the
        // plan was built with.
        onClick(R.id.uploadButton) { currentPlan?.let { missionController.buildAndUpload(it, altitude(), speed()) } }
        onClick(R.id.startMissionButton) { missionController.startMission() }
        onClick(R.id.pauseMissionButton) { missionController.pauseMission() }
        onClick(R.id.resumeMissionButton) { missionController.resumeMission() }
        onClick(R.id.stopMissionButton) { missionController.stopMission() }
        onClick(R.id.batteryRthButton) { missionController.prepareBatterySwap() }
        onClick(R.id.batteryResumeButton) { missionController.resumeAfterBatteryChange() }
        // Draws the starting state, "UPLOAD 0% • IDLE ". With no plan and no upload, every mission
        // button starts disabled.
        showMissionProgress()
        updateOperationalButtons()
    }

    /**
     * The dashboard and obstacle subscriptions run only between onStart and onStop, so they stop
     * while the screen is hidden. DroneDashboardControllerTest shows that a restart binds the
     * camera again to a surface that stayed alive.
     */
    override fun onStart() {
        super.onStart()
        mapView.onStart()
        dashboard.start()
        obstacleAvoidance.start()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    /**
     * Map events are forwarded after super while the activity comes up, and before super while it
     * goes down.
     */
    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    override fun onStop() {
        dashboard.stop()
        obstacleAvoidance.stop()
        mapView.onStop()
        super.onStop()
    }

    /**
     * Undoes the receiver registration made in onCreate, and releases missionController before the
     * map is destroyed.
     */
    override fun onDestroy() {
        unregisterReceiver(statusReceiver)
        missionController.release()
        mapView.onDestroy()
        super.onDestroy()
    }

    /**
     * Plans the survey over the overlay's boundary with the sliders' values. The prepared upload
     * is dropped last, so the buttons it refreshes already see the new plan.
     */
    fun regenerateMission() {
        currentPlan = null
        missionOverlay.setMissionPath(emptyList())
        missionInfoText.text = ""
        val boundary = missionOverlay.getBoundary()
        if (boundary.size >= 3) {
            try {
                showPlan(SurveyMissionPlanner.generate(boundary, altitude(), heading(), speed()))
            } catch (e: IllegalArgumentException) {
                missionInfoText.text = e.message
            }
        }
        missionController.invalidatePreparedMission()
    }

    /**
     * Worked cases: after an upload in IDLE, only UPLOAD and START are on. In EXECUTING, PAUSE,
     * STOP and battery RTH are on, while UPLOAD and START are off. In INTERRUPTED, RESUME and STOP
     * are on and START is off, and battery RESUME is on only while the upload is still ready.
     */
    fun updateOperationalButtons() {
        val running = missionState == "EXECUTING"
        val paused = missionState == "INTERRUPTED"
        findViewById<View>(R.id.uploadButton).isEnabled = currentPlan != null && !running
        findViewById<View>(R.id.startMissionButton).isEnabled = uploadReady && !running && !paused
        findViewById<View>(R.id.pauseMissionButton).isEnabled = running
        findViewById<View>(R.id.resumeMissionButton).isEnabled = paused
        findViewById<View>(R.id.stopMissionButton).isEnabled = running || paused
        findViewById<View>(R.id.batteryRthButton).isEnabled = running
        findViewById<View>(R.id.batteryResumeButton).isEnabled = uploadReady && paused
    }

    private fun showTelemetry(data: DroneDashboardController.Telemetry) {
        // number, from DroneDashboardController's companion, formats a value to the given number
        // of decimals with a suffix and shows "--" for NaN. With the values in MainActivityTest,
        // the second line reads "ALT 30.0 m • HOME 111.2 m BRG 180° REL -170°".
        telemetryText.text = "BAT ${count(data.batteryPercent, "%")} • SAT ${count(data.satelliteCount, "")} • " +
            "GPS ${data.gpsSignalLevel.name} • RC ${count(data.rcAircraftSignalPercent, "%")} • MODE ${data.remoteControllerFlightMode}\n" +
            "ALT ${number(data.relativeAltitudeM, 1, " m")} • HOME ${number(data.homeDistanceM, 1, " m")} " +
            "BRG ${number(data.homeBearingDeg, 0, "°")} REL ${number(data.homeRelativeBearingDeg, 0, "°")}\n" +
            "HDG ${number(data.headingDeg, 0, "°")} • H.SPD ${number(data.horizontalSpeedMs, 1, " m/s")} • " +
            "V.SPD ${number(data.verticalSpeedMs, 1, " m/s")}"
        // A NaN home latitude means there is no home fix, which hides the home marker. An aircraft
        // at exactly 0,0 is treated as having no position fix, as the dashboard also does for home
        // distance.
        val home = if (data.homeLatitude.isNaN()) null else GeoPoint(data.homeLatitude, data.homeLongitude)
        val aircraft = if (data.latitude == 0.0 && data.longitude == 0.0) null else GeoPoint(data.latitude, data.longitude)
        missionOverlay.setTelemetryPoints(home, aircraft, data.headingDeg)
        // Sent once per activity, the first time the aircraft shows as connected.
        // TelemetryCommandCallback is given the activity so it can report the outcome.
        if (data.aircraftConnected && !rcFlightModeSwitchRequested) {
            rcFlightModeSwitchRequested = true
            flightCommands.enableRcFlightModeSwitch(TelemetryCommandCallback(this))
        }
    }

    /** -1 is an unknown reading and shows "--", like an unknown number. */
    private fun count(value: Int, suffix: String) =
        number(if (value < 0) Double.NaN else value.toDouble(), 0, suffix)

    /**
     * Any exception from parsing is shown with its message, or with the exception's class name
     * when it has none, and the current boundary and plan are left unchanged.
     */
    private fun importBoundary(uri: Uri) {
        val points = try {
            KmzBoundaryParser.parse(contentResolver, uri)
        } catch (e: Exception) {
            missionInfoText.text = "IMPORT FAILED: ${e.message ?: e.javaClass.simpleName}"
            return
        }
        missionOverlay.setBoundary(points)
        // The camera is fitted to the imported points with 48 pixels of padding, which is what
        // puts every corner on screen in MainActivityTest. If the map is not ready yet, only this
        // camera move is skipped.
        val bounds = LatLngBounds.Builder().includes(points.map { LatLng(it.latitude, it.longitude) }).build()
        missionOverlay.map?.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 48))
        regenerateMission()
    }

    /**
     * Area is converted from square metres to hectares by dividing by 10,000, so 100,000 m² shows
     * as "10.00 ha". Time is converted from seconds to minutes by dividing by 60, so 630 s shows
     * as "10.5 min".
     */
    private fun showPlan(plan: SurveyMissionPlanner.MissionPlan) {
        currentPlan = plan
        missionOverlay.setMissionPath(plan.path)
        missionInfoText.text = "AREA ${number(plan.areaSqM / 10_000.0, 2, " ha")} • LINES ${plan.lineCount} • " +
            "PHOTOS ${plan.estimatedPhotoCount}\n" +
            "ROUTE ${number(plan.routeDistanceM, 0, " m")} • MAPPING ${number(plan.mappingDistanceM, 0, " m")} • " +
            "TIME ${number(plan.estimatedSeconds / 60.0, 1, " min")}\n" +
            "LINE SPACING ${number(plan.lineSpacingM, 1, " m")} • TRIGGER SPACING ${number(plan.triggerSpacingM, 1, " m")}"
    }

    private fun showMissionProgress() {
        // Rebuilt from the three stored fields on each upload, state or waypoint report, for
        // example "UPLOAD 100% • EXECUTING waypoint 3 / 42".
        missionProgressText.text = "UPLOAD $uploadPercent% • $missionState $waypointProgress"
    }

    private fun updateSeekLabels() {
        altitudeLabel.text = "ALTITUDE ${altitude().toInt()} m"
        headingLabel.text = "HEADING ${heading().toInt()}°"
        speedLabel.text = "SPEED ${speed().toInt()} m/s"
    }

    /**
     * Altitude and speed are offset so that neither can reach zero: altitude progress 0 is 20 m
     * and 100 is 120 m, and speed progress 0 is 1 m/s. Heading is the progress itself, in degrees.
     */
    private fun altitude() = altitudeSeekBar.progress + 20.0
    private fun heading() = headingSeekBar.progress.toDouble()
    private fun speed() = speedSeekBar.progress + 1.0

    /**
     * Binds a no-argument action to the view with this id; the clicked View is not passed on.
     */
    private fun onClick(id: Int, action: () -> Unit) = findViewById<View>(id).setOnClickListener { action() }
}
