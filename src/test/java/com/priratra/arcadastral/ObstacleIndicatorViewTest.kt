/*
 * Tests ObstacleIndicatorView by drawing it onto a canvas that records only the paint colour of
 * each drawArc call. This yields four colours in the order front, right, back, left. It also
 * collects every risk level the view publishes. switchOn enables avoidance with chosen braking and
 * warning distances. readings builds 72 distances in millimetres, one per 5 degrees, with 40 000
 * for every unlisted direction. The tests cover folding readings into sectors, ignoring
 * out-of-range values, publishing a risk only on change and resetting when avoidance is switched
 * off.
 */
package com.priratra.arcadastral

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import dji.v5.manager.aircraft.perception.data.ObstacleAvoidanceType
import dji.v5.manager.aircraft.perception.data.ObstacleData
import dji.v5.manager.aircraft.perception.data.PerceptionInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ObstacleIndicatorViewTest {
    private val risks = mutableListOf<ObstacleIndicatorView.RiskLevel>()
    private val indicator = ObstacleIndicatorView(RuntimeEnvironment.getApplication()).apply {
        layout(0, 0, 200, 200)
        riskListener = { risks += it }
    }
    /**
     * The expected arc colours. Paint colours are compared as whole ARGB ints, so the alphas of
     * 128 and 32 must match as well.
     */
    private val danger = Color.argb(128, 255, 38, 38)
    private val warning = Color.argb(128, 255, 205, 38)
    private val clear = Color.argb(32, 235, 235, 235)

    private fun switchOn(braking: Double, warning: Double) = indicator.updateState(
        true, "BRAKE", PerceptionInfo(ObstacleAvoidanceType.BRAKE, braking, warning, true, true, true, true),
    )

    /** Distances in metres, one every 5 degrees from the nose; unlisted directions are clear. */
    private fun readings(vararg at: Pair<Int, Double>) = ObstacleData(
        List(72) { index -> at.firstOrNull { it.first == index * 5 }?.let { (it.second * 1000).toInt() } ?: 40_000 }, 5,
    )

    /** The arcs' colours as drawn: front, right, back, left. */
    private fun arcs(): List<Int> {
        val colours = mutableListOf<Int>()
        indicator.draw(object : Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
            override fun drawArc(oval: RectF, start: Float, sweep: Float, useCenter: Boolean, paint: Paint) {
                colours += paint.color
            }
        })
        return colours
    }

    @Test
    fun readingsFoldIntoFourSectorsAgainstTheDangerFloorAndTheRaisedWarning() {
        switchOn(braking = 1.5, warning = 1.6)
        // With braking 1.5 m and warning 1.6 m, the test expects 1.8 m to the right to be danger
        // but 2.05 m behind to be clear. So the danger threshold the view applies is not simply
        // the braking value passed in.
        indicator.updateObstacleData(readings(90 to 1.8, 180 to 2.05))
        assertEquals(listOf(clear, danger, clear, clear), arcs())
        assertEquals(listOf(ObstacleIndicatorView.RiskLevel.DANGER), risks)

        switchOn(braking = 3.0, warning = 3.2)
        // A single 3.4 m reading at 45°, between front and right, is expected to turn both of
        // those sectors to warning.
        indicator.updateObstacleData(readings(45 to 3.4))
        assertEquals(listOf(warning, warning, clear, clear), arcs())
    }

    @Test
    fun outOfRangeReadingsAreIgnoredAndARiskIsPublishedOnlyWhenItChanges() {
        switchOn(braking = 2.5, warning = 5.0)
        // A 0 m and a 65 m reading both leave every sector clear and publish no risk, so both
        // count as out of range.
        indicator.updateObstacleData(readings(0 to 0.0, 90 to 65.0))
        assertEquals(listOf(clear, clear, clear, clear), arcs())
        indicator.updateObstacleData(readings(0 to 1.0))
        // A second close reading keeps the level at DANGER, so nothing new is published.
        indicator.updateObstacleData(readings(0 to 1.2))
        assertEquals(listOf(ObstacleIndicatorView.RiskLevel.DANGER), risks)
    }

    @Test
    fun switchingOffClearsEverything() {
        switchOn(braking = 2.5, warning = 5.0)
        indicator.updateObstacleData(readings(0 to 1.0))
        // Switching off publishes NONE. Switching back on draws all sectors clear, so the earlier
        // reading does not carry over.
        indicator.updateState(false, "CLOSE")
        assertEquals(listOf(ObstacleIndicatorView.RiskLevel.DANGER, ObstacleIndicatorView.RiskLevel.NONE), risks)
        indicator.updateState(true, "BRAKE")
        assertEquals(listOf(clear, clear, clear, clear), arcs())
    }
}
