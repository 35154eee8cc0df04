/*
 * Keeps a local copy of the aircraft's obstacle-avoidance mode in step with the perception manager
 * and passes mode changes, command outcomes and raw obstacle distances to one Callback. start
 * registers both listeners and queries the mode, and stop removes them. The mode is updated in
 * three places: the information listener, the query in refreshType and the success path of
 * setEnabled. All three update currentType and lastEnabledType by the same rule. Every SDK
 * failure, whether thrown or reported, becomes a false command result with short text and is not
 * rethrown.
 */
package com.priratra.arcadastral

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.aircraft.perception.PerceptionManager
import dji.v5.manager.aircraft.perception.data.ObstacleAvoidanceType
import dji.v5.manager.aircraft.perception.data.ObstacleData
import dji.v5.manager.aircraft.perception.data.PerceptionInfo
import dji.v5.manager.aircraft.perception.listener.ObstacleDataListener
import dji.v5.manager.aircraft.perception.listener.PerceptionInformationListener
import dji.v5.manager.interfaces.IPerceptionManager

/**
 * Thin facade over the perception manager.
 *
 * What you get:
 * - Listener registration for horizontal obstacle distance + perception information.
 * - Toggle ON/OFF using setObstacleAvoidanceType / getObstacleAvoidanceType.
 * - Short status text for your HUD.
 */
class ObstacleAvoidanceController(
    private val callback: Callback
) {

    /**
     * Every state report derives enabled as type != CLOSE. info is null when the state comes from
     * a plain mode query and not from the listener.
     */
    interface Callback {
        fun onObstacleAvoidanceCommandResult(success: Boolean, message: String)
        fun onObstacleAvoidanceState(enabled: Boolean, type: ObstacleAvoidanceType, info: PerceptionInfo?)
        fun onObstacleData(data: ObstacleData)
    }

    private val manager: IPerceptionManager = PerceptionManager.getInstance()

    private var running = false
    /**
     * Starts as CLOSE, so isEnabled returns false until the first listener event or query result
     * arrives.
     */
    private var currentType: ObstacleAvoidanceType = ObstacleAvoidanceType.CLOSE
    /**
     * Holds the last non-CLOSE mode seen, and setEnabled(true) requests it again. If the aircraft
     * last reported some other enabled mode and is then switched off, turning it back on restores
     * that mode rather than BRAKE.
     */
    private var lastEnabledType: ObstacleAvoidanceType = ObstacleAvoidanceType.BRAKE

    private val infoListener = PerceptionInformationListener { info ->
        val type = info.obstacleAvoidanceType
        currentType = type
        if (type != ObstacleAvoidanceType.CLOSE) {
            lastEnabledType = type
        }
        callback.onObstacleAvoidanceState(type != ObstacleAvoidanceType.CLOSE, type, info)
    }

    private val obstacleListener = ObstacleDataListener { data ->
        callback.onObstacleData(data)
    }

    fun start() {
        if (running) return
        running = true
        // All three steps share one runCatching. If adding the first listener throws, the second
        // registration and the mode query are skipped, and a single failure message is sent. stop
        // then undoes what was registered, so a later start tries again.
        runCatching {
            manager.addPerceptionInformationListener(infoListener)
            manager.addObstacleDataListener(obstacleListener)
            refreshType()
        }.onFailure {
            stop()
            callback.onObstacleAvoidanceCommandResult(
                false,
                "Obstacle sensing unavailable: ${it.javaClass.simpleName}: ${it.message.orEmpty()}".trim()
            )
        }
    }

    fun stop() {
        if (!running) return
        running = false
        // Each removal has its own runCatching, so a failure while removing the first listener
        // still lets the second be removed.
        runCatching { manager.removePerceptionInformationListener(infoListener) }
        runCatching { manager.removeObstacleDataListener(obstacleListener) }
    }

    fun isEnabled(): Boolean = currentType != ObstacleAvoidanceType.CLOSE

    fun refresh() {
        refreshType()
    }

    fun setEnabled(enabled: Boolean) {
        val target = if (enabled) {
            if (lastEnabledType == ObstacleAvoidanceType.CLOSE) ObstacleAvoidanceType.BRAKE else lastEnabledType
        } else {
            ObstacleAvoidanceType.CLOSE
        }

        runCatching {
            manager.setObstacleAvoidanceType(target, object : CommonCallbacks.CompletionCallback {
                override fun onSuccess() {
                    // Local state is set at once so that isEnabled reflects the request. The
                    // refreshType call below then re-reads the real mode and reports it, which
                    // corrects the state if the aircraft applied something different.
                    currentType = target
                    if (target != ObstacleAvoidanceType.CLOSE) {
                        lastEnabledType = target
                    }
                    callback.onObstacleAvoidanceCommandResult(
                        true,
                        if (enabled) "Obstacle avoidance ON (${target.name})" else "Obstacle avoidance OFF"
                    )
                    refreshType()
                }

                override fun onFailure(error: IDJIError) {
                    // trim() drops the trailing space when the error has no description.
                    callback.onObstacleAvoidanceCommandResult(
                        false,
                        "Obstacle avoidance change failed: ${error.errorCode()} ${error.description().orEmpty()}".trim()
                    )
                }
            })
        }.onFailure {
            callback.onObstacleAvoidanceCommandResult(
                false,
                "Obstacle avoidance error: ${it.javaClass.simpleName}: ${it.message.orEmpty()}".trim()
            )
        }
    }

    private fun refreshType() {
        runCatching {
            manager.getObstacleAvoidanceType(object : CommonCallbacks.CompletionCallbackWithParam<ObstacleAvoidanceType> {
                override fun onSuccess(type: ObstacleAvoidanceType?) {
                    // A null mode from the query is treated as CLOSE, so the callback reports
                    // avoidance as off.
                    val resolved = type ?: ObstacleAvoidanceType.CLOSE
                    currentType = resolved
                    if (resolved != ObstacleAvoidanceType.CLOSE) {
                        lastEnabledType = resolved
                    }
                    // Passes null info because this query returns only the mode, not the
                    // perception distances or working flags.
                    callback.onObstacleAvoidanceState(resolved != ObstacleAvoidanceType.CLOSE, resolved, null)
                }

                override fun onFailure(error: IDJIError) {
                    callback.onObstacleAvoidanceCommandResult(
                        false,
                        "Obstacle status unavailable: ${error.errorCode()} ${error.description().orEmpty()}".trim()
                    )
                }
            })
        }.onFailure {
            callback.onObstacleAvoidanceCommandResult(
                false,
                "Obstacle status error: ${it.javaClass.simpleName}: ${it.message.orEmpty()}".trim()
            )
        }
    }
}
