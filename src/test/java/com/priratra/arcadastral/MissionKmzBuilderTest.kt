/*
 * Checks that MissionKmzBuilder writes a zip holding wpmz/template.kml with one KML placemark per
 * route point. Each placemark carries that point's coordinates, index, height, speed and a photo
 * action. A second test checks that an altitude outside 20 to 200 m, or a one-point route, is
 * refused with a fixed message. It also checks that a refused build leaves an existing target file
 * unchanged, and that both range ends themselves are accepted.
 */
package com.priratra.arcadastral

import java.io.File
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.w3c.dom.Element

@RunWith(RobolectricTestRunner::class)
class MissionKmzBuilderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val route = listOf(GeoPoint(45.0, 7.0), GeoPoint(45.0005, 7.0), GeoPoint(45.001, 7.0005))

    /**
     * Searches with the namespace "*" and reads the first match's text, so the test needs no
     * namespace URI for the waypoint tags.
     */
    private fun Element.wpml(name: String) = getElementsByTagNameNS("*", name).item(0).textContent

    @Test
    fun buildWritesAKmzHoldingEveryWaypointWithItsPhotoAction() {
        val file = File(context.cacheDir, "missions/mission.kmz")
        MissionKmzBuilder.build(context, file, route, 80.0, 6.0)
        val kml = ZipFile(file).use { zip -> zip.getInputStream(zip.getEntry("wpmz/template.kml")).readBytes() }
        // Namespace awareness must be on, or the lookup by the KML namespace below finds no
        // placemarks.
        val document = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().parse(kml.inputStream())
        val placemarks = document.getElementsByTagNameNS("http://www.opengis.net/kml/2.2", "Placemark")
        assertEquals(route.size, placemarks.length)
        route.forEachIndexed { i, point ->
            val placemark = placemarks.item(i) as Element
            // KML writes longitude before latitude, so the first point must read "7.0,45.0".
            assertEquals("${point.longitude},${point.latitude}", placemark.wpml("coordinates"))
            assertEquals(
                listOf("$i", "80.0", "6.0", "REACH_POINT", "TAKE_PHOTO"),
                listOf("index", "height", "waypointSpeed", "actionTriggerType", "actionActuatorFunc").map { placemark.wpml(it) },
            )
        }
    }

    @Test
    fun altitudeOutsideTwentyToTwoHundredAndASinglePointAreRefusedBeforeTheFileIsTouched() {
        // The file starts with known text so the final check can show the refused builds never
        // wrote to it.
        val file = tempFile(".kmz", "previous mission".toByteArray())
        // 19.9 and 200.1 sit just outside the range, and the two builds at 20.0 and 200.0 at the
        // end show the range is inclusive.
        for (altitude in listOf(19.9, 200.1)) {
            val refused = assertThrows(IllegalArgumentException::class.java) {
                MissionKmzBuilder.build(context, file, route, altitude, 5.0)
            }
            assertEquals("Mission altitude must be between 20 m and 200 m AGL", refused.message)
        }
        val refused = assertThrows(IllegalArgumentException::class.java) {
            MissionKmzBuilder.build(context, file, route.take(1), 100.0, 5.0)
        }
        assertEquals("Mission needs at least 2 photo waypoints", refused.message)
        assertEquals("previous mission", file.readText())

        MissionKmzBuilder.build(context, file, route.take(2), 20.0, 5.0)
        MissionKmzBuilder.build(context, file, route.take(2), 200.0, 5.0)
    }
}
