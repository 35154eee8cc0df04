/*
 * Drives MissionOverlayView with synthetic touch events on a 400 by 400 layout, over a MapLibre
 * map whose camera frames the test field with 60 px padding. Every listener callback is recorded
 * as a string, so a test can compare the exact sequence of events. Screen positions come from the
 * map projection through screenOf, so taps land on vertices, edge midpoints or path ends at
 * whatever zoom the camera picked. The tests cover dragging a vertex, inserting on the nearest
 * edge, refusing removal below three points and choosing which end of the mission path to start
 * from.
 */
package com.priratra.arcadastral

import android.graphics.PointF
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MissionOverlayViewTest {
    private val events = mutableListOf<String>()
    private val field = FIELD.map { GeoPoint(it.first, it.second) }

    private fun overlay(boundary: List<GeoPoint>): MissionOverlayView {
        val context = RuntimeEnvironment.getApplication()
        val overlay = MissionOverlayView(context).apply { layout(0, 0, 400, 400) }
        // screenOf dereferences overlay.map with !!, so every test relies on this callback having
        // set it before points are converted.
        MapView(context).apply { layout(0, 0, 400, 400) }.getMapAsync { map ->
            overlay.map = map
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(
                LatLngBounds.Builder().includes(field.map { LatLng(it.latitude, it.longitude) }).build(), 60))
        }
        overlay.setBoundary(boundary)
        overlay.listener = object : MissionOverlayView.Listener {
            override fun onBoundaryEdited(points: List<GeoPoint>, finalChange: Boolean) {
                events += "edited final=$finalChange"
            }

            override fun onPointAdded(points: List<GeoPoint>) {
                events += "added"
            }

            override fun onPointRemoved(points: List<GeoPoint>) {
                events += "removed"
            }

            override fun onPointRemovalBlocked() {
                events += "removal blocked"
            }

            override fun onMissionStartPointSelected(useLastEndpoint: Boolean) {
                events += "start at last=$useLastEndpoint"
            }
        }
        return overlay
    }

    @Test
    fun aDragIsReportedWhileMovingThenOnceFinal() {
        val overlay = overlay(field)
        val corner = overlay.screenOf(field[0])
        // Moves the corner 30 px left and 30 px down. The test then expects the stored first
        // vertex to project back within half a pixel of this release point.
        val moved = PointF(corner.x - 30f, corner.y + 30f)
        overlay.touch(MotionEvent.ACTION_DOWN, corner)
        overlay.touch(MotionEvent.ACTION_MOVE, PointF(corner.x - 10f, corner.y + 10f))
        overlay.touch(MotionEvent.ACTION_MOVE, moved)
        overlay.touch(MotionEvent.ACTION_UP, moved)
        // Each MOVE reports a non-final edit and the UP reports one final edit. The DOWN on its
        // own reports nothing.
        assertEquals(listOf("edited final=false", "edited final=false", "edited final=true"), events)
        val dropped = overlay.screenOf(overlay.getBoundary()[0])
        assertEquals(moved.x, dropped.x, 0.5f)
        assertEquals(moved.y, dropped.y, 0.5f)
    }

    @Test
    fun anAddedPointGoesIntoTheNearestEdgeIncludingTheClosingOne() {
        val overlay = overlay(field).apply { addPointMode = true }
        val last = overlay.screenOf(field[3])
        val first = overlay.screenOf(field[0])
        // Aims 2 px left of the midpoint of the closing edge from field[3] back to field[0]. That
        // edge lies on longitude 7.0, so the inserted fifth point must keep about that longitude.
        // The first four points must also be unchanged, meaning the point is appended after the
        // last vertex.
        overlay.tap(PointF((last.x + first.x) / 2 - 2f, (last.y + first.y) / 2))
        assertEquals(listOf("added"), events)
        assertEquals(field, overlay.getBoundary().take(4))
        assertEquals(field[0].longitude, overlay.getBoundary()[4].longitude, 1e-4)
    }

    @Test
    fun removalKeepsThreePoints() {
        // With exactly three vertices, a removal tap only triggers the blocked callback and leaves
        // the boundary as it was.
        val overlay = overlay(field.take(3)).apply { removePointMode = true }
        overlay.tap(overlay.screenOf(field[1]))
        assertEquals(listOf("removal blocked"), events)
        assertEquals(field.take(3), overlay.getBoundary())
    }

    @Test
    fun startPointSelectionTakesTheNearerEndOrNothing() {
        val overlay = overlay(field)
        overlay.setMissionPath(listOf(field[0], field[1], field[2]))
        overlay.startPointSelectionMode = true
        val first = overlay.screenOf(field[0])
        val last = overlay.screenOf(field[2])
        // A tap 5 px from the path's first point picks it (last=false), and one 5 px from its end
        // picks the end (last=true). A tap on the middle point is near neither end and produces no
        // event.
        overlay.tap(PointF(first.x + 5f, first.y))
        overlay.tap(PointF(last.x, last.y - 5f))
        overlay.tap(overlay.screenOf(field[1]))
        assertEquals(listOf("start at last=false", "start at last=true"), events)
    }
}
