/*
 * Stand-in for the DJI SDK and its aircraft (see README). SDKManager reports its start-up stages
 * and refuses registration, as a licence server stand-in must. KeyManager keeps the aircraft's
 * key values in memory: what a test or a command set is what the app reads back.
 */
package dji.v5.manager

import android.content.Context
import dji.sdk.keyvalue.key.DJIKey
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.DJIStandInError
import dji.v5.common.register.DJISDKInitEvent
import dji.v5.manager.aircraft.perception.PerceptionManager
import dji.v5.manager.aircraft.waypoint3.WaypointMissionManager
import dji.v5.manager.datacenter.MediaDataCenter
import dji.v5.manager.interfaces.SDKManagerCallback

class SDKManager private constructor() {
    private var callback: SDKManagerCallback? = null

    /**
     * Each init starts a new session: the aircraft's values, missions and listeners of an earlier
     * one are dropped, as they are when the app process starts again.
     */
    fun init(context: Context, callback: SDKManagerCallback) {
        this.callback = callback
        KeyManager.instance = KeyManager()
        PerceptionManager.instance = PerceptionManager()
        WaypointMissionManager.instance = WaypointMissionManager()
        MediaDataCenter.instance = MediaDataCenter()
        callback.onInitProcess(DJISDKInitEvent.START_TO_INITIALIZE, 0)
        callback.onInitProcess(DJISDKInitEvent.INITIALIZE_COMPLETE, 100)
    }

    /** The registration server is a licence server: its stand-in never grants. */
    fun registerApp() {
        callback?.onRegisterFailure(
            DJIStandInError("REGISTRATION_REFUSED", "no registration server in this build")
        )
    }

    companion object {
        private val instance = SDKManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

class KeyManager internal constructor() {
    private val values = HashMap<DJIKey<*>, Any?>()

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(key: DJIKey<T>, defaultValue: T): T =
        if (values.containsKey(key)) values[key] as T else defaultValue

    fun <T> setValue(key: DJIKey<T>, value: T, callback: CommonCallbacks.CompletionCallback?) {
        values[key] = value
        callback?.onSuccess()
    }

    companion object {
        internal var instance = KeyManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
