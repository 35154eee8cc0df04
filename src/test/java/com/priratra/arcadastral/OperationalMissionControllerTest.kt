/*
 * Tests OperationalMissionController through a callback that records each status message and each
 * upload percentage and ignores the other events. upload plans the test field with
 * SurveyMissionPlanner at heading 0 and 10 m/s. It then polls, running the main looper between
 * checks, until the last status says the mission is ready. One test checks that each mission step
 * is refused with its own message when nothing has been uploaded. The other checks the upload's
 * progress reports and that a stop is not reported as finished.
 */
package com.priratra.arcadastral

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OperationalMissionControllerTest {
    private val statuses = mutableListOf<String>()
    private val progress = mutableListOf<Int>()
    private val controller = OperationalMissionController(
        RuntimeEnvironment.getApplication(),
        object : OperationalMissionController.Callback {
            override fun onMissionStatus(message: String) {
                statuses += message
            }

            override fun onMissionUploadReady(ready: Boolean) = Unit
            override fun onMissionUploadProgress(percent: Int) {
                progress += percent
            }

            override fun onMissionState(state: String) = Unit
            override fun onMissionWaypoint(currentWaypoint: Int, totalWaypoints: Int) = Unit
            override fun onBatteryBreakpointReady(message: String) = Unit
        },
    )
    private val field = FIELD.map { GeoPoint(it.first, it.second) }

    private fun upload(altitude: Double) {
        controller.buildAndUpload(SurveyMissionPlanner.generate(field, altitude, 0.0, 10.0), altitude, 10.0)
        waitUntil("the upload") { statuses.last() == "MISSION UPLOADED • ready to START" }
    }

    @Test
    fun missionStepsAreRefusedBeforeAnUpload() {
        // A plan with only one photo waypoint is refused, so nothing is uploaded. Each later call
        // then hits its own no-upload guard, giving exactly one message per call in call order.
        val onePhoto = SurveyMissionPlanner.generate(field, 100.0, 0.0, 10.0).copy(photoWaypoints = field.take(1))
        controller.buildAndUpload(onePhoto, 100.0, 10.0)
        controller.startMission()
        controller.stopMission()
        controller.prepareBatterySwap()
        controller.resumeAfterBatteryChange()
        assertEquals(
            listOf(
                "Generate a valid mapping path first",
                "Upload the generated mission first",
                "No uploaded mission to stop",
                "No uploaded mission for battery recovery",
                "No saved battery-swap breakpoint. Use BATTERY RTH first.",
            ),
            statuses,
        )
    }

    @Test
    fun uploadProgressRisesToOneHundredPercentAndAStopIsNotReportedAsFinished() {
        upload(altitude = 20.0)
        // At least three reports, and a sorted copy equal to the list, mean progress never falls.
        // The first report must be between 1 and 99 and the last must be exactly 100.
        assertTrue(progress.size > 2)
        assertEquals(progress.sorted(), progress)
        assertTrue(progress.first() in 1..99)
        assertEquals(100, progress.last())

        controller.startMission()
        controller.stopMission()
        assertEquals("MISSION STOPPED", statuses.last())
        assertFalse(statuses.any { it.startsWith("MISSION FINISHED") })
    }
}
