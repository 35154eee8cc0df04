/*
 * Stand-in for the DJI SDK and its aircraft (see README): waypoint-mission states and reports.
 */
package dji.v5.manager.aircraft.waypoint3.model

enum class WaypointMissionExecuteState {
    IDLE, READY, PREPARING, ENTER_WAYLINE, EXECUTING, INTERRUPTED, RECOVERING, FINISHED, RETURN_TO_START_POINT
}

class WaylineExecutingInfo(val currentWaypointIndex: Int)

class BreakPointInfo(val waypointID: Int)
