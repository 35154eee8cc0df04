package com.priratra.arcadastral

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import dji.sdk.keyvalue.key.DJIKeyInfo
import dji.sdk.keyvalue.key.KeyTools
import dji.v5.manager.KeyManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.maplibre.android.geometry.LatLng
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCanvas

fun Activity.textOf(id: Int): String = findViewById<TextView>(id).text.toString()

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

/** Runs what the main looper has due now, or after the given time has passed. */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Waits for work on another thread whose result the main looper delivers. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
        idle()
    }
}

/** What a person sees on the screen: every shown text, hints in brackets. */
fun screenText(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { screenText(view.getChildAt(it)) }
    view is EditText && view.text.isEmpty() -> listOf("[${view.hint}]")
    view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
    else -> emptyList()
}

/** A field of about 315 m by 333 m, as (latitude, longitude) corners. */
val FIELD = listOf(45.0 to 7.0, 45.0 to 7.004, 45.003 to 7.004, 45.003 to 7.0)

fun polygonKml(points: List<Pair<Double, Double>>, element: String = "LinearRing") =
    """<?xml version="1.0" encoding="UTF-8"?><kml xmlns="http://www.opengis.net/kml/2.2"><Placemark>""" +
        """<$element><coordinates>${points.joinToString(" ") { "${it.second},${it.first},0" }}</coordinates></$element>""" +
        "</Placemark></kml>"

fun tempFile(suffix: String, bytes: ByteArray): File =
    File.createTempFile("test", suffix).apply { deleteOnExit(); writeBytes(bytes) }

fun kmz(entries: Map<String, String>): File {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        entries.forEach { (name, text) ->
            zip.putNextEntry(ZipEntry(name))
            zip.write(text.toByteArray())
        }
    }
    return tempFile(".kmz", out.toByteArray())
}

fun <T> aircraftReports(info: DJIKeyInfo<T>, value: T) =
    KeyManager.getInstance().setValue(KeyTools.createKey(info), value, null)

fun openMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Picks the file in the system document picker that IMPORT opens. */
fun MainActivity.importThroughPicker(file: File) {
    click(R.id.importButton)
    val picker = shadowOf(this).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
    shadowOf(this).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    idle()
}

fun openMainWithField(): MainActivity = openMain().apply { importThroughPicker(kmz(mapOf("doc.kml" to polygonKml(FIELD)))) }

/** Draws the view as the screen would and answers the canvas's record of it. */
fun drawn(view: View): ShadowCanvas {
    val canvas = Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
    view.draw(canvas)
    return shadowOf(canvas)
}

fun ShadowCanvas.texts() = (0 until textHistoryCount).map { getDrawnTextEvent(it) }

fun MissionOverlayView.screenOf(point: GeoPoint): PointF =
    map!!.projection.toScreenLocation(LatLng(point.latitude, point.longitude))

fun View.touch(action: Int, at: PointF) {
    dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.x, at.y, 0))
}

fun View.tap(at: PointF) {
    touch(MotionEvent.ACTION_DOWN, at)
    touch(MotionEvent.ACTION_UP, at)
    idle()
}

/**
 * A holder whose surface stays valid, as a shown SurfaceView's does; Robolectric's own holder has
 * none. The callbacks added to it are kept in the given list.
 */
fun liveSurfaceHolder(callbacks: MutableList<SurfaceHolder.Callback> = mutableListOf()): SurfaceHolder {
    val surface = Surface(SurfaceTexture(0))
    return Proxy.newProxyInstance(SurfaceHolder::class.java.classLoader, arrayOf(SurfaceHolder::class.java)) { _, method, args ->
        when (method.name) {
            "getSurface" -> surface
            "addCallback" -> { callbacks += args[0] as SurfaceHolder.Callback; null }
            "removeCallback" -> { callbacks -= args[0] as SurfaceHolder.Callback; null }
            else -> null
        }
    } as SurfaceHolder
}
