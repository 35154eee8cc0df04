/*
 * Reads a KMZ or KML file, from a content Uri or a File, and returns the largest polygon boundary
 * as GeoPoints. Both entry points load all bytes into memory. KMZ data is unzipped to pick one KML
 * entry. The XML is then scanned for coordinates elements, and the longest list is kept,
 * preferring one whose parent is a LinearRing. A repeated closing point is dropped, and failures
 * surface as thrown exceptions.
 */
package com.priratra.arcadastral

import android.content.ContentResolver
import android.net.Uri
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.abs
import org.w3c.dom.Element

object KmzBoundaryParser {
    fun parse(contentResolver: ContentResolver, uri: Uri): List<GeoPoint> {
        // A null stream from openInputStream becomes an IllegalStateException here.
        val input = contentResolver.openInputStream(uri)
            ?: error("Cannot read selected file")
        val raw = input.use { it.readBytes() }
        return parseBytes(raw)
    }

    fun parseFile(file: File): List<GeoPoint> {
        require(file.isFile) { "KMZ/KML path is not a file" }
        require(file.length() > 0L) { "KMZ/KML file is empty" }
        return parseBytes(file.readBytes())
    }

    private fun parseBytes(raw: ByteArray): List<GeoPoint> {
        val kmlBytes = if (looksLikeZip(raw)) extractBestKml(raw) else raw
        return parseKml(kmlBytes)
    }

    // ZIP archives (and so KMZ files) start with the "PK" signature.
    private fun looksLikeZip(bytes: ByteArray): Boolean {
        // Only two signature bytes are checked, and input of four bytes or fewer is always parsed
        // as plain KML.
        return bytes.size > 4 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()
    }

    private fun extractBestKml(kmz: ByteArray): ByteArray {
        var firstKml: ByteArray? = null
        var preferred: ByteArray? = null
        ZipInputStream(BufferedInputStream(ByteArrayInputStream(kmz))).use { zin ->
            while (true) {
                val entry = zin.nextEntry ?: break
                if (!entry.isDirectory && entry.name.lowercase().endsWith(".kml")) {
                    val out = ByteArrayOutputStream()
                    zin.copyTo(out)
                    val bytes = out.toByteArray()
                    if (firstKml == null) firstKml = bytes
                    // An entry named doc.kml in any folder, matched case-insensitively, wins over
                    // the first KML entry. If several match, the last one read is kept.
                    if (entry.name.substringAfterLast('/').equals("doc.kml", ignoreCase = true)) preferred = bytes
                }
                zin.closeEntry()
            }
        }
        return preferred ?: firstKml ?: error("KMZ does not contain a KML file")
    }

    private fun parseKml(kmlBytes: ByteArray): List<GeoPoint> {
        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = true
        // Each feature is set inside runCatching, so a parser that lacks one still parses.
        runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
        runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
        val doc = factory.newDocumentBuilder().parse(ByteArrayInputStream(kmlBytes))
        val nodes = doc.getElementsByTagNameNS("*", "coordinates")
        var bestAny = emptyList<GeoPoint>()
        var bestRing = emptyList<GeoPoint>()
        for (i in 0 until nodes.length) {
            val node = nodes.item(i)
            val parent = node.parentNode as? Element
            val points = parseCoordinateText(node.textContent.orEmpty())
            if (points.size >= 3) {
                if (points.size > bestAny.size) bestAny = points
                // Example: a 5-point LineString and a 4-point LinearRing give bestAny 5 and
                // bestRing 4. The ring is returned because any ring of at least 3 points wins.
                if (parent?.localName.equals("LinearRing", ignoreCase = true) && points.size > bestRing.size) {
                    bestRing = points
                }
            }
        }
        val best = if (bestRing.size >= 3) bestRing else bestAny
        if (best.size < 3) error("No polygon boundary found in KML/KMZ")
        return removeClosingDuplicate(best)
    }

    // KML coordinate tuples are "lon,lat[,alt]" separated by whitespace.
    private fun parseCoordinateText(text: String): List<GeoPoint> =
        text.trim().split(Regex("\\s+")).mapNotNull { token ->
            val parts = token.split(',')
            if (parts.size < 2) return@mapNotNull null
            val lon = parts[0].toDoubleOrNull() ?: return@mapNotNull null
            val lat = parts[1].toDoubleOrNull() ?: return@mapNotNull null
            // Malformed or out-of-range tuples are dropped one by one rather than failing the
            // list, and any altitude is ignored.
            if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return@mapNotNull null
            GeoPoint(latitude = lat, longitude = lon)
        }

    private fun removeClosingDuplicate(points: List<GeoPoint>): List<GeoPoint> {
        if (points.size < 2) return points
        val first = points.first()
        val last = points.last()
        // Points closer than 1e-9 degrees on both axes count as equal, so 5 tuples ending on the
        // start give 4 points.
        return if (abs(first.latitude - last.latitude) < 1e-9 &&
            abs(first.longitude - last.longitude) < 1e-9
        ) {
            points.dropLast(1)
        } else {
            points
        }
    }
}
