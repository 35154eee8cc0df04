/*
 * Brings up the DJI mobile SDK and reports every stage as a text line through
 * MiniFlightApplication.emit. Registration is requested only inside the init callback, once
 * INITIALIZE_COMPLETE arrives. The register and product callbacks keep the static sdkRegistered
 * and productConnected flags on MiniFlightApplication in step with the SDK.
 */
package com.priratra.arcadastral

import android.app.Application
import dji.v5.common.error.IDJIError
import dji.v5.common.register.DJISDKInitEvent
import dji.v5.manager.SDKManager
import dji.v5.manager.interfaces.SDKManagerCallback

class DjiBootstrap {
    fun start(application: Application) {
        // The cast throws ClassCastException before the SDK is touched if the Application is not a
        // MiniFlightApplication.
        val app = application as MiniFlightApplication
        app.emit("Starting DJI Mobile SDK 5.18.0…")
        SDKManager.getInstance().init(application, object : SDKManagerCallback {
            override fun onInitProcess(event: DJISDKInitEvent, totalProcess: Int) {
                app.emit("SDK init: ${event.name} ($totalProcess%)")
                if (event == DJISDKInitEvent.INITIALIZE_COMPLETE) {
                    app.emit("SDK initialized. Registering app…")
                    // registerApp is called from here so that it runs only after initialization
                    // has finished.
                    SDKManager.getInstance().registerApp()
                }
            }

            override fun onRegisterSuccess() {
                MiniFlightApplication.sdkRegistered = true
                app.emit("REGISTERED ✓  Ready for RC-N2 + Mini 4 Pro")
            }

            override fun onRegisterFailure(error: IDJIError) {
                MiniFlightApplication.sdkRegistered = false
                app.emit("REGISTRATION FAILED: ${error.errorCode()}  ${error.description().orEmpty()}")
            }

            override fun onProductConnect(productId: Int) {
                MiniFlightApplication.productConnected = true
                app.emit("REGISTERED ✓  AIRCRAFT/RC CONNECTED ✓  Product ID: $productId")
            }

            override fun onProductDisconnect(productId: Int) {
                MiniFlightApplication.productConnected = false
                app.emit("REGISTERED ✓  PRODUCT DISCONNECTED  Product ID: $productId")
            }

            override fun onProductChanged(productId: Int) {
                app.emit("REGISTERED ✓  PRODUCT CHANGED  Product ID: $productId")
            }

            override fun onDatabaseDownloadProgress(current: Long, total: Long) {
                // A total of zero is skipped to avoid dividing by zero. The arithmetic is Long, so
                // 512 of 2048 shows 25% and fractions are truncated.
                if (total > 0) app.emit("DJI database: ${100 * current / total}%")
            }
        })
    }
}
