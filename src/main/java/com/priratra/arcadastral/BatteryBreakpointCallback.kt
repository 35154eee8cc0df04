/*
 * On the UI thread, reports whether return-to-home started after a battery breakpoint was saved,
 * including any failure message, then refreshes the operational buttons for either outcome.
 */
package com.priratra.arcadastral

class BatteryBreakpointCallback(
    private val mainActivity: MainActivity
) : FlightCommandController.Callback {
    override fun onResult(success: Boolean, message: String) {
        mainActivity.runOnUiThread {
            mainActivity.missionExecStatusText.text = if (success) {
                "BREAKPOINT SAVED • RTH ACTIVE • replace battery after landing"
            } else {
                "BREAKPOINT SAVED • RTH FAILED: $message"
            }
            mainActivity.updateOperationalButtons()
        }
    }
}
