/*
 * Plain JUnit tests of SurveyMissionPlanner.generate: line and photo spacing, line direction,
 * splitting lines over a concave boundary, and refusing bad input with its message. at converts
 * metre offsets from 45° N, 7° E into degrees. It uses 111 195 m per degree of latitude, and that
 * figure times cos 45° per degree of longitude.
 */
package com.priratra.arcadastral

import kotlin.math.abs
import kotlin.math.cos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SurveyMissionPlannerTest {
    private val field = FIELD.map { GeoPoint(it.first, it.second) }

    /** A point east and north of 45° N, 7° E, in metres. */
    private fun at(east: Double, north: Double) =
        GeoPoint(45.0 + north / 111_195.0, 7.0 + east / (111_195.0 * cos(Math.toRadians(45.0))))

    @Test
    fun spacingFollowsTheOverlapsDownToItsFloors() {
        // With 50% overlaps at 100 m, the expected spacings are 69.7 m between lines and 52.2 m
        // between photos. The 20 m square flown at 1 m altitude is expected to give exactly 2 m
        // and 1 m, the floors the spacing cannot go below.
        val plan = SurveyMissionPlanner.generate(field, 100.0, 0.0, 10.0, frontOverlap = 0.5, sideOverlap = 0.5)
        assertEquals(69.7, plan.lineSpacingM, 0.05)
        assertEquals(52.2, plan.triggerSpacingM, 0.05)
        val low = SurveyMissionPlanner.generate(listOf(at(0.0, 0.0), at(20.0, 0.0), at(20.0, 20.0), at(0.0, 20.0)), 1.0, 0.0, 5.0)
        assertEquals(2.0, low.lineSpacingM, 0.0)
        assertEquals(1.0, low.triggerSpacingM, 0.0)
    }

    @Test
    fun linesRunAlongTheHeadingInAlternateDirections() {
        val path = SurveyMissionPlanner.generate(field, 60.0, 0.0, 10.0).path
        assertTrue(path.size >= 4)
        // At heading 0 every line runs north to south, so both ends of each pair share a
        // longitude. Consecutive legs have latitude changes of opposite sign, so the lines are
        // flown back and forth.
        for (line in path.chunked(2)) assertEquals(line[0].longitude, line[1].longitude, 1e-9)
        val legs = path.chunked(2).map { it[1].latitude - it[0].latitude }
        legs.zipWithNext().forEach { (a, b) -> assertTrue(a * b < 0) }
    }

    @Test
    fun aConcaveBoundaryGivesSeveralSegmentsOnOneLine() {
        // A 300 m square with a notch cut from its east side between 100 m and 200 m north. Any
        // north-south line east of 100 m crosses the shape twice, giving two segments on one
        // longitude.
        val notched = listOf(
            at(0.0, 0.0), at(300.0, 0.0), at(300.0, 100.0), at(100.0, 100.0),
            at(100.0, 200.0), at(300.0, 200.0), at(300.0, 300.0), at(0.0, 300.0),
        )
        val plan = SurveyMissionPlanner.generate(notched, 50.0, 0.0, 10.0)
        // Longitudes are rounded to seven decimals so the two segments of one line group together.
        // lineCount must equal the number of distinct lines, not the number of segments.
        val linesByLongitude = plan.path.chunked(2).groupBy { "%.7f".format(it[0].longitude) }
        assertTrue(linesByLongitude.values.any { it.size == 2 })
        assertEquals(linesByLongitude.size, plan.lineCount)
    }

    @Test
    fun badInputIsRefusedWithItsReason() {
        fun reason(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block).message
        assertEquals("At least 3 boundary points are required", reason { SurveyMissionPlanner.generate(field.take(2), 100.0, 0.0, 10.0) })
        assertEquals("Altitude must be above 0 m", reason { SurveyMissionPlanner.generate(field, 0.0, 0.0, 10.0) })
        assertEquals("Speed must be above 0 m/s", reason { SurveyMissionPlanner.generate(field, 100.0, 0.0, 0.0) })
        assertEquals("Front overlap must be 1% to 95%", reason { SurveyMissionPlanner.generate(field, 100.0, 0.0, 10.0, frontOverlap = 0.96) })
        assertEquals("Side overlap must be 1% to 95%", reason { SurveyMissionPlanner.generate(field, 100.0, 0.0, 10.0, sideOverlap = 0.0) })
        // 0.95 front overlap and 0.01 side overlap are the inclusive limits and are accepted. The
        // 1% side overlap gives lines about 137.9 m apart.
        assertTrue(abs(SurveyMissionPlanner.generate(field, 100.0, 0.0, 10.0, 0.95, 0.01).lineSpacingM - 137.9) < 0.1)
    }
}
