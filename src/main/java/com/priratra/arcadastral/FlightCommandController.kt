/*
 * Sends flight commands and settings to the aircraft through DJI SDK keys and reports each outcome
 * to a Callback as a success flag and a message. Actions such as takeoff, landing, landing
 * confirmation and return-to-home create a FlightControllerKey and run it with success and failure
 * lambdas. Settings go through KeyManager.setValue with a CompletionCallback. Every method wraps
 * its call in try/catch, so an exception thrown synchronously also reaches the Callback as a
 * failure rather than the caller. The class holds no state.
 */
package com.priratra.arcadastral

import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.et.action
import dji.v5.et.create
import dji.v5.manager.KeyManager

class FlightCommandController {
    /**
     * It is a fun interface, so callers can pass a lambda that takes the success flag and a
     * readable message.
     */
    fun interface Callback {
        fun onResult(success: Boolean, message: String)
    }

    fun takeOff(callback: Callback) {
        try {
            // The failure lambda builds its text with formatError. The catch block builds its own
            // text from the exception class name and message.
            FlightControllerKey.KeyStartTakeoff
                .create()
                .action(
                    {
                        callback.onResult(true, "Takeoff command accepted")
                    },
                    { error ->
                        callback.onResult(false, formatError("Takeoff", error))
                    },
                )
        } catch (t: Throwable) {
            callback.onResult(false, "Takeoff error: ${t.javaClass.simpleName}: ${t.message.orEmpty()}")
        }
    }

    fun land(callback: Callback) {
        try {
            FlightControllerKey.KeyStartAutoLanding
                .create()
                .action(
                    {
                        callback.onResult(true, "Landing command accepted")
                    },
                    { error ->
                        callback.onResult(false, formatError("Landing", error))
                    },
                )
        } catch (t: Throwable) {
            callback.onResult(false, "Landing error: ${t.javaClass.simpleName}: ${t.message.orEmpty()}")
        }
    }

    /**
     * This uses KeyConfirmLanding, a different key from the KeyStartAutoLanding sent by land. The
     * class does not track whether a landing is in progress.
     */
    fun confirmLanding(callback: Callback) {
        try {
            FlightControllerKey.KeyConfirmLanding
                .create()
                .action(
                    {
                        callback.onResult(true, "Landing confirmation accepted")
                    },
                    { error ->
                        callback.onResult(false, formatError("Confirm landing", error))
                    },
                )
        } catch (t: Throwable) {
            callback.onResult(false, "Confirm landing error: ${t.javaClass.simpleName}: ${t.message.orEmpty()}")
        }
    }

    fun returnToHome(callback: Callback) {
        try {
            FlightControllerKey.KeyStartGoHome
                .create()
                .action(
                    {
                        callback.onResult(true, "RTH command accepted")
                    },
                    { error ->
                        callback.onResult(false, formatError("RTH", error))
                    },
                )
        } catch (t: Throwable) {
            callback.onResult(false, "RTH error: ${t.javaClass.simpleName}: ${t.message.orEmpty()}")
        }
    }

    /**
     * Nothing here checks that returnToHome was sent first.
     */
    fun stopReturnToHome(callback: Callback) {
        try {
            FlightControllerKey.KeyStopGoHome
                .create()
                .action(
                    {
                        callback.onResult(true, "RTH cancelled")
                    },
                    { error ->
                        callback.onResult(false, formatError("Stop RTH", error))
                    },
                )
        } catch (t: Throwable) {
            callback.onResult(false, "Stop RTH error: ${t.javaClass.simpleName}: ${t.message.orEmpty()}")
        }
    }

    fun enableRcFlightModeSwitch(callback: Callback) {
        try {
            // This always writes true. No method in this class writes false.
            KeyManager.getInstance().setValue(
                KeyTools.createKey(FlightControllerKey.KeyMultipleFlightModeEnabled),
                true,
                object : CommonCallbacks.CompletionCallback {
                    override fun onSuccess() {
                        callback.onResult(true, "RC flight mode switch enabled")
                    }

                    override fun onFailure(error: IDJIError) {
                        callback.onResult(false, formatError("Enable RC flight mode switch", error))
                    }
                },
            )
        } catch (t: Throwable) {
            callback.onResult(false, "RC flight mode switch error: ${t.javaClass.simpleName}: ${t.message.orEmpty()}")
        }
    }

    fun setRthHeight(heightM: Int, callback: Callback) {
        // The height is clamped to 20..200 m before sending: 10 becomes 20, 500 becomes 200, and
        // 120 is unchanged. The success message reports the clamped value.
        val safeHeight = heightM.coerceIn(20, 200)
        try {
            KeyManager.getInstance().setValue(
                KeyTools.createKey(FlightControllerKey.KeyGoHomeHeight),
                safeHeight,
                object : CommonCallbacks.CompletionCallback {
                    override fun onSuccess() {
                        callback.onResult(true, "RTH height set to $safeHeight m")
                    }

                    override fun onFailure(error: IDJIError) {
                        callback.onResult(false, formatError("Set RTH height", error))
                    }
                },
            )
        } catch (t: Throwable) {
            callback.onResult(false, "Set RTH height error: ${t.javaClass.simpleName}: ${t.message.orEmpty()}")
        }
    }

    /**
     * Returns -1 both as the getValue fallback and when the read throws, so callers must treat -1
     * as an unknown height.
     */
    fun currentRthHeight(): Int =
        try {
            KeyManager.getInstance()
                .getValue(KeyTools.createKey(FlightControllerKey.KeyGoHomeHeight), -1)
        } catch (_: Throwable) {
            -1
        }

    /**
     * trim drops the trailing space left when the description is empty.
     */
    private fun formatError(action: String, error: IDJIError): String =
        "$action failed: ${error.errorCode()} ${error.description().orEmpty()}".trim()
}
