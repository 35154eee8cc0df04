/*
 * Checks KmzBoundaryParser.parseFile on KMZ archives and plain KML files built during the test,
 * comparing each result with a four-corner ring given as latitude to longitude pairs. The tests
 * cover which KML inside a KMZ is read, which geometry becomes the boundary, and how bad
 * coordinate tuples and empty files are handled.
 */
package com.priratra.arcadastral

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class KmzBoundaryParserTest {
    /**
     * The corners in the order parseFile is expected to return them, without a repeated closing
     * point.
     */
    private val ring = listOf(45.0 to 7.0, 45.0 to 7.001, 45.001 to 7.001, 45.001 to 7.0)
    private val ringPoints = ring.map { GeoPoint(it.first, it.second) }

    /**
     * Returns the message of whatever exception the block throws, and fails the test if it throws
     * none.
     */
    private fun failure(block: () -> Unit) = assertThrows(Exception::class.java, block).message

    @Test
    fun aKmzDocKmlIsPreferredToItsFirstKml() {
        val other = listOf(46.0 to 8.0, 46.0 to 8.001, 46.001 to 8.0)
        val file = kmz(mapOf("first.kml" to polygonKml(other), "files/DOC.KML" to polygonKml(ring)))
        assertEquals(ringPoints, KmzBoundaryParser.parseFile(file))
        assertEquals("KMZ does not contain a KML file", failure { KmzBoundaryParser.parseFile(kmz(mapOf("a.txt" to "x"))) })
    }

    @Test
    fun aLinearRingWinsOverALongerLineStringAndItsClosingPointIsDropped() {
        val line = listOf(44.0 to 6.0, 44.0 to 6.1, 44.1 to 6.1, 44.1 to 6.0, 44.05 to 6.05)
        fun coordinates(points: List<Pair<Double, Double>>) = points.joinToString(" ") { "${it.second},${it.first}" }
        val kml = """<kml xmlns="http://www.opengis.net/kml/2.2"><Document>
            <Placemark><LineString><coordinates>${coordinates(line)}</coordinates></LineString></Placemark>
            <Placemark><Polygon><outerBoundaryIs><LinearRing>
            <coordinates>${coordinates(ring + ring.first())}</coordinates>
            </LinearRing></outerBoundaryIs></Polygon></Placemark></Document></kml>"""
        assertEquals(ringPoints, KmzBoundaryParser.parseFile(tempFile(".kml", kml.toByteArray())))
    }

    @Test
    fun outOfRangeTuplesAreSkippedAndAnEmptyFileIsRefused() {
        val kml = polygonKml(ring).replace("<coordinates>", "<coordinates>200,10,0 7,95 x,y ")
        assertEquals(ringPoints, KmzBoundaryParser.parseFile(tempFile(".kml", kml.toByteArray())))
        assertEquals("KMZ/KML file is empty", failure { KmzBoundaryParser.parseFile(tempFile(".kml", ByteArray(0))) })
    }
}
