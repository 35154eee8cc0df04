/*
 * Stand-in for the DJI SDK and its aircraft (see README): what the aircraft's obstacle sensors
 * report.
 */
package dji.v5.manager.aircraft.perception.data

enum class ObstacleAvoidanceType { CLOSE, BRAKE, BYPASS }

/** Horizontal distances in millimetres, one every horizontalAngleInterval degrees from the nose. */
class ObstacleData(
    val horizontalObstacleDistance: List<Int>? = null,
    val horizontalAngleInterval: Int = 0,
)

class PerceptionInfo(
    val obstacleAvoidanceType: ObstacleAvoidanceType = ObstacleAvoidanceType.CLOSE,
    val horizontalObstacleAvoidanceBrakingDistance: Double = 0.0,
    val horizontalObstacleAvoidanceWarningDistance: Double = 0.0,
    val forwardObstacleAvoidanceWorking: Boolean? = null,
    val rightSideObstacleAvoidanceWorking: Boolean? = null,
    val backwardObstacleAvoidanceWorking: Boolean? = null,
    val leftSideObstacleAvoidanceWorking: Boolean? = null,
)
