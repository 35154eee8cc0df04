/*
 * Stand-in for the DJI SDK and its aircraft (see README). The aircraft remembers its
 * obstacle-avoidance mode; reportPerceptionInfo and reportObstacleData play its sensors' side
 * for tests and tries.
 */
package dji.v5.manager.aircraft.perception

import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.aircraft.perception.data.ObstacleAvoidanceType
import dji.v5.manager.aircraft.perception.data.ObstacleData
import dji.v5.manager.aircraft.perception.data.PerceptionInfo
import dji.v5.manager.aircraft.perception.listener.ObstacleDataListener
import dji.v5.manager.aircraft.perception.listener.PerceptionInformationListener
import dji.v5.manager.interfaces.IPerceptionManager
import java.util.concurrent.CopyOnWriteArrayList

class PerceptionManager internal constructor() : IPerceptionManager {
    private val infoListeners = CopyOnWriteArrayList<PerceptionInformationListener>()
    private val obstacleListeners = CopyOnWriteArrayList<ObstacleDataListener>()
    private var type = ObstacleAvoidanceType.BRAKE

    override fun addPerceptionInformationListener(listener: PerceptionInformationListener) {
        infoListeners += listener
    }

    override fun removePerceptionInformationListener(listener: PerceptionInformationListener) {
        infoListeners -= listener
    }

    override fun addObstacleDataListener(listener: ObstacleDataListener) {
        obstacleListeners += listener
    }

    override fun removeObstacleDataListener(listener: ObstacleDataListener) {
        obstacleListeners -= listener
    }

    /**
     * This call stores the mode and answers onSuccess at once, and it never fails. The SDK's call
     * goes to the aircraft and can report onFailure instead.
     */
    override fun setObstacleAvoidanceType(type: ObstacleAvoidanceType, callback: CommonCallbacks.CompletionCallback) {
        this.type = type
        callback.onSuccess()
    }

    override fun getObstacleAvoidanceType(callback: CommonCallbacks.CompletionCallbackWithParam<ObstacleAvoidanceType>) {
        callback.onSuccess(type)
    }

    /** The aircraft reports its sensors' state, including the mode it flies in. */
    fun reportPerceptionInfo(info: PerceptionInfo) {
        type = info.obstacleAvoidanceType
        infoListeners.forEach { it.onUpdate(info) }
    }

    fun reportObstacleData(data: ObstacleData) {
        obstacleListeners.forEach { it.onUpdate(data) }
    }

    companion object {
        internal var instance = PerceptionManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
