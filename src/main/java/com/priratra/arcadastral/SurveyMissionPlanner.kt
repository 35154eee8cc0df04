/*
 * Builds a back-and-forth survey flight over a boundary polygon. It projects the
 * latitude/longitude points onto a flat metre grid centred on the vertex average, then rotates
 * them so the flight heading lies along +x. It cuts the polygon with horizontal scan lines spaced
 * from the camera footprint and side overlap, and flies the lines in alternating directions. It
 * spaces photo points along each line by the front overlap, then rotates and projects everything
 * back to GeoPoints. It reports area, distances, line count and a time estimate.
 */
package com.priratra.arcadastral

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.tan

object SurveyMissionPlanner {
    private const val EARTH_RADIUS_M = 6_378_137.0
    private const val DIAGONAL_FOV_DEG = 82.1

    const val FRONT_OVERLAP = 0.80
    const val SIDE_OVERLAP = 0.70

    data class MissionPlan(
        val path: List<GeoPoint>,
        val photoWaypoints: List<GeoPoint>,
        val areaSqM: Double,
        val routeDistanceM: Double,
        val mappingDistanceM: Double,
        val lineCount: Int,
        val estimatedSeconds: Double,
        val lineSpacingM: Double,
        val triggerSpacingM: Double,
        val estimatedPhotoCount: Int
    )

    private data class XY(val x: Double, val y: Double)

    fun generate(
        boundary: List<GeoPoint>,
        altitudeM: Double,
        pathHeadingDeg: Double,
        speedMs: Double,
        frontOverlap: Double = FRONT_OVERLAP,
        sideOverlap: Double = SIDE_OVERLAP
    ): MissionPlan {
        require(boundary.size >= 3) { "At least 3 boundary points are required" }
        require(altitudeM > 0.0) { "Altitude must be above 0 m" }
        require(speedMs > 0.0) { "Speed must be above 0 m/s" }
        require(frontOverlap in 0.01..0.95) { "Front overlap must be 1% to 95%" }
        require(sideOverlap in 0.01..0.95) { "Side overlap must be 1% to 95%" }

        val lat0 = boundary.map { it.latitude }.average()
        val lon0 = boundary.map { it.longitude }.average()
        /**
         * The floor keeps the longitude scale above zero near the poles, so the division in toGeo
         * stays finite.
         */
        val cosLat = cos(Math.toRadians(lat0)).coerceAtLeast(1e-6)

        fun toXY(p: GeoPoint): XY = XY(
            x = EARTH_RADIUS_M * Math.toRadians(p.longitude - lon0) * cosLat,
            y = EARTH_RADIUS_M * Math.toRadians(p.latitude - lat0)
        )

        fun toGeo(p: XY): GeoPoint = GeoPoint(
            latitude = lat0 + Math.toDegrees(p.y / EARTH_RADIUS_M),
            longitude = lon0 + Math.toDegrees(p.x / (EARTH_RADIUS_M * cosLat))
        )

        val original = boundary.map(::toXY)
        val area = abs(shoelaceArea(original))

        /**
         * The heading is clockwise from north. For example, heading 0 gives an angle of 90°, so
         * rotateToScan maps (0,1) to (1,0), and the path direction becomes +x in scan space.
         */
        val angleRad = Math.toRadians(90.0 - pathHeadingDeg)
        val cosA = cos(angleRad)
        val sinA = sin(angleRad)
        fun rotateToScan(p: XY): XY = XY(p.x * cosA + p.y * sinA, -p.x * sinA + p.y * cosA)
        fun rotateFromScan(p: XY): XY = XY(p.x * cosA - p.y * sinA, p.x * sinA + p.y * cosA)

        val scan = original.map(::rotateToScan)
        val minY = scan.minOf { it.y }
        val maxY = scan.maxOf { it.y }

        // Split the diagonal field of view into a 4:3 sensor frame
        val halfDiag = tan(Math.toRadians(DIAGONAL_FOV_DEG / 2.0))
        /**
         * The 4:3 frame splits the diagonal 3-4-5. With tan(41.05°)≈0.871 at 100 m altitude, the
         * footprint is about 139.3 m across and 104.5 m along. The defaults then give about 41.8 m
         * line spacing and 20.9 m trigger spacing.
         */
        val halfWidth = 4.0 * halfDiag / 5.0
        val halfHeight = 3.0 * halfDiag / 5.0
        val footprintAcross = 2.0 * altitudeM * halfWidth
        val footprintAlong = 2.0 * altitudeM * halfHeight

        val lineSpacing = (footprintAcross * (1.0 - sideOverlap)).coerceAtLeast(2.0)
        val triggerSpacing = (footprintAlong * (1.0 - frontOverlap)).coerceAtLeast(1.0)

        val scanSegments = mutableListOf<Pair<XY, XY>>()
        /**
         * The first line sits half a spacing inside the lowest vertex. The tolerance lets a line
         * that lands exactly on maxY still run.
         */
        var y = minY + lineSpacing / 2.0
        while (y <= maxY + 1e-6) {
            val xs = horizontalIntersections(scan, y)
            var i = 0
            // Sorted crossings pair up as inside intervals, so a concave boundary can yield
            // several segments on one line. Intervals of 1 m or less are dropped.
            while (i + 1 < xs.size) {
                val a = XY(xs[i], y)
                val b = XY(xs[i + 1], y)
                if (hypot(b.x - a.x, b.y - a.y) > 1.0) scanSegments += a to b
                i += 2
            }
            y += lineSpacing
        }

        /**
         * If no scan line produced a segment, one line is laid through the middle of the y range,
         * from the first crossing to the last.
         */
        if (scanSegments.isEmpty()) {
            val centerY = (minY + maxY) / 2.0
            val xs = horizontalIntersections(scan, centerY)
            if (xs.size >= 2) scanSegments += XY(xs.first(), centerY) to XY(xs.last(), centerY)
        }

        val routeScan = mutableListOf<XY>()
        /**
         * One list collects the photos for all lines. addIfDifferent drops a point that repeats
         * the end of the previous line.
         */
        val photoRouteScan = mutableListOf<XY>()
        var distance = 0.0

        /**
         * Segments with the same y lie on one scan line. Every second line is flown backwards,
         * from its last segment to its first.
         */
        val scanLines = scanSegments.groupBy { it.first.y }.values
        val flownSegments = scanLines.flatMapIndexed { line, segments ->
            if (line % 2 == 1) segments.reversed().map { (a, b) -> b to a } else segments
        }

        for ((a, b) in flownSegments) {
            routeScan += a
            routeScan += b
            distance += hypot(b.x - a.x, b.y - a.y)
            appendPhotoPositions(photoRouteScan, a, b, triggerSpacing)
        }

        require(routeScan.size >= 2) { "Unable to generate a mapping path inside this boundary" }
        require(photoRouteScan.size >= 2) { "Unable to generate enough photo waypoints" }
        require(photoRouteScan.size <= 65_000) {
            "Mission creates ${photoRouteScan.size} photo points. Increase altitude or reduce overlap."
        }

        val path = routeScan.map(::rotateFromScan).map(::toGeo)
        val photoRoutePath = photoRouteScan.map(::rotateFromScan)
        /**
         * This distance includes the legs that join one line to the next, while mappingDistanceM
         * counts only the lines themselves.
         */
        val photoRouteDistance = polylineDistance(photoRoutePath)
        val photoWaypoints = photoRoutePath.map(::toGeo)
        /**
         * The estimate adds 2.5 s per turn between lines, 0.8 s per photo, and a fixed 60 s to the
         * flight time.
         */
        val turnPenalty = max(0, scanLines.size - 1) * 2.5
        val shutterPenalty = photoWaypoints.size * 0.8
        val eta = photoRouteDistance / speedMs + turnPenalty + shutterPenalty + 60.0

        return MissionPlan(
            path = path,
            photoWaypoints = photoWaypoints,
            areaSqM = area,
            routeDistanceM = photoRouteDistance,
            mappingDistanceM = distance,
            lineCount = scanLines.size,
            estimatedSeconds = eta,
            lineSpacingM = lineSpacing,
            triggerSpacingM = triggerSpacing,
            estimatedPhotoCount = photoRouteScan.size
        )
    }

    /**
     * Places a, then points every spacing metres, stopping 0.25 m short of b so no point crowds
     * the endpoint, then b. For example, a 50 m line at 20.9 m spacing gives points at 0, 20.9,
     * 41.8 and 50.
     */
    private fun appendPhotoPositions(out: MutableList<XY>, a: XY, b: XY, spacing: Double) {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val segLen = hypot(dx, dy)
        if (segLen < 0.01) return
        addIfDifferent(out, a)
        var d = spacing
        while (d < segLen - 0.25) {
            val t = d / segLen
            addIfDifferent(out, XY(a.x + dx * t, a.y + dy * t))
            d += spacing
        }
        addIfDifferent(out, b)
    }

    /**
     * Points within 0.15 m of the last one are skipped.
     */
    private fun addIfDifferent(out: MutableList<XY>, p: XY) {
        val last = out.lastOrNull()
        if (last == null || hypot(last.x - p.x, last.y - p.y) > 0.15) out += p
    }

    private fun horizontalIntersections(poly: List<XY>, y: Double): MutableList<Double> {
        val xs = mutableListOf<Double>()
        for (i in poly.indices) {
            val a = poly[i]
            val b = poly[(i + 1) % poly.size]
            // The half-open test counts a vertex on the line only once and skips horizontal edges,
            // so the division never has a zero denominator.
            if ((a.y <= y && b.y > y) || (b.y <= y && a.y > y)) {
                val t = (y - a.y) / (b.y - a.y)
                xs += a.x + t * (b.x - a.x)
            }
        }
        xs.sort()
        return xs
    }

    /**
     * The shoelace sum gives a signed area that is positive for counterclockwise order, which is
     * why the caller takes its absolute value.
     */
    private fun shoelaceArea(poly: List<XY>): Double {
        var sum = 0.0
        for (i in poly.indices) {
            val a = poly[i]
            val b = poly[(i + 1) % poly.size]
            sum += a.x * b.y - b.x * a.y
        }
        return sum / 2.0
    }

    /**
     * Returns 0 for fewer than two points.
     */
    private fun polylineDistance(points: List<XY>): Double {
        var sum = 0.0
        for (i in 1 until points.size) sum += hypot(points[i].x - points[i - 1].x, points[i].y - points[i - 1].y)
        return sum
    }
}
