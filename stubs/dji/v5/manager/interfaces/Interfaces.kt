/*
 * Stand-in for the DJI SDK and its aircraft (see README): the manager interfaces the app talks to.
 */
package dji.v5.manager.interfaces

import android.view.Surface
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.common.register.DJISDKInitEvent
import dji.v5.manager.aircraft.perception.data.ObstacleAvoidanceType
import dji.v5.manager.aircraft.perception.listener.ObstacleDataListener
import dji.v5.manager.aircraft.perception.listener.PerceptionInformationListener

interface SDKManagerCallback {
    fun onInitProcess(event: DJISDKInitEvent, totalProcess: Int)
    fun onRegisterSuccess()
    fun onRegisterFailure(error: IDJIError)
    fun onProductConnect(productId: Int)
    fun onProductDisconnect(productId: Int)
    fun onProductChanged(productId: Int)
    fun onDatabaseDownloadProgress(current: Long, total: Long)
}

interface ICameraStreamManager {
    /**
     * CENTER_INSIDE is the only scale type here. The SDK's ScaleType also offers other ways to fit
     * the stream into the surface.
     */
    enum class ScaleType { CENTER_INSIDE }

    interface AvailableCameraUpdatedListener {
        fun onAvailableCameraUpdated(availableCameraList: MutableList<ComponentIndexType>)
        fun onCameraStreamEnableUpdate(cameraStreamEnableMap: MutableMap<ComponentIndexType, Boolean>)
    }

    fun addAvailableCameraUpdatedListener(listener: AvailableCameraUpdatedListener)
    fun removeAvailableCameraUpdatedListener(listener: AvailableCameraUpdatedListener)
    fun putCameraStreamSurface(camera: ComponentIndexType, surface: Surface, width: Int, height: Int, scaleType: ScaleType)
    fun removeCameraStreamSurface(surface: Surface)
}

interface IPerceptionManager {
    fun addPerceptionInformationListener(listener: PerceptionInformationListener)
    fun removePerceptionInformationListener(listener: PerceptionInformationListener)
    fun addObstacleDataListener(listener: ObstacleDataListener)
    fun removeObstacleDataListener(listener: ObstacleDataListener)
    fun setObstacleAvoidanceType(type: ObstacleAvoidanceType, callback: CommonCallbacks.CompletionCallback)
    fun getObstacleAvoidanceType(callback: CommonCallbacks.CompletionCallbackWithParam<ObstacleAvoidanceType>)
}
