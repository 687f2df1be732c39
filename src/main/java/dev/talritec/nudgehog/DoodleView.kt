package dev.talritec.nudgehog

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.component1
import androidx.core.graphics.component2
import java.util.LinkedList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Display a doodle in a view, and optionally record the user drawing a doodle.
 */
class DoodleView : View {
  companion object {
    const val TAG = "nudgehog.doodleview"
  }

  interface OnCompleteListener {
    fun onDrawingComplete(doodle: Doodle)
  }

  // Line paint and base paint so we have the line parameters in one place.
  private val basePaint = Paint().apply {
    style = Paint.Style.STROKE
    strokeWidth = 25F
    color = ContextCompat.getColor(context, R.color.nudgeInk)
  }
  /**
   * The copy takes basePaint's settings at construction. Later changes to basePaint do not reach
   * this paint.
   */
  private val strokePaint = Paint(basePaint)
    .apply {
      maskFilter = BlurMaskFilter(5F, BlurMaskFilter.Blur.NORMAL)
    }
  private val circlePaint = Paint(basePaint)
    .apply {
      style = Paint.Style.FILL_AND_STROKE
      isAntiAlias = true
    }
  private val path = Path()
  val strokes = LinkedList<Stroke>()

  // Section: view creation, installation and teardown.

  constructor(context: Context) : super(context) {
    init(null, 0)
  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    init(attrs, 0)
  }

  constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
    context,
    attrs,
    defStyle
  ) {
    init(attrs, defStyle)
  }

  private fun init(attrs: AttributeSet?, defStyle: Int) {
  }

  val listeners: MutableList<OnCompleteListener> = LinkedList()

  fun addListener(listener: OnCompleteListener) {
    listeners.add(listener)
  }

  // Section: background doodle processing to defer notifying listeners of a finished doodle.
  // Relies on onDetached to clean up pending jobs.


  private val doodleScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
  private var saveNudgeJob: Job? = null

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Cancels any pending notification. A cancelled scope starts no new work, so if this view is
    // attached again it never notifies listeners.
    doodleScope.cancel()
  }

  // If an edit is scheduled but not completed, delay
  // longer to allow the completion.
  private fun scheduleDoodleEnd() {
    // Each lift restarts the 500 ms wait, so listeners hear only after 500 ms with no new stroke.
    saveNudgeJob?.cancel()
    saveNudgeJob = doodleScope.launch {
      delay(500)
      // The Doodle is built when the delay ends, so it includes every stroke added before then.
      listeners.forEach { it.onDrawingComplete(Doodle(strokes)) }
    }
  }

  // Section: Input

  private var locked = false

  // Update view for the touch event. Starting a new stroke cancels a pending notification
  // scheduled while the user is drawing.
  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (!locked) {
      Log.d(TAG, "onTouchEvent: $event")
      // Other actions, such as cancel or extra pointers, change no strokes but are still consumed
      // below.
      when (event.action) {
        ACTION_DOWN -> {
          // Drops the notification from the previous stroke's lift, so a doodle of several quick
          // strokes is reported once, after the last one.
          saveNudgeJob?.cancel()
          val stroke = LinkedList<PointF>()
          stroke.add(PointF(event.x, event.y))
          strokes.add(Stroke(stroke))
        }
        ACTION_UP -> scheduleDoodleEnd()
        // Assumes ACTION_DOWN has already added a stroke, because strokes.last() throws on an
        // empty list. The cast holds because ACTION_DOWN always builds the points as a LinkedList.
        // Strokes loaded by setDoodle never reach here, since that call sets locked.
        ACTION_MOVE -> (strokes.last().points as LinkedList<PointF>).add(PointF(event.x, event.y))
      }
      invalidate()
      // Returning true claims the gesture so that the MOVE and UP events for it arrive here.
      return true
    }
    // When locked, the event goes back to the parent unhandled.
    return false
  }

  // Section: Drawing

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)

    draw(canvas, strokes)
  }

  fun draw(canvas: Canvas, strokes: LinkedList<Stroke>) {
    Log.d(TAG, "draw: strokes=${strokes.size}")
    strokes.forEach { stroke ->
      val (x1, y1) = stroke.points[0]
      if (stroke.points.size > 1) {
        // One Path is reused for every stroke, so it must be reset each time.
        path.reset()
        path.moveTo(x1, y1)
        stroke.points.forEach { path.lineTo(it.x, it.y) }
        canvas.drawPath(path, strokePaint)
      } else {
        // Draw a single point as a small circle.
        // TODO see if we can draw a (pixel) point instead.
        canvas.drawCircle(x1, y1, 2.5F, circlePaint)
      }
    }
  }

  // Section: Building the list of strokes.

  fun setDoodle(doodle: Doodle) {
    // Lock the editing screen for read-only doodle.
    locked = true
    Log.d(TAG, "setDoodle: $doodle")
    // An empty doodle leaves the current strokes in place, but the view still becomes locked.
    if (doodle.strokes.isNotEmpty()) {
      strokes.clear()
      strokes.addAll(doodle.strokes)
      invalidate()
    }
  }
}
