/*
 * Draws a transparent layer over a MapLibre map and turns touches on it into edits of a boundary
 * polygon. The layer shows the editable boundary, a mission path with its start marker, and home
 * and aircraft telemetry. Every draw and every touch converts geographic points to screen pixels
 * through the current map projection. Without a map or projection nothing is drawn and touches
 * fall through to the views below. Callers push data through the setters, and each setter triggers
 * a redraw. ACTION_DOWN picks one gesture state from the mode flags and the touched vertex. MOVE
 * and UP then act on that state and report to the listener with copies of the boundary.
 */
package com.priratra.arcadastral

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

class MissionOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * Each callback gets a snapshot made with toList(), so a listener holding it does not see
     * later edits. During a drag, finalChange is false on every move and true only on release.
     */
    interface Listener {
        fun onBoundaryEdited(points: List<GeoPoint>, finalChange: Boolean)
        fun onPointAdded(points: List<GeoPoint>)
        fun onPointRemoved(points: List<GeoPoint>)
        /**
         * Called when a removal tap would leave fewer than three vertices.
         */
        fun onPointRemovalBlocked()
        /**
         * useLastEndpoint is true when the tap chose the path's last point instead of its first.
         */
        fun onMissionStartPointSelected(useLastEndpoint: Boolean)
    }

    var listener: Listener? = null

    /**
     * Every projection depends on this map, so replacing it redraws. A null map disables both
     * drawing and touch handling.
     */
    var map: MapLibreMap? = null
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Multiplies every dp size below into pixels. For example, a 2.2dp stroke on a density 3
     * screen is 6.6 px wide.
     */
    private val density = resources.displayMetrics.density
    /**
     * Edited in place by drags, inserts and removals. List order defines the polygon edges, and
     * the last vertex connects back to the first.
     */
    private val boundary = mutableListOf<GeoPoint>()
    /**
     * Replaced as a whole by setMissionPath, and emptied when a vertex is removed.
     */
    private var missionPath: List<GeoPoint> = emptyList()
    private var homePoint: GeoPoint? = null
    private var aircraftPoint: GeoPoint? = null
    /**
     * NaN means no heading is known, and the aircraft arrow is then drawn pointing up the screen.
     */
    private var aircraftHeadingDeg = Double.NaN
    /**
     * -1 means no vertex is being dragged.
     */
    private var draggingIndex = -1
    /**
     * Position of the last ACTION_DOWN. UP compares against it to tell a tap from a movement.
     */
    private var downX = 0f
    private var downY = 0f
    /**
     * Vertex touched in remove mode. It is removed only on UP, and only if the finger stayed close
     * to where it went down.
     */
    private var removeCandidateIndex = -1

    /**
     * When on, a tap inserts a new vertex, and every touch is consumed so the map does not pan.
     */
    var addPointMode = false
        set(value) {
            field = value
            invalidate()
        }

    /**
     * When on, vertex handles are outlined with deleteHandleStroke and tapping a vertex removes
     * it.
     */
    var removePointMode = false
        set(value) {
            field = value
            invalidate()
        }

    /**
     * When on, the path's last point also gets an "S" marker, and taps choose between the first
     * and last points.
     */
    var startPointSelectionMode = false
        set(value) {
            field = value
            invalidate()
        }

    private val boundaryPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFB53D.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 2.2f * density
    }

    private val boundaryFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // This literal fits in Int, so it needs no toInt(). The other literals exceed
        // Int.MAX_VALUE, which makes them Long, so they are converted.
        color = 0x22FFB53D
        style = Paint.Style.FILL
    }

    private val pathPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF8FE388.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 1.7f * density
    }

    private val connectorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xBFE3D88A.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 1.0f * density
    }

    private val startPointFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF548F40.toInt()
        style = Paint.Style.FILL
    }

    private val startPointAltFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFB53D.toInt()
        style = Paint.Style.FILL
    }

    private val startPointStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
    }

    private val startPointTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        textSize = 8f * density
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }

    private val handleFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFF6F1DF.toInt()
        style = Paint.Style.FILL
    }

    private val handleStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFAA2A.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 2.2f * density
    }

    private val deleteHandleStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFF5A5A.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 2.4f * density
    }

    private val homeRoutePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xCCE3D88A.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 2.2f * density
        strokeCap = Paint.Cap.ROUND
    }

    private val homeFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF548F40.toInt()
        style = Paint.Style.FILL
    }

    private val homeStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 1.8f * density
    }

    private val homeTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        textSize = 10.474f * density
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }

    private val homeLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        textSize = 7.718f * density
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.LEFT
        setShadowLayer(2f * density, 0f, 1f * density, 0xCC000000.toInt())
    }

    private val aircraftFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        style = Paint.Style.FILL
    }

    private val aircraftStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF548F40.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
    }

    /**
     * Copies the given points into the internal list, so later changes to the caller's list do not
     * affect the drawing.
     */
    fun setBoundary(points: List<GeoPoint>) {
        boundary.clear()
        boundary.addAll(points)
        invalidate()
    }

    /**
     * Returns a copy, so callers cannot edit the boundary behind the view's back.
     */
    fun getBoundary(): List<GeoPoint> = boundary.toList()

    /**
     * Stores the given list as is; it is not copied.
     */
    fun setMissionPath(points: List<GeoPoint>) {
        missionPath = points
        invalidate()
    }

    /**
     * A null home or aircraft hides its marker and the line between them. A NaN or infinite
     * heading leaves the arrow unrotated.
     */
    fun setTelemetryPoints(home: GeoPoint?, aircraft: GeoPoint?, headingDeg: Double) {
        homePoint = home
        aircraftPoint = aircraft
        aircraftHeadingDeg = headingDeg
        invalidate()
    }

    /**
     * Home and aircraft telemetry are kept, and so are addPointMode and removePointMode; only
     * startPointSelectionMode is switched off.
     */
    fun clearAll() {
        boundary.clear()
        missionPath = emptyList()
        draggingIndex = -1
        removeCandidateIndex = -1
        startPointSelectionMode = false
        invalidate()
    }

    /**
     * Drawing order sets the layering: fill and outline, path, start markers, home line, home
     * marker, aircraft, and finally the vertex handles on top of everything.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val mapView = map ?: return
        val projection = mapView.projection ?: return

        // A polygon needs three vertices. With fewer, only the handles from the last loop appear.
        if (boundary.size >= 3) {
            val path = Path()
            boundary.forEachIndexed { index, point ->
                val screen = projection.toScreenLocation(LatLng(point.latitude, point.longitude))
                if (index == 0) {
                    path.moveTo(screen.x, screen.y)
                } else {
                    path.lineTo(screen.x, screen.y)
                }
            }
            // Joins the last vertex back to the first, matching the edge order that
            // insertAtNearestEdge uses.
            path.close()
            // The fill is drawn first, so the outline is painted over the translucent fill.
            canvas.drawPath(path, boundaryFillPaint)
            canvas.drawPath(path, boundaryPaint)
        }

        // The mission path is an open polyline and is never closed.
        if (missionPath.size >= 2) {
            val path = Path()
            missionPath.forEachIndexed { index, point ->
                val screen = projection.toScreenLocation(LatLng(point.latitude, point.longitude))
                if (index == 0) {
                    path.moveTo(screen.x, screen.y)
                } else {
                    path.lineTo(screen.x, screen.y)
                }
            }
            canvas.drawPath(path, pathPaint)

            // Dots go on every other point, at indices 0, 2, 4 and so on. For example, a
            // five-point path gets dots at 0, 2 and 4.
            var markerIndex = 0
            while (markerIndex < missionPath.size) {
                val point = missionPath[markerIndex]
                val screen = projection.toScreenLocation(LatLng(point.latitude, point.longitude))
                canvas.drawCircle(screen.x, screen.y, 2.1f * density, connectorPaint)
                markerIndex += 2
            }

            val start = missionPath.first()
            val startScreen = projection.toScreenLocation(LatLng(start.latitude, start.longitude))
            val startMarkerRadius = 10f * density
            canvas.drawCircle(startScreen.x, startScreen.y, startMarkerRadius, startPointFillPaint)
            canvas.drawCircle(startScreen.x, startScreen.y, startMarkerRadius, startPointStrokePaint)
            val startTextMetrics = startPointTextPaint.fontMetrics
            // Ascent is negative and descent positive, so subtracting their half-sum centres the
            // glyph vertically. For example, ascent -8 and descent 2 give a baseline 3 px below
            // the circle centre.
            val startTextY = startScreen.y - (startTextMetrics.ascent + startTextMetrics.descent) / 2f
            canvas.drawText("S", startScreen.x, startTextY, startPointTextPaint)

            // The alternate start marker is drawn only while the user is choosing a start, and
            // uses the alternate fill to tell it apart.
            if (startPointSelectionMode) {
                val alternateStart = missionPath.last()
                val alternateStartScreen = projection.toScreenLocation(
                    LatLng(alternateStart.latitude, alternateStart.longitude)
                )
                canvas.drawCircle(
                    alternateStartScreen.x,
                    alternateStartScreen.y,
                    startMarkerRadius,
                    startPointAltFillPaint
                )
                canvas.drawCircle(
                    alternateStartScreen.x,
                    alternateStartScreen.y,
                    startMarkerRadius,
                    startPointStrokePaint
                )
                val altTextMetrics = startPointTextPaint.fontMetrics
                val altTextY = alternateStartScreen.y - (altTextMetrics.ascent + altTextMetrics.descent) / 2f
                canvas.drawText("S", alternateStartScreen.x, altTextY, startPointTextPaint)
            }
        }

        val homeForDraw = homePoint
        val aircraftForDraw = aircraftPoint
        // The line from aircraft to home needs both points. It is drawn before the home marker, so
        // the marker covers the line's end.
        if (homeForDraw != null && aircraftForDraw != null) {
            val homeScreen = projection.toScreenLocation(
                LatLng(homeForDraw.latitude, homeForDraw.longitude)
            )
            val aircraftScreen = projection.toScreenLocation(
                LatLng(aircraftForDraw.latitude, aircraftForDraw.longitude)
            )
            canvas.drawLine(
                aircraftScreen.x,
                aircraftScreen.y,
                homeScreen.x,
                homeScreen.y,
                homeRoutePaint
            )
        }

        homePoint?.let { home ->
            val screen = projection.toScreenLocation(LatLng(home.latitude, home.longitude))
            // The radius is 10.5dp; the "HOME" label is placed 14dp right of centre so it clears
            // the circle.
            val r = 10.5f * density

            // filled circle
            canvas.drawCircle(screen.x, screen.y, r, homeFillPaint)

            // white stroke
            canvas.drawCircle(screen.x, screen.y, r, homeStrokePaint)

            // Center the H letter
            val fm = homeTextPaint.fontMetrics
            val textY = screen.y - ((fm.ascent + fm.descent) / 2f)
            canvas.drawText("H", screen.x, textY, homeTextPaint)

            // "HOME" label to the right
            canvas.drawText("HOME", screen.x + 14f * density, screen.y + 2.5f * density, homeLabelPaint)
        }

        aircraftPoint?.let { aircraft ->
            val screen = projection.toScreenLocation(LatLng(aircraft.latitude, aircraft.longitude))
            // The arrow is built around the origin after translating, so the rotation pivots on
            // the aircraft's position.
            canvas.save()
            canvas.translate(screen.x, screen.y)

            if (aircraftHeadingDeg.isFinite()) {
                // Heading is measured from north, and the map may be rotated. Subtracting the
                // camera bearing keeps the arrow true on screen. For example, heading 90 and
                // bearing 30 rotate the arrow 60 degrees clockwise.
                val mapBearing = mapView.cameraPosition?.bearing ?: 0.0
                val relative = aircraftHeadingDeg - mapBearing
                canvas.rotate(relative.toFloat())
            }

            val arrow = Path().apply {
                // The tip is 12dp above the origin, and the tail has a notch at 5.5dp between two
                // 9dp corners.
                moveTo(0f, -12f * density)
                lineTo(7.5f * density, 9f * density)
                lineTo(0f, 5.5f * density)
                lineTo(-7.5f * density, 9f * density)
                close()
            }
            canvas.drawPath(arrow, aircraftFillPaint)
            canvas.drawPath(arrow, aircraftStrokePaint)
            // Undoes the translate and rotate so the handles below are drawn in plain screen
            // coordinates.
            canvas.restore()
        }

        boundary.forEach { point ->
            val screen = projection.toScreenLocation(LatLng(point.latitude, point.longitude))
            canvas.drawCircle(screen.x, screen.y, 5f * density, handleFill)
            canvas.drawCircle(
                screen.x,
                screen.y,
                5f * density,
                if (removePointMode) deleteHandleStroke else handleStroke
            )
        }
    }

    /**
     * Returning true on DOWN claims the gesture so that later MOVE and UP events arrive here;
     * returning false lets the map pan. requestDisallowInterceptTouchEvent(true) keeps the parent
     * from taking over a gesture this view has claimed.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val mapView = map ?: return false
        val projection = mapView.projection ?: return false

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                // Start selection takes precedence over every other mode. Every touch is consumed,
                // even one far from both markers.
                if (startPointSelectionMode && missionPath.size >= 2) {
                    parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
                val vertexIndex = findVertex(event.x, event.y)
                // In remove mode, a touched vertex becomes a removal candidate instead of starting
                // a drag.
                if (removePointMode && vertexIndex >= 0) {
                    removeCandidateIndex = vertexIndex
                    parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
                // Outside remove mode, a touch near a vertex starts a drag. This applies in add
                // mode too, so touching near a vertex drags it rather than adding a point.
                draggingIndex = vertexIndex
                if (draggingIndex >= 0) {
                    parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
                if (addPointMode) {
                    parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
            }

            MotionEvent.ACTION_MOVE -> {
                // A removal candidate swallows moves and never moves its vertex.
                if (removeCandidateIndex >= 0) {
                    return true
                }
                if (draggingIndex >= 0) {
                    // Each move writes the new vertex position and reports a non-final edit.
                    val latLng = projection.fromScreenLocation(PointF(event.x, event.y))
                    boundary[draggingIndex] = GeoPoint(latLng.latitude, latLng.longitude)
                    listener?.onBoundaryEdited(boundary.toList(), false)
                    invalidate()
                    return true
                }
                if (addPointMode) return true
            }

            MotionEvent.ACTION_UP -> {
                // UP checks the states in the same priority order as DOWN.
                if (startPointSelectionMode && missionPath.size >= 2) {
                    val first = projection.toScreenLocation(
                        LatLng(missionPath.first().latitude, missionPath.first().longitude)
                    )
                    val last = projection.toScreenLocation(
                        LatLng(missionPath.last().latitude, missionPath.last().longitude)
                    )
                    val distFirst = hypot(event.x - first.x, event.y - first.y)
                    val distLast = hypot(event.x - last.x, event.y - last.y)
                    val hitRadius = 36f * density
                    // The first point wins ties. For example, at density 2 the hit radius is 72
                    // px; with distFirst 50 and distLast 40 the last point is chosen. A tap
                    // outside both radii selects nothing but is still consumed.
                    when {
                        distFirst <= hitRadius && distFirst <= distLast ->
                            listener?.onMissionStartPointSelected(false)

                        distLast <= hitRadius ->
                            listener?.onMissionStartPointSelected(true)
                    }
                    parent?.requestDisallowInterceptTouchEvent(false)
                    return true
                }
                if (removeCandidateIndex >= 0) {
                    val targetIndex = removeCandidateIndex
                    removeCandidateIndex = -1
                    val distance = hypot(event.x - downX, event.y - downY)
                    // The movement tolerance is 24dp. The index is checked again against
                    // boundary.size before removing.
                    if (distance < 24f * density && targetIndex >= 0 && targetIndex < boundary.size) {
                        // At least three vertices are always kept. A removal also empties
                        // missionPath, so no path is drawn until a new one is set.
                        if (boundary.size > 3) {
                            boundary.removeAt(targetIndex)
                            missionPath = emptyList()
                            listener?.onPointRemoved(boundary.toList())
                            invalidate()
                        } else {
                            listener?.onPointRemovalBlocked()
                        }
                    }
                    parent?.requestDisallowInterceptTouchEvent(false)
                    return true
                }
                if (draggingIndex >= 0) {
                    // The UP position becomes the final vertex position, and it is reported with
                    // finalChange true.
                    val latLng = projection.fromScreenLocation(PointF(event.x, event.y))
                    boundary[draggingIndex] = GeoPoint(latLng.latitude, latLng.longitude)
                    draggingIndex = -1
                    listener?.onBoundaryEdited(boundary.toList(), true)
                    invalidate()
                    parent?.requestDisallowInterceptTouchEvent(false)
                    return true
                }
                if (addPointMode) {
                    val distance = hypot(event.x - downX, event.y - downY)
                    // A touch that travelled 24dp or more adds nothing.
                    if (distance < 24f * density) {
                        val latLng = projection.fromScreenLocation(PointF(event.x, event.y))
                        insertAtNearestEdge(GeoPoint(latLng.latitude, latLng.longitude), event.x, event.y)
                        listener?.onPointAdded(boundary.toList())
                        invalidate()
                        parent?.requestDisallowInterceptTouchEvent(false)
                        return true
                    }
                }
                parent?.requestDisallowInterceptTouchEvent(false)
                // Returns true only in add mode. Other UPs that reach this point report the event
                // as unhandled.
                return addPointMode
            }

            // Clears the drag and removal state. A cancelled drag keeps the last moved position,
            // and no final edit is reported for it.
            MotionEvent.ACTION_CANCEL -> {
                draggingIndex = -1
                removeCandidateIndex = -1
                parent?.requestDisallowInterceptTouchEvent(false)
                return false
            }
        }
        return false
    }

    /**
     * Returns the vertex nearest to the given pixel within 18dp, or -1 when none is that close or
     * there is no projection. Because both comparisons are strict, a tie keeps the lower index.
     */
    private fun findVertex(x: Float, y: Float): Int {
        val projection = map?.projection ?: return -1
        val threshold = 18f * density
        var best = -1
        var bestDistance = Float.MAX_VALUE
        boundary.forEachIndexed { index, point ->
            val screen = projection.toScreenLocation(LatLng(point.latitude, point.longitude))
            val distance = hypot(screen.x - x, screen.y - y)
            if (distance < threshold && distance < bestDistance) {
                best = index
                bestDistance = distance
            }
        }
        return best
    }

    /**
     * With fewer than two vertices, or without a projection, the point is appended. Otherwise the
     * edge nearest the tap in screen space is found, including the closing edge from last to
     * first. The point is inserted after that edge's start. For example, with four vertices,
     * nearest edge 1 (1 to 2) inserts at index 2. Nearest edge 3 (3 to 0) inserts at index 4,
     * which falls between the last and first vertices.
     */
    private fun insertAtNearestEdge(point: GeoPoint, screenX: Float, screenY: Float) {
        if (boundary.size < 2) {
            boundary.add(point)
            return
        }
        val projection = map?.projection
        if (projection == null) {
            boundary.add(point)
            return
        }
        // Starts at the closing edge, so a point is still inserted even if no distance compares
        // below Float.MAX_VALUE.
        var bestEdge = boundary.size - 1
        var bestDistance = Float.MAX_VALUE
        boundary.indices.forEach { index ->
            val a = boundary[index]
            val b = boundary[(index + 1) % boundary.size]
            val pa = projection.toScreenLocation(LatLng(a.latitude, a.longitude))
            val pb = projection.toScreenLocation(LatLng(b.latitude, b.longitude))
            val distance = pointToSegmentDistance(screenX, screenY, pa.x, pa.y, pb.x, pb.y)
            if (distance < bestDistance) {
                bestDistance = distance
                bestEdge = index
            }
        }
        boundary.add(bestEdge + 1, point)
    }

    /**
     * Measures the distance from P to segment AB. c1 is the dot product of AB and AP; if c1 ≤ 0, P
     * lies before A and the distance is to A. If c2 ≤ c1, P lies past B and the distance is to B.
     * Otherwise the foot of the perpendicular is at t = c1 / c2. For example, A(0,0), B(10,0) and
     * P(4,3) give c1 = 40, c2 = 100, t = 0.4, Q(4,0) and a distance of 3. When A equals B, c1 is
     * 0, so the function returns the distance to A without dividing.
     */
    private fun pointToSegmentDistance(
        px: Float,
        py: Float,
        ax: Float,
        ay: Float,
        bx: Float,
        by: Float,
    ): Float {
        val dx = bx - ax
        val dy = by - ay
        val wx = px - ax
        val wy = py - ay
        val c1 = dx * wx + dy * wy
        if (c1 <= 0f) return hypot(px - ax, py - ay)
        val c2 = dx * dx + dy * dy
        if (c2 <= c1) return hypot(px - bx, py - by)
        val t = c1 / c2
        val qx = ax + t * dx
        val qy = ay + t * dy
        return hypot(px - qx, py - qy)
    }
}
