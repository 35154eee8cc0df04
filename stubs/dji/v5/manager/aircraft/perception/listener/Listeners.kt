/*
 * Stand-in for the DJI SDK and its aircraft (see README): listeners for the obstacle sensors.
 */
package dji.v5.manager.aircraft.perception.listener

import dji.v5.manager.aircraft.perception.data.ObstacleData
import dji.v5.manager.aircraft.perception.data.PerceptionInfo

fun interface PerceptionInformationListener {
    fun onUpdate(information: PerceptionInfo)
}

fun interface ObstacleDataListener {
    fun onUpdate(data: ObstacleData)
}
