/*
 * Drives a waypoint survey mission on the aircraft through the DJI MSDK V5 WaypointMissionManager
 * and reports each step to the host as status strings. buildAndUpload writes the plan to a KMZ
 * file on a worker thread. On the main thread it then records the file, its name and the waypoint
 * count, and pushes the KMZ to the aircraft. startMission, stopMission and the battery-swap pair
 * all read those recorded fields, so they need a successful build first. prepareBatterySwap pauses
 * the mission and stores a breakpoint, which resumeAfterBatteryChange re-uploads and restarts
 * from; the listeners registered in init keep translating SDK events until release.
 */
package com.priratra.arcadastral

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.dji.wpmzsdk.manager.WPMZManager
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.aircraft.waypoint3.WaylineExecutingInfoListener
import dji.v5.manager.aircraft.waypoint3.WaypointMissionExecuteStateListener
import dji.v5.manager.aircraft.waypoint3.WaypointMissionManager
import dji.v5.manager.aircraft.waypoint3.model.BreakPointInfo
import dji.v5.manager.aircraft.waypoint3.model.WaylineExecutingInfo
import dji.v5.manager.aircraft.waypoint3.model.WaypointMissionExecuteState
import java.io.File

/**
 * DJI waypoint mission controller.
 *
 * It uses DJI MSDK V5's WaypointMissionManager:
 * - pushKMZFileToAircraft(...)
 * - startMission/pause/resume/stop/queryBreakPointInfoFromAircraft
 *
 * It also initializes DJI WPMZManager before KMZ generation.
 */
class OperationalMissionController(context: Context, private val callback: Callback) {
    /**
     * Receives all feedback from the controller. Calls routed through post arrive on the main
     * thread; direct calls run on whichever thread invoked the public method.
     */
    interface Callback {
        fun onMissionStatus(message: String)
        fun onMissionUploadReady(ready: Boolean)
        fun onMissionUploadProgress(percent: Int)
        fun onMissionState(state: String)
        fun onMissionWaypoint(currentWaypoint: Int, totalWaypoints: Int)
        fun onBatteryBreakpointReady(message: String)
    }

    /**
     * Only the application context is kept, so the controller never holds on to the context it was
     * given; it is used for storage directories and WPMZ init.
     */
    private val appContext: Context = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    private val manager: WaypointMissionManager = WaypointMissionManager.getInstance()

    /**
     * currentMissionFile, currentMissionName and currentWaypointCount are set together in
     * buildAndUpload's main-thread post and cleared together by invalidatePreparedMission. The
     * count is the total sent with every waypoint update and is 0 while nothing is prepared.
     */
    private var currentMissionFile: File? = null
    private var currentMissionName: String? = null
    private var currentWaypointCount: Int = 0
    /**
     * Set only by a successful breakpoint query, cleared by a new build or by invalidation;
     * resumeAfterBatteryChange refuses to run while it is null.
     */
    private var savedBreakPoint: BreakPointInfo? = null
    /**
     * Lets the next FINISHED state be reported as a stop rather than a completed run with RTH; any
     * FINISHED, and a stop that fails, reset it to false.
     */
    private var stopRequested: Boolean = false
    /**
     * Volatile because buildAndUpload can read it on the caller's thread while
     * initializeWpmzOnMain writes it on the main thread.
     */
    @Volatile private var wpmzInitialized: Boolean = false

    /**
     * Always forwards the raw state name first, then a readable status; states not listed fall
     * through to "MISSION <name>".
     */
    private val stateListener = WaypointMissionExecuteStateListener { state ->
        post {
            callback.onMissionState(state.name)
            when (state) {
                WaypointMissionExecuteState.EXECUTING -> callback.onMissionStatus("MISSION EXECUTING • automatic photo capture active")
                WaypointMissionExecuteState.INTERRUPTED -> callback.onMissionStatus("MISSION INTERRUPTED / PAUSED")
                WaypointMissionExecuteState.RECOVERING -> callback.onMissionStatus("MISSION RECOVERING / RESUMING")
                WaypointMissionExecuteState.PREPARING -> callback.onMissionStatus("MISSION PREPARING • takeoff / route checks")
                WaypointMissionExecuteState.ENTER_WAYLINE -> callback.onMissionStatus("ENTERING MAPPING ROUTE • flying to first photo point")
                WaypointMissionExecuteState.FINISHED -> {
                    if (stopRequested) {
                        callback.onMissionStatus("MISSION STOPPED")
                    } else {
                        callback.onMissionStatus("MISSION FINISHED • RTH ACTIVE • returning HOME")
                    }
                    stopRequested = false
                }
                WaypointMissionExecuteState.READY -> callback.onMissionStatus("MISSION READY")
                else -> callback.onMissionStatus("MISSION ${state.name}")
            }
        }
    }

    /**
     * Pairs the SDK's current waypoint index with the count recorded at build time; before any
     * build that total is 0.
     */
    private val executingInfoListener = object : WaylineExecutingInfoListener {
        override fun onWaylineExecutingInfoUpdate(executingInfo: WaylineExecutingInfo) {
            post { callback.onMissionWaypoint(executingInfo.currentWaypointIndex, currentWaypointCount) }
        }

        // A null reason produces no message.
        override fun onWaylineExecutingInterruptReasonUpdate(error: IDJIError?) {
            if (error != null) {
                post { callback.onMissionStatus("MISSION INTERRUPTED: ${formatError(error)}") }
            }
        }
    }

    /**
     * When constructed on the main thread, WPMZ initializes synchronously before the listeners are
     * added. Otherwise it is only posted. The listeners stay registered until release is called.
     */
    init {
        initializeWpmzOnMain()
        manager.addWaypointMissionExecuteStateListener(stateListener)
        manager.addWaylineExecutingInfoListener(executingInfoListener)
    }

    /**
     * Re-posts itself until it runs on the main thread, then initializes at most once. On failure
     * the flag stays false, so the next buildAndUpload tries again.
     */
    private fun initializeWpmzOnMain() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { initializeWpmzOnMain() }
            return
        }
        if (wpmzInitialized) return
        try {
            WPMZManager.getInstance().init(appContext)
            wpmzInitialized = true
        } catch (t: Throwable) {
            wpmzInitialized = false
            callback.onMissionStatus("MISSION ENGINE INIT ERROR: ${t.javaClass.simpleName}: ${t.message.orEmpty()}")
        }
    }

    /**
     * Each removal is guarded separately, so a failure in the first still lets the second run;
     * errors are swallowed.
     */
    fun release() {
        try { manager.removeWaypointMissionExecuteStateListener(stateListener) } catch (_: Throwable) {}
        try { manager.removeWaylineExecutingInfoListener(executingInfoListener) } catch (_: Throwable) {}
    }

    /**
     * Drops everything the start and battery paths depend on and tells the host that no upload is
     * ready.
     */
    fun invalidatePreparedMission() {
        currentMissionFile = null
        currentMissionName = null
        currentWaypointCount = 0
        savedBreakPoint = null
        callback.onMissionUploadReady(false)
    }

    /**
     * Needs at least two photo waypoints. The host is told "not ready" before the worker starts,
     * so it never shows a stale upload as ready while a new file is being built.
     */
    fun buildAndUpload(plan: SurveyMissionPlanner.MissionPlan, altitudeM: Double, speedMs: Double) {
        if (plan.photoWaypoints.size < 2) {
            callback.onMissionStatus("Generate a valid mapping path first")
            return
        }
        // When called off the main thread this only posts the init, so the check below sees
        // whatever an earlier run left in the flag.
        initializeWpmzOnMain()
        if (!wpmzInitialized) {
            callback.onMissionUploadReady(false)
            callback.onMissionStatus("Mission engine is not ready. Reopen the app and try again.")
            return
        }
        callback.onMissionUploadReady(false)
        callback.onMissionStatus("BUILDING DJI MISSION • ${plan.photoWaypoints.size} photo waypoints")
        Thread({
            try {
                // getExternalFilesDir returns null when external storage is unavailable; in that
                // case the KMZ goes into internal storage instead.
                val dir = appContext.getExternalFilesDir("waypoint") ?: File(appContext.filesDir, "waypoint")
                if (!dir.exists()) dir.mkdirs()
                // The file name is fixed, so every build overwrites the previous KMZ, and the
                // mission name derived from it is always "nr_mapper_mission".
                val file = File(dir, "nr_mapper_mission.kmz")
                MissionKmzBuilder.build(appContext, file, plan.photoWaypoints, altitudeM, speedMs)
                // Fields are assigned only after the build succeeds, and on the main thread, just
                // before the upload is chained.
                post {
                    currentMissionFile = file
                    currentMissionName = file.nameWithoutExtension
                    currentWaypointCount = plan.photoWaypoints.size
                    savedBreakPoint = null
                    callback.onMissionStatus("MISSION BUILT • uploading to aircraft")
                    uploadCurrentMissionOnMain()
                }
            } catch (t: Throwable) {
                post {
                    callback.onMissionUploadReady(false)
                    callback.onMissionStatus("MISSION BUILD ERROR: ${t.javaClass.simpleName}: ${t.message.orEmpty()}")
                }
            }
        }, "NRMapper-MissionBuild").start()
    }

    /**
     * Uploads whatever file was last recorded. It hops to the main thread first, and a missing or
     * deleted file is reported instead of pushed.
     */
    private fun uploadCurrentMissionOnMain() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { uploadCurrentMissionOnMain() }
            return
        }
        val file = currentMissionFile
        if (file == null || !file.isFile) {
            callback.onMissionStatus("Mission KMZ not available")
            return
        }
        try {
            manager.pushKMZFileToAircraft(file.absolutePath, object : CommonCallbacks.CompletionCallbackWithProgress<Double> {
                override fun onProgressUpdate(progress: Double) {
                    // Progress may arrive as a fraction or as a percentage. For example, 0.42
                    // becomes 42 and 57.0 becomes 57; coerceIn then clamps the result to 0–100.
                    val pct = if (progress <= 1.0) (progress * 100.0).toInt() else progress.toInt()
                    post {
                        callback.onMissionUploadProgress(pct.coerceIn(0, 100))
                        callback.onMissionStatus("UPLOADING MISSION • ${pct.coerceIn(0, 100)}%")
                    }
                }

                override fun onSuccess() {
                    post {
                        callback.onMissionUploadProgress(100)
                        callback.onMissionUploadReady(true)
                        callback.onMissionStatus("MISSION UPLOADED • ready to START")
                    }
                }

                override fun onFailure(error: IDJIError) {
                    post {
                        callback.onMissionUploadReady(false)
                        callback.onMissionStatus("UPLOAD FAILED: ${formatError(error)}")
                    }
                }
            })
        } catch (t: Throwable) {
            callback.onMissionUploadReady(false)
            callback.onMissionStatus("UPLOAD ERROR: ${t.javaClass.simpleName}: ${t.message.orEmpty()}")
        }
    }

    fun startMission() {
        val file = currentMissionFile
        val missionName = currentMissionName
        if (file == null || missionName.isNullOrBlank() || !file.isFile) {
            callback.onMissionStatus("Upload the generated mission first")
            return
        }
        try {
            // Looks up wayline IDs by mission name first, then by the file path. A null result or
            // an exception counts as an empty list, so an empty list reaches startMission if both
            // lookups fail.
            val availableIds = try { manager.getAvailableWaylineIDs(missionName)!! } catch (_: Throwable) { emptyList() }
            val ids = if (availableIds.isNotEmpty()) availableIds else {
                try { manager.getAvailableWaylineIDs(file.absolutePath)!! } catch (_: Throwable) { emptyList() }
            }
            manager.startMission(missionName, ids, completion("START", "MISSION STARTED • flying to first mapping point"))
        } catch (t: Throwable) {
            callback.onMissionStatus("START ERROR: ${t.message ?: t.javaClass.simpleName}")
        }
    }

    fun pauseMission() {
        try {
            manager.pauseMission(completion("PAUSE", "MISSION PAUSED • aircraft holding position"))
        } catch (t: Throwable) {
            callback.onMissionStatus("PAUSE ERROR: ${t.message ?: t.javaClass.simpleName}")
        }
    }

    fun resumeMission() {
        try {
            manager.resumeMission(completion("RESUME", "MISSION RESUMED"))
        } catch (t: Throwable) {
            callback.onMissionStatus("RESUME ERROR: ${t.message ?: t.javaClass.simpleName}")
        }
    }

    fun stopMission() {
        val missionName = currentMissionName
        if (missionName.isNullOrBlank()) {
            callback.onMissionStatus("No uploaded mission to stop")
            return
        }
        try {
            // Set before the call so that the FINISHED state arriving afterwards is labeled as a
            // stop.
            stopRequested = true
            // A refused stop leaves the mission flying, so its later FINISHED is no stop.
            manager.stopMission(missionName, completion("STOP", "MISSION STOPPED") { stopRequested = false })
        } catch (t: Throwable) {
            stopRequested = false
            callback.onMissionStatus("STOP ERROR: ${t.message ?: t.javaClass.simpleName}")
        }
    }

    /**
     * Pauses first, and queries the breakpoint only after the pause succeeds. The name is captured
     * now, so the query uses the mission that was paused.
     */
    fun prepareBatterySwap() {
        val missionName = currentMissionName
        if (missionName.isNullOrBlank()) {
            callback.onMissionStatus("No uploaded mission for battery recovery")
            return
        }
        try {
            manager.pauseMission(object : CommonCallbacks.CompletionCallback {
                override fun onSuccess() {
                    post { callback.onMissionStatus("MISSION PAUSED • saving battery-swap breakpoint") }
                    queryAndStoreBreakPoint(missionName)
                }

                override fun onFailure(error: IDJIError) {
                    post { callback.onMissionStatus("BATTERY PAUSE FAILED: ${formatError(error)}") }
                }
            })
        } catch (t: Throwable) {
            callback.onMissionStatus("BATTERY PAUSE ERROR: ${t.message ?: t.javaClass.simpleName}")
        }
    }

    /**
     * A null breakpoint is reported and not stored. A successful result is stored before the host
     * is told that RTH can begin.
     */
    private fun queryAndStoreBreakPoint(missionName: String) {
        try {
            manager.queryBreakPointInfoFromAircraft(missionName, object : CommonCallbacks.CompletionCallbackWithParam<BreakPointInfo> {
                override fun onSuccess(breakPointInfo: BreakPointInfo?) {
                    if (breakPointInfo == null) {
                        post { callback.onMissionStatus("Breakpoint not returned by aircraft") }
                        return
                    }
                    savedBreakPoint = breakPointInfo
                    post {
                        callback.onMissionStatus("BREAKPOINT SAVED • WP ${breakPointInfo.waypointID} • safe to RTH for battery change")
                        callback.onBatteryBreakpointReady("Breakpoint saved at waypoint ${breakPointInfo.waypointID}. RTH can now start.")
                    }
                }

                override fun onFailure(error: IDJIError) {
                    post { callback.onMissionStatus("BREAKPOINT FAILED: ${formatError(error)}") }
                }
            })
        } catch (t: Throwable) {
            post { callback.onMissionStatus("BREAKPOINT ERROR: ${t.message ?: t.javaClass.simpleName}") }
        }
    }

    /**
     * Needs a stored breakpoint plus the mission name and file. The mission is re-uploaded first,
     * and startMission with the breakpoint runs only after that upload succeeds.
     */
    fun resumeAfterBatteryChange() {
        val missionName = currentMissionName
        val breakPoint = savedBreakPoint
        val file = currentMissionFile
        if (missionName.isNullOrBlank() || breakPoint == null || file == null || !file.isFile) {
            callback.onMissionStatus("No saved battery-swap breakpoint. Use BATTERY RTH first.")
            return
        }
        // Posted so that the push and the later start both happen on the main thread, whatever
        // thread called this.
        post {
            try {
                callback.onMissionStatus("BATTERY RESUME • re-uploading mission to aircraft")
                manager.pushKMZFileToAircraft(file.absolutePath, object : CommonCallbacks.CompletionCallbackWithProgress<Double> {
                    override fun onProgressUpdate(progress: Double) {
                        val pct = if (progress <= 1.0) (progress * 100.0).toInt() else progress.toInt()
                        post { callback.onMissionStatus("BATTERY RESUME • upload ${pct.coerceIn(0, 100)}%") }
                    }

                    override fun onSuccess() {
                        post {
                            try {
                                manager.startMission(missionName, breakPoint, completion("BATTERY RESUME", "MISSION RESUMED FROM SAVED BREAKPOINT"))
                            } catch (t: Throwable) {
                                callback.onMissionStatus("BATTERY RESUME START ERROR: ${t.javaClass.simpleName}: ${t.message.orEmpty()}")
                            }
                        }
                    }

                    override fun onFailure(error: IDJIError) {
                        post { callback.onMissionStatus("BATTERY RESUME UPLOAD FAILED: ${formatError(error)}") }
                    }
                })
            } catch (t: Throwable) {
                callback.onMissionStatus("BATTERY RESUME ERROR: ${t.javaClass.simpleName}: ${t.message.orEmpty()}")
            }
        }
    }

    /**
     * Builds the shared callback for simple commands. On success it posts the given message; on
     * failure it runs onFailed, then posts "<label> FAILED: <error>".
     */
    private fun completion(label: String, successMessage: String, onFailed: () -> Unit = {}): CommonCallbacks.CompletionCallback {
        return object : CommonCallbacks.CompletionCallback {
            override fun onSuccess() {
                post { callback.onMissionStatus(successMessage) }
            }

            override fun onFailure(error: IDJIError) {
                onFailed()
                post { callback.onMissionStatus("$label FAILED: ${formatError(error)}") }
            }
        }
    }

    /**
     * Joins the error code and description; a null description leaves just the code once the
     * trailing space is trimmed.
     */
    private fun formatError(error: IDJIError): String {
        val description = error.description() ?: ""
        return "${error.errorCode()} $description".trim()
    }

    /**
     * Runs the block right away on the main thread and queues it otherwise, so callback calls made
     * through here always execute on the main thread.
     */
    private fun post(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}
