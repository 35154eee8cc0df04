/*
 * Working replacement for DJI's WPMZ library (not served to these machines; see README): the
 * mission values MissionKmzBuilder sets and WPMZManager.generateKMZFile writes.
 */
package dji.sdk.wpmz.value.mission

/**
 * Each of these enums holds a single value, and WaylineActionsRelationType holds two. The WPMZ
 * library's enums offer more, such as other finish actions and height modes, so code that names
 * any other value will not compile against this stub.
 */
enum class WaylineFlyToWaylineMode { SAFELY }
enum class WaylineFinishedAction { GO_HOME }
enum class WaylineExitOnRCLostBehavior { EXCUTE_RC_LOST_ACTION }
enum class WaylineExitOnRCLostAction { GO_BACK }
enum class WaylineCoordinateMode { WGS84 }
enum class WaylinePositioningType { GPS }
enum class WaylineAltitudeMode { RELATIVE_TO_START_POINT }
enum class WaylineWaypointTurnMode { TO_POINT_AND_STOP_WITH_DISCONTINUITY_CURVATURE }
enum class WaylineWaypointYawMode { FOLLOW_WAYLINE }
enum class WaylineWaypointYawPathMode { FOLLOW_BAD_ARC }
enum class WaylineWaypointPitchMode { USE_POINT_SETTING }
enum class WaylineActionTriggerType { REACH_POINT }
enum class WaylineActionType { TAKE_PHOTO }
enum class WaylineActionsRelationType { SEQUENCE, LEAF }
enum class CameraLensType { WIDE }

class WaylineMission {
    var createTime = 0.0
    var updateTime = 0.0
}

class WaylineDroneInfo

class WaylineMissionConfig {
    var flyToWaylineMode: WaylineFlyToWaylineMode? = null
    var finishAction: WaylineFinishedAction? = null
    var droneInfo: WaylineDroneInfo? = null
    var securityTakeOffHeight = 0.0
    @set:JvmName("setIsSecurityTakeOffHeightSet")
    var securityTakeOffHeightSet = false
    var exitOnRCLostBehavior: WaylineExitOnRCLostBehavior? = null
    var exitOnRCLostType: WaylineExitOnRCLostAction? = null
    var globalTransitionalSpeed = 0.0
    var payloadInfo: List<Any> = emptyList()
}

class WaylineLocationCoordinate2D(val latitude: Double, val longitude: Double)

class WaylineLocationCoordinate3D(val latitude: Double, val longitude: Double, val altitude: Double)

class WaylineCoordinateParam {
    var coordinateMode: WaylineCoordinateMode? = null
    var positioningType: WaylinePositioningType? = null
    @set:JvmName("setIsWaylinePositioningTypeSet")
    var waylinePositioningTypeSet = false
    var altitudeMode: WaylineAltitudeMode? = null
}

class WaylineWaypointYawParam {
    var enableYawAngle = false
    var yawAngle = 0.0
    var yawMode: WaylineWaypointYawMode? = null
    var yawPathMode: WaylineWaypointYawPathMode? = null
    var poiLocation: WaylineLocationCoordinate3D? = null
}

class WaylineWaypoint {
    var waypointIndex = 0
    var location: WaylineLocationCoordinate2D? = null
    var height = 0.0
    var ellipsoidHeight = 0.0
    var speed = 0.0
    var useGlobalTurnParam = false
    var gimbalPitchAngle = 0.0
    var yawParam: WaylineWaypointYawParam? = null
    var useGlobalYawParam = false
    @set:JvmName("setIsWaylineWaypointYawParamSet")
    var waylineWaypointYawParamSet = false
}

class ActionTakePhotoParam(
    var payloadPositionIndex: Int,
    var useGlobalPayloadLensIndex: Boolean,
    var payloadLensIndex: List<CameraLensType>,
    var fileSuffix: String,
)

class WaylineActionInfo {
    var actionType: WaylineActionType? = null
    var takePhotoParam: ActionTakePhotoParam? = null
}

class WaylineActionTrigger {
    var triggerType: WaylineActionTriggerType? = null
}

class WaylineActionTreeNode {
    var nodeType: WaylineActionsRelationType? = null
    var childrenNum = 0
    var actionIndex = 0
}

class WaylineActionNodeList {
    var nodes: List<WaylineActionTreeNode> = emptyList()
}

class WaylineActionGroup {
    var groupId = 0
    var startIndex = 0
    var endIndex = 0
    var actions: List<WaylineActionInfo> = emptyList()
    var trigger: WaylineActionTrigger? = null
    var nodeLists: List<WaylineActionNodeList> = emptyList()
}

class WaylineTemplateWaypointInfo {
    var waypoints: List<WaylineWaypoint> = emptyList()
    var actionGroups: List<WaylineActionGroup> = emptyList()
    var globalFlightHeight = 0.0
    @set:JvmName("setIsGlobalFlightHeightSet")
    var globalFlightHeightSet = false
    var globalTurnMode: WaylineWaypointTurnMode? = null
    var useStraightLine = false
    @set:JvmName("setIsTemplateGlobalTurnModeSet")
    var templateGlobalTurnModeSet = false
    var globalYawParam: WaylineWaypointYawParam? = null
    @set:JvmName("setIsTemplateGlobalYawParamSet")
    var templateGlobalYawParamSet = false
    var pitchMode: WaylineWaypointPitchMode? = null
}
