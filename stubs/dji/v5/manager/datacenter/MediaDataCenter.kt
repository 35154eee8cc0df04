/*
 * Stand-in for the DJI SDK and its aircraft (see README): the aircraft has one main camera, which
 * it reports to a new listener from the main thread's queue, and a surface put on it makes its
 * stream report as enabled.
 */
package dji.v5.manager.datacenter

import android.os.Handler
import android.os.Looper
import android.view.Surface
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.v5.manager.interfaces.ICameraStreamManager
import java.util.concurrent.CopyOnWriteArrayList

class MediaDataCenter internal constructor() {
    val cameraStreamManager: ICameraStreamManager = CameraStreamManager()

    companion object {
        internal var instance = MediaDataCenter()

        @JvmStatic
        fun getInstance() = instance
    }
}

private class CameraStreamManager : ICameraStreamManager {
    private val listeners = CopyOnWriteArrayList<ICameraStreamManager.AvailableCameraUpdatedListener>()
    private val surfaces = HashMap<Surface, ComponentIndexType>()

    override fun addAvailableCameraUpdatedListener(listener: ICameraStreamManager.AvailableCameraUpdatedListener) {
        listeners += listener
        Handler(Looper.getMainLooper()).post {
            if (listener in listeners) listener.onAvailableCameraUpdated(mutableListOf(ComponentIndexType.LEFT_OR_MAIN))
        }
    }

    override fun removeAvailableCameraUpdatedListener(listener: ICameraStreamManager.AvailableCameraUpdatedListener) {
        listeners -= listener
    }

    override fun putCameraStreamSurface(
        camera: ComponentIndexType,
        surface: Surface,
        width: Int,
        height: Int,
        scaleType: ICameraStreamManager.ScaleType,
    ) {
        surfaces[surface] = camera
        val enabled = surfaces.values.associateWith { true }.toMutableMap()
        listeners.forEach { it.onCameraStreamEnableUpdate(enabled) }
    }

    override fun removeCameraStreamSurface(surface: Surface) {
        surfaces.remove(surface)
    }
}
