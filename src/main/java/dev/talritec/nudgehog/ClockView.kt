/*
 * Draws a clock face that works as a time picker and reports the chosen time to listeners. A drag
 * becomes the finger's compass angle; nearSetAngle finds the shortest signed turn from the hour
 * hand, and that turn becomes minutes added to the shared time field, clamped to no earlier than
 * now and snapped to the granularity grid. Each accepted change goes through updateListeners,
 * which notifies listeners in order and invalidates, so onDraw repaints sky, sun, moon and hands
 * from that field. Lifting the finger sends a final update flagged close; holding still for a
 * second first sets the time 90 seconds ahead.
 */
package dev.talritec.nudgehog

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.graphics.withSave
import androidx.core.view.isVisible
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.LinkedList
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.min

class ClockView : View {
    companion object {
        const val TAG = "nudgehog.clockview"

        /**
         * Given current and target angle (0 <= angle < 360), find the
         * signed delta that moves from current to the equivalent position
         * closest to target.
         */
        fun nearSetAngle(current: Long, target: Long): Long {
            // currentPeriod counts the full turns in current, so target is shifted into the same
            // turn; below and above are that position one turn back and one turn forward. Example:
            // current 350, target 10 gives below 10 and above 370, so clockwise 20 beats
            // anticlockwise 340 and 20 is returned; current 10, target 350 returns -20.
            val currentPeriod = current / 360
            val nearerToCurrent = target + (currentPeriod * 360)
            val below = if (nearerToCurrent > current) nearerToCurrent - 360 else nearerToCurrent
            val above = if (nearerToCurrent < current) nearerToCurrent + 360 else nearerToCurrent
            val clockwise = abs(above - current)
            val anticlockwise = abs(current - below)
            // A tie goes backwards: current 0, target 180 returns -180.
            if (clockwise < anticlockwise) {
                // this will go forwards
                return clockwise
            }

            // this will go backwards
            return -anticlockwise
        }

        /**
         * Rounds down to a multiple of gran minutes within the hour and drops the seconds:
         * 10:47:30 with gran 10 becomes 10:40:00. gran must be positive, and setGranularity keeps
         * it at least 1.
         */
        fun align(time: LocalDateTime, gran: Int): LocalDateTime {
            return time.truncatedTo(ChronoUnit.MINUTES).withMinute((time.minute / gran) * gran).withSecond(0).withNano(0)
        }

        fun minutesFromStartOfDay(time: LocalDateTime): Int {
            return time.hour * 60 + time.minute
        }

        /**
         * Maps a time of day to the hour hand angle at half a degree per minute, so the result
         * lies in 0 until 720, which is two turns per day: 14:30 gives 870 / 2 = 435.
         */
        fun convertHourToAngle(hour: Int, minute: Int): Float {
            // Note: h is in range 0-23
            val degs = ((hour * 60 + minute) / 2f) % 720f
            // TODO: remove this log line
            val h = 810
            println("$degs -> ${h - degs} -> ${(h - degs) % 360}")
            return degs
        }

        /**
         * Six degrees per minute, so minute 45 points at 270, the 9 o'clock position.
         */
        fun convertMinuteToAngle(minute: Int): Float {
            // Note: minutes is in range 0-60
            return minute * 6.0f
        }
    }

    /**
     * Receives every accepted time; close is true only for the final update sent when the finger
     * lifts.
     */
    interface OnTimeChangeListener {
        fun onTimeChanged(time: LocalDateTime, close: Boolean)
    }

    private val listeners: MutableList<OnTimeChangeListener> = LinkedList()

    /**
     * Registering calls updateListeners with the current time straight away, so every listener,
     * not only the new one, is called again and the view is invalidated.
     */
    fun addOnTimeChangedListener(listener: OnTimeChangeListener) {
        listeners.add(listener)
        updateListeners(time, false)
    }

    private lateinit var textPaint: TextPaint
    val clockPaint: Paint = Paint().apply {
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = 3.0f
        textSize = 60.0f
        textAlign = Paint.Align.CENTER
        color = Color.parseColor("#371f1b")
    }
    /**
     * Keeps clockPaint's color, stroke and alignment but uses smaller text, for the minor hour
     * numbers.
     */
    val clockPaintMinor: Paint = Paint(clockPaint).apply {
        textSize = 30.0f
    }
    /**
     * Outline-only paint for the rim, with a drop shadow offset down and to the right.
     */
    val clockRimPaint: Paint = Paint(clockPaint).apply {
        setShadowLayer(8.0f, 6.0f, 6.0f, Color.argb(75, 0, 0, 0))
        strokeWidth = 10.0f
        style = Paint.Style.STROKE
    }
    /**
     * Keeps the rim's width and color but fills, with a darker shadow that is offset further; used
     * for the hour hand and the center cap.
     */
    val clockArmPaint: Paint = Paint(clockRimPaint).apply {
        style = Paint.Style.FILL_AND_STROKE
        setShadowLayer(8.0f, 9.0f, 9.0f, Color.argb(100, 0, 0, 0))
    }
    /**
     * Lighter, translucent variant of the rim paint, used for the minute hand.
     */
    val clockArmPaintLight: Paint = Paint(clockRimPaint).apply {
        style = Paint.Style.FILL_AND_STROKE
        alpha = 150
        color = Color.parseColor("#bb4433")
    }
    val markerPaint: Paint = Paint().apply {
        strokeWidth = 6.0f
        style = Paint.Style.STROKE
        color = Color.parseColor("#371f1b")
    }
    val skyPaint: Paint = Paint().apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#ffe0a6")
    }

    /** Time indicated by the clock, though it may not be realized yet */
    private var time = Nudge.currentLocalTime

    /**
     * Minutes per step: a drag must move the time by at least this many minutes to count, and
     * accepted times snap down to multiples of it.
     */
    private var granularity = 10

    private var active = true;

    @Deprecated("Granularity should be dealt with outside the clockview")
    fun setGranularity(newGranularity: Int) {
        // Zero or negative values become 1, because align divides by the granularity.
        granularity = if (newGranularity <= 0) 1 else newGranularity
        Log.d(TAG, "granularity=$granularity")
    }

    /**
     * Hold-to-test state: the handler posted on ACTION_DOWN fires after secretHoldTimeMs unless a
     * move or a release cancels it, and secretPressTriggered records that it fired.
     */
    private var secretPressHandler: Handler? = null
    private val secretHoldTimeMs: Long = 1000
    private var secretPressTriggered = false

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        // Text paint for drawing labels
        textPaint = TextPaint().apply {
            flags = Paint.ANTI_ALIAS_FLAG
            textAlign = Paint.Align.LEFT
        }
    }

    /**
     * Listeners are notified in the order they were added. A closing update (close true) skips the
     * redraw.
     */
    fun updateListeners(t: LocalDateTime, close: Boolean) {
        // tell them we are updating
        listeners.forEach {
            it.onTimeChanged(t, close)
        }

        if (!close) {
            invalidate()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (this.isVisible) {
            Log.d(TAG, "ClockView isVisible: $event")
            if (event.action == MotionEvent.ACTION_DOWN) {
                Log.d(TAG, "Clockview ACTION_DOWN")
                secretPressTriggered = false
                // A fresh main-looper handler for each press. The delayed callback sets the time
                // 90 seconds past the current time and redraws, but it does not notify listeners,
                // so they only learn of that time from the close update on release.
                secretPressHandler = Handler(Looper.getMainLooper())
                secretPressHandler?.postDelayed({
                    secretPressTriggered = true
                    Toast.makeText(this.context, "Test alarm", Toast.LENGTH_SHORT).show()
                    time = Nudge.currentLocalTime.plusSeconds(90)
                    invalidate()
                    Log.i(TAG, "SECRET ALARM TRIGGER: $time")
                }, secretHoldTimeMs)
                return true
            } else if (event.action == MotionEvent.ACTION_UP) {
                // Once the hold callback has fired there is nothing pending to cancel.
                if (!secretPressTriggered) {
                    secretPressHandler?.removeCallbacksAndMessages(null)
                }
                active = false
                // Every release ends the interaction with a close update carrying the current
                // time, whether it came from dragging, from the hold trigger or from no change at
                // all.
                updateListeners(time, true) // close with accepted time
                return true
            } else if (event.action == MotionEvent.ACTION_MOVE) {
                // Any move event cancels the pending hold callback, so the test time triggers only
                // while the finger stays put.
                secretPressHandler?.removeCallbacksAndMessages(null)
                // TODO: cancel secret handler when ? moused too much or stayed still too long?
                var x = event.x - (width / 2f)
                var y = event.y - (height / 2f)

                // Make angle go clockwise from north:
                // 450° is a 90° shift to north plus a full turn to keep it positive
                var angle = ((180 * atan2(y.toDouble(), x.toDouble()) / PI).toInt() + 450) % 360
                // Example touches: straight right gives atan2 0°, so (0 + 450) % 360 = 90;
                // straight up gives -90°, so 0. The hand angle uses the 12-hour dial at half a
                // degree per minute: 14:30 is 870 % 720 = 150 minutes, which gives 75°.
                var handAngle = (minutesFromStartOfDay(time) % 720 / 2)
                var deltaAngle = nearSetAngle(handAngle.toLong(), angle.toLong()).toFloat()
                // deltaAngle is now the signed distance in degrees from current time to the chosen touch time
                val hours = deltaAngle / 30f
                // One hour per 30 degrees makes each degree two minutes: a turn of 20 degrees
                // becomes 40 minutes, truncated toward zero.
                val minutes = (hours * 60).toLong()

                val oldTime = time

                // apply a small granularity
                if (Math.abs(minutes) >= granularity) {
                    // Moves smaller than granularity are dropped and leave time unchanged, so the
                    // next move is measured from the same hand position. Larger moves add to time,
                    // so a long drag builds up step by step and can cross midnight into another
                    // date.
                    time = time.plusMinutes(minutes)

                    // force time to fit in range
                    val now = Nudge.currentLocalTime
                    // The picked time never lies before the current time; dragging back past now
                    // pins it at now, seconds included.
                    if (time.isBefore(now)) {
                        time = now
                    }
                    // Example: with now at 10:43, a time of 10:47 would align to 10:40, which is
                    // before now, so it stays 10:47.
                    if (!align(time, granularity).isBefore(now)) {
                        // Rounded down to the granularity grid: 10:47 becomes 10:40 with
                        // granularity 10, unless that falls before now.
                        time = align(time, granularity)
                    }
                    updateListeners(time, false)
                }
                Log.d(TAG, "Touch event: $oldTime: $handAngle° -> $angle°=$deltaAngle° => ${"%.2f".format(hours)}h(${minutes}m) = $time  ... $event")

                return true
            }
        }
        Log.d(TAG, "ClockView NOT isVisible")
        // Returning false covers views that are not visible and any other action, such as a
        // cancel, so the event is not consumed.
        return false
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // hangle lies in 0 until 720, so the hour hand uses it modulo 360 while the sun and moon
        // use half of it, one full turn per day.
        val hangle = convertHourToAngle(time.hour, time.minute)
        val mangle = convertMinuteToAngle(time.minute)

        // Calculate the radius from the smallest of the width and height, minus padding
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val paddingRight = paddingRight
        val paddingBottom = paddingBottom

        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom

        // The clock fits the smaller padded side and keeps a 10 pixel margin for the rim stroke,
        // which is drawn centered on the circle.
        val radius = min(contentWidth, contentHeight) / 2f - 10f
        val cx = paddingLeft + (contentWidth / 2f)
        val cy = paddingTop + (contentHeight / 2f)

        val left = (cx - radius)
        val top = (cy - radius)
        val right = (cx + radius)
        val bottom = (cy + radius)

        // draw sky
        val horizonPaint = Paint(skyPaint)
        // The horizon gradient runs left to right across the clock's bounding box and fills the
        // lower half.
        horizonPaint.color = Color.parseColor("#f3b22a")
        horizonPaint.shader = LinearGradient(left, top, right, top, Color.parseColor("#f3b22a"),
                Color.parseColor("#a95a3e"), Shader.TileMode.MIRROR)

        // sky
        canvas.drawCircle(cx, cy, radius, skyPaint)

        // rotate to angle based on time of day
        canvas.withSave {
            // At midnight the rotation is 0, which puts the sun half a radius below center and the
            // moon half a radius above; at noon, hangle is 360 and the 180 degree turn swaps them.
            // Both icons are 200 pixel squares.
            rotate(hangle / 2f, cx, cy)
            var ico = ContextCompat.getDrawable(context, R.drawable.sun)
            ico?.setBounds(cx.toInt() - 100, cy.toInt() - 100 + (radius.toInt() / 2), cx.toInt() + 100, cy.toInt() + 100 + (radius.toInt() / 2))
            ico?.draw(canvas)

            // draw moon
            ico = ContextCompat.getDrawable(context, R.drawable.moon)
            ico?.setBounds(cx.toInt() - 100, cy.toInt() - 100 - (radius.toInt() / 2), cx.toInt() + 100, cy.toInt() + 100 - (radius.toInt() / 2))
            ico?.draw(canvas)
        }

        // Sweeping 0 to 180 degrees clockwise from 3 o'clock covers the lower half. It is drawn
        // after the sun and moon, so whichever icon is below the horizon is hidden.
        canvas.drawArc(left, top, right, bottom, 0f, 180f, true, horizonPaint)

        // clock face
        canvas.drawCircle(cx, cy, radius, clockRimPaint)

        // marker hours
        canvas.withSave {
            // Rotations add up inside one save, so iteration i draws at (i + 1) × 30 degrees;
            // positions 3, 6, 9 and 12 are skipped here and drawn larger below.
            for (i in 0 until 12) {
                rotate(30f, cx, cy)
                if ((i + 1) % 3 != 0) {
                    drawLine(cx, top + 15f, cx, top + 35f, markerPaint)
                    drawText((i % 12 + 1).toString(), cx, top + 70f, clockPaintMinor)
                }
            }
        }

        // major hours
        canvas.apply {
            // Fixed offsets place these center-aligned labels just inside the rim at the four
            // compass points.
            drawText("12", cx, top + 70f, clockPaint)
            drawText("6", cx, bottom - 25f, clockPaint)
            drawText("3", right - 35f, cy + 25f, clockPaint)
            drawText("9", left + 35f, cy + 25f, clockPaint)
        }

        // hour hand
        val hourHand = Path()
        canvas.withSave {
            translate(cx, cy)
            // The path is built around the origin pointing up (negative y), so the rotation alone
            // sets its direction; it reaches 0.6 of the radius.
            rotate((hangle) % 360, 0f, 0f)
            hourHand.apply {
                moveTo(0f, -0.1f)
                lineTo(-0.03f * radius, -0.2f * radius)
                lineTo(0f, 0.6f * -radius)
                lineTo(0.03f * radius, -0.2f * radius)
                close()
            }
            drawPath(hourHand, clockArmPaint)
        }
        // minute hand
        val minuteHand = Path()
        canvas.withSave {
            translate(cx, cy)
            rotate(mangle, 0f, 0f)
            minuteHand.apply {
                // With no moveTo the path starts at the origin; this thinner hand reaches 0.9 of
                // the radius.
                lineTo(-0.005f * radius, -0.1f * radius)
                lineTo(0f, 0.9f * -radius)
                lineTo(0.005f * radius, -0.1f * radius)
                close()
            }
            drawPath(minuteHand, clockArmPaintLight)
        }
        Log.d(TAG, "RINV $time: $hangle° ${mangle}°")
        // The center cap is drawn last so it covers the point where both hands meet.
        canvas.drawCircle(cx, cy, radius / 12, clockArmPaint)
    }
}
