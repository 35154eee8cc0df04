/*
 * On the UI thread, shows a failed command's message in the command status text and leaves that
 * text untouched on success.
 */
package com.priratra.arcadastral

class TelemetryCommandCallback(
    private val mainActivity: MainActivity
) : FlightCommandController.Callback {
    override fun onResult(success: Boolean, message: String) {
        mainActivity.runOnUiThread {
            if (!success) {
                mainActivity.commandStatusText.text = message
            }
        }
    }
}
