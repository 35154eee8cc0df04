/*
 * Draws a ring of four arcs (front, right, back, left) around an upward-pointing aircraft arrow.
 * Each arc is coloured by how close the nearest obstacle in that quarter is. updateState takes the
 * on/off state, the braking and warning distances, and the per-direction working flags.
 * updateObstacleData reduces the raw distance array to one minimum per quarter and publishes the
 * worst risk. Both methods only change fields and schedule a redraw. onDraw reads the same fields
 * through riskForDistance, so the arc colours and the published risk share one set of thresholds.
 */
package com.priratra.arcadastral

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import dji.v5.manager.aircraft.perception.data.ObstacleData
import dji.v5.manager.aircraft.perception.data.PerceptionInfo
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Lightweight cockpit-style obstacle indicator: four sectors around an aircraft
 * marker, coloured by obstacle risk.
 *
 * It updates itself from:
 * - PerceptionInfo: braking / warning distance + per-direction working status.
 * - ObstacleData: raw horizontal distances in mm.
 */
class ObstacleIndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Order matters. The worst risk is chosen by highest ordinal, so any new level must keep
     * increasing severity.
     */
    enum class RiskLevel { NONE, WARNING, DANGER }

    /**
     * Notified whenever the highest risk over all sectors changes.
     */
    var riskListener: ((RiskLevel) -> Unit)? = null

    private var enabled: Boolean = false
    private var brakingDistanceM: Float = 2.5f
    private var warningDistanceM: Float = 5.0f

    /**
     * Nearest obstacle per quarter in metres. null means no valid reading, which counts as no risk
     * and is drawn as such.
     */
    private var frontM: Float? = null
    private var rightM: Float? = null
    private var backM: Float? = null
    private var leftM: Float? = null

    /**
     * These default to true, so sectors draw normally until PerceptionInfo reports otherwise.
     */
    private var forwardWorking: Boolean = true
    private var rightWorking: Boolean = true
    private var backwardWorking: Boolean = true
    private var leftWorking: Boolean = true

    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val aircraftPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(190, 255, 255, 255)
        style = Paint.Style.FILL
    }

    // Avoid publishing the same risk state every frame.
    private var lastRisk = RiskLevel.NONE

    fun updateState(
        isEnabled: Boolean,
        label: String,
        info: PerceptionInfo? = null
    ) {
        enabled = isEnabled

        info?.let {
            val brake = it.horizontalObstacleAvoidanceBrakingDistance.toFloat()
            val warn = it.horizontalObstacleAvoidanceWarningDistance.toFloat()
            // Non-finite or non-positive values keep the previous distance. Example: brake 3.0 and
            // warn 3.2 give a warning distance of 3.5 after the max below.
            if (brake.isFinite() && brake > 0f) brakingDistanceM = brake
            if (warn.isFinite() && warn > 0f) warningDistanceM = warn

            // Keep warning range above braking range.
            warningDistanceM = max(warningDistanceM, brakingDistanceM + 0.5f)

            // Each flag is compared with true, so a missing flag counts as not working.
            forwardWorking = it.forwardObstacleAvoidanceWorking == true
            rightWorking = it.rightSideObstacleAvoidanceWorking == true
            backwardWorking = it.backwardObstacleAvoidanceWorking == true
            leftWorking = it.leftSideObstacleAvoidanceWorking == true
        }

        // Turning the indicator off drops the stored distances and publishes NONE. After
        // re-enabling, the ring stays empty until new obstacle data arrives.
        if (!enabled) clearRisk()
        postInvalidateOnAnimation()
    }

    fun updateObstacleData(data: ObstacleData) {
        val distances = data.horizontalObstacleDistance.orEmpty()
        if (distances.isEmpty()) {
            clearRisk()
            return
        }

        // Uses the reported angle step when it is positive. Otherwise the readings are spread
        // evenly over a full turn, so 72 readings give 5 degrees each.
        val interval = data.horizontalAngleInterval.takeIf { it > 0 }?.toFloat() ?: (360f / distances.size)
        frontM = sectorMinimum(distances, interval, 0f)
        rightM = sectorMinimum(distances, interval, 90f)
        backM = sectorMinimum(distances, interval, 180f)
        leftM = sectorMinimum(distances, interval, 270f)
        // The four sector risks are reduced to the worst one. publishRisk notifies the listener
        // only if this differs from the last value published.
        publishRisk(listOf(
            riskForDistance(frontM),
            riskForDistance(rightM),
            riskForDistance(backM),
            riskForDistance(leftM)
        ).maxByOrNull { it.ordinal } ?: RiskLevel.NONE)
        postInvalidateOnAnimation()
    }

    fun clearRisk() {
        frontM = null
        rightM = null
        backM = null
        leftM = null
        publishRisk(RiskLevel.NONE)
        postInvalidateOnAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // Sizes scale with the shorter side. A 200 px view gives radius 78 and stroke 15, so the
        // arc's outer edge at 85.5 stays inside the 100 px half-width.
        val side = min(width, height).toFloat()
        val radius = side * 0.39f
        val thickness = side * 0.075f
        arcPaint.strokeWidth = thickness

        val oval = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
        // Canvas angles start at 3 o'clock and run clockwise. Each 76-degree arc is centred on its
        // direction, for example -128 + 38 = -90 (top, front) and 52 + 38 = 90 (bottom, back),
        // which leaves 14-degree gaps between arcs.
        drawSector(canvas, oval, -128f, frontM, forwardWorking)
        drawSector(canvas, oval, -38f, rightM, rightWorking)
        drawSector(canvas, oval, 52f, backM, backwardWorking)
        drawSector(canvas, oval, 142f, leftM, leftWorking)

        // The arrow points up to match the front arc. Its tip is 1.25 arrowUnit above centre, its
        // base corners are arrowUnit below, and its notch is 0.45 arrowUnit below.
        val arrowUnit = side * 0.07f
        val arrow = Path()
        arrow.moveTo(cx, cy - arrowUnit * 1.25f)
        arrow.lineTo(cx - arrowUnit * 0.72f, cy + arrowUnit)
        arrow.lineTo(cx, cy + arrowUnit * 0.45f)
        arrow.lineTo(cx + arrowUnit * 0.72f, cy + arrowUnit)
        arrow.close()
        canvas.drawPath(arrow, aircraftPaint)
    }

    private fun drawSector(canvas: Canvas, oval: RectF, start: Float, distance: Float?, working: Boolean) {
        val risk = riskForDistance(distance)
        // The order of checks sets priority. Disabled greys every arc. Danger and warning colours
        // win even for a sector flagged as not working. The dim not-working colour shows only when
        // that sector has no distance.
        arcPaint.color = when {
            !enabled -> Color.argb(34, 210, 210, 210)
            risk == RiskLevel.DANGER -> Color.argb(128, 255, 38, 38)
            risk == RiskLevel.WARNING -> Color.argb(128, 255, 205, 38)
            !working && distance == null -> Color.argb(45, 155, 155, 155)
            else -> Color.argb(32, 235, 235, 235)
        }
        canvas.drawArc(oval, start, 76f, false, arcPaint)
    }

    private fun riskForDistance(distance: Float?): RiskLevel {
        if (!enabled || distance == null || !distance.isFinite()) return RiskLevel.NONE
        // Danger never starts below 2 m. Braking 1.5 gives a limit of 2.0, so 1.8 m is DANGER, and
        // with warning at 5.0, 3.0 m is WARNING.
        val dangerLimit = max(brakingDistanceM, 2.0f)
        return when {
            distance <= dangerLimit -> RiskLevel.DANGER
            distance <= warningDistanceM -> RiskLevel.WARNING
            else -> RiskLevel.NONE
        }
    }

    private fun publishRisk(risk: RiskLevel) {
        if (risk == lastRisk) return
        lastRisk = risk
        riskListener?.invoke(risk)
    }

    /**
     * Collects every reading within 45 degrees of centerDeg, with index 0 treated as 0 degrees, so
     * a reading exactly 45 degrees off falls in two neighbouring sectors. Example with 5-degree
     * steps: front uses indices 63 to 71 and 0 to 9.
     */
    private fun sectorMinimum(data: List<Int>, angleInterval: Float, centerDeg: Float): Float? {
        if (data.isEmpty() || angleInterval <= 0f) return null
        var min: Float? = null
        for (index in data.indices) {
            val angle = normalizeAngle(index * angleInterval)
            if (angularDifference(angle, centerDeg) <= 45f) {
                val meter = mmToMeters(data[index]) ?: continue
                if (min == null || meter < min) min = meter
            }
        }
        return min
    }

    private fun normalizeAngle(angle: Float): Float {
        var a = angle % 360f
        if (a < 0f) a += 360f
        return a
    }

    private fun angularDifference(a: Float, b: Float): Float {
        var diff = abs(a - b) % 360f
        // Folds the gap into 0..180, so comparing 350 with 0 gives 10.
        if (diff > 180f) diff = 360f - diff
        return diff
    }

    /**
     * Readings of zero or below, or of 65000 and above, count as no reading and are skipped by
     * sectorMinimum.
     */
    private fun mmToMeters(value: Int): Float? =
        if (value <= 0 || value >= 65000) null else value / 1000f
}
