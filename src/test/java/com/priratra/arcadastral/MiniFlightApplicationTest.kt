/*
 * Checks the application's start-up by reading the status broadcasts Robolectric recorded while
 * creating it. Only broadcasts with the status action and addressed to this package are kept. The
 * test then asserts their order and the last status and registration flag the application keeps.
 */
package com.priratra.arcadastral

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MiniFlightApplicationTest {
    @Test
    fun startUpBroadcastsEachSdkStageAndEndsAtTheRegistrationAnswer() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MiniFlightApplication)
        val stages = shadowOf(app).broadcastIntents
            .filter { it.action == MiniFlightApplication.ACTION_STATUS && it.`package` == app.packageName }
            .map { it.getStringExtra(MiniFlightApplication.EXTRA_STATUS) }
        assertEquals("Starting DJI Mobile SDK 5.18.0…", stages.first())
        assertTrue(stages.any { it!!.matches(Regex("SDK init: \\w+ \\(\\d+%\\)")) })
        // Counting back from the end lets any number of progress stages come first. Only the final
        // three must be the complete stage at 100%, the registering notice and the failure.
        assertEquals("SDK init: INITIALIZE_COMPLETE (100%)", stages[stages.size - 3])
        assertEquals("SDK initialized. Registering app…", stages[stages.size - 2])
        assertTrue(stages.last()!!.startsWith("REGISTRATION FAILED: "))
        assertEquals(stages.last(), MiniFlightApplication.lastStatus)
        assertEquals(false, MiniFlightApplication.sdkRegistered)
    }
}
