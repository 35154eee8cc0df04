/*
 * Stand-in for the DJI SDK and its aircraft (see README). The aircraft keeps each KMZ pushed to
 * it under the file's name, with one wayline per Folder of its KML, and runs the mission states in
 * answer to the commands: each new state reaches the listeners before the command's answer.
 * reportWaypointReached plays the aircraft's side for tests and tries.
 */
package dji.v5.manager.aircraft.waypoint3

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.DJIStandInError
import dji.v5.common.error.IDJIError
import dji.v5.manager.aircraft.waypoint3.model.BreakPointInfo
import dji.v5.manager.aircraft.waypoint3.model.WaylineExecutingInfo
import dji.v5.manager.aircraft.waypoint3.model.WaypointMissionExecuteState
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory

fun interface WaypointMissionExecuteStateListener {
    fun onMissionStateUpdate(missionState: WaypointMissionExecuteState)
}

interface WaylineExecutingInfoListener {
    fun onWaylineExecutingInfoUpdate(executingInfo: WaylineExecutingInfo)
    fun onWaylineExecutingInterruptReasonUpdate(error: IDJIError?)
}

class WaypointMissionManager internal constructor() {
    private val stateListeners = CopyOnWriteArrayList<WaypointMissionExecuteStateListener>()
    private val infoListeners = CopyOnWriteArrayList<WaylineExecutingInfoListener>()
    private val missions = HashMap<String, List<Int>>()
    private var lastReachedWaypoint = 0

    fun addWaypointMissionExecuteStateListener(listener: WaypointMissionExecuteStateListener) {
        stateListeners += listener
    }

    fun removeWaypointMissionExecuteStateListener(listener: WaypointMissionExecuteStateListener) {
        stateListeners -= listener
    }

    fun addWaylineExecutingInfoListener(listener: WaylineExecutingInfoListener) {
        infoListeners += listener
    }

    fun removeWaylineExecutingInfoListener(listener: WaylineExecutingInfoListener) {
        infoListeners -= listener
    }

    fun pushKMZFileToAircraft(path: String, callback: CommonCallbacks.CompletionCallbackWithProgress<Double>) {
        val file = File(path)
        if (!file.isFile) return callback.onFailure(DJIStandInError("FILE_NOT_FOUND", path))
        val waylineIds = try {
            ZipFile(file).use { zip ->
                val kml = zip.entries().toList().first { it.name.endsWith(".kml") }
                val doc = zip.getInputStream(kml).use {
                    DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(it)
                }
                (0 until doc.getElementsByTagNameNS("*", "Folder").length).toList()
            }
        } catch (t: Exception) {
            return callback.onFailure(DJIStandInError("INVALID_KMZ", t.message ?: t.javaClass.simpleName))
        }
        var sent = 0L
        val size = file.length().toDouble()
        file.inputStream().use { input ->
            val buffer = ByteArray(4096)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                sent += n
                callback.onProgressUpdate(sent / size)
            }
        }
        missions[file.nameWithoutExtension] = waylineIds
        callback.onSuccess()
    }

    fun getAvailableWaylineIDs(missionName: String): List<Int> = missions[missionName].orEmpty()

    /**
     * waylineIds is ignored. Any start of an uploaded mission answers EXECUTING, whereas the SDK
     * starts only the waylines that are named.
     */
    fun startMission(missionName: String, waylineIds: List<Int>, callback: CommonCallbacks.CompletionCallback) =
        answer(missionName, WaypointMissionExecuteState.EXECUTING, callback)

    /**
     * The break point is ignored. This start behaves like a fresh one and does not resume from
     * breakPoint.waypointID as the SDK does.
     */
    fun startMission(missionName: String, breakPoint: BreakPointInfo, callback: CommonCallbacks.CompletionCallback) =
        answer(missionName, WaypointMissionExecuteState.EXECUTING, callback)

    fun pauseMission(callback: CommonCallbacks.CompletionCallback) =
        answer(null, WaypointMissionExecuteState.INTERRUPTED, callback)

    fun resumeMission(callback: CommonCallbacks.CompletionCallback) =
        answer(null, WaypointMissionExecuteState.EXECUTING, callback)

    fun stopMission(missionName: String, callback: CommonCallbacks.CompletionCallback) =
        answer(missionName, WaypointMissionExecuteState.FINISHED, callback)

    fun queryBreakPointInfoFromAircraft(
        missionName: String,
        callback: CommonCallbacks.CompletionCallbackWithParam<BreakPointInfo>,
    ) {
        if (missionName !in missions) return callback.onFailure(notUploaded(missionName))
        callback.onSuccess(BreakPointInfo(lastReachedWaypoint))
    }

    /** The aircraft reaches a waypoint of the running mission. */
    fun reportWaypointReached(index: Int) {
        lastReachedWaypoint = index
        infoListeners.forEach { it.onWaylineExecutingInfoUpdate(WaylineExecutingInfo(index)) }
    }

    private fun answer(missionName: String?, state: WaypointMissionExecuteState, callback: CommonCallbacks.CompletionCallback) {
        if (missionName != null && missionName !in missions) return callback.onFailure(notUploaded(missionName))
        stateListeners.forEach { it.onMissionStateUpdate(state) }
        callback.onSuccess()
    }

    private fun notUploaded(missionName: String) = DJIStandInError("MISSION_NOT_UPLOADED", missionName)

    companion object {
        internal var instance = WaypointMissionManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
