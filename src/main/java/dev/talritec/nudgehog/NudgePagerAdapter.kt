/*
 * Shows each Nudge as a swipeable card in a RecyclerView and reports swipes to the acknowledge
 * callback. Every card is inflated from one layout with the clock and count views hidden. Each
 * bind fills in the time, the date, the doodle and a red or green background. A GestureDetector
 * made on each bind turns vertical flings into the callback, and flinging up or down does the same
 * thing.
 */
package dev.talritec.nudgehog

import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.absoluteValue

/**
 * acknowledge is called with the swiped Nudge; the adapter itself never removes that item from
 * nudges.
 */
class NudgePagerAdapter(private val nudges: List<Nudge>, val acknowledge: (Nudge) -> Unit) : RecyclerView.Adapter<NudgePagerAdapter.NudgeViewHolder>() {

    class NudgeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val timeText: TextView = view.findViewById(R.id.textClock)
        val dateText: TextView = view.findViewById(R.id.textDate)
        val drawingView: DoodleView = view.findViewById(R.id.drawingView)
        val cardView: View = view.findViewById(R.id.nudgeLayout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NudgeViewHolder {
        Log.d("nudgehog", "Creating nudge view holder")
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.nudge_card, parent, false)
        // These are hidden once per created view, and binding never makes them visible again.
        view.findViewById<View>(R.id.clockView).visibility = View.GONE
        view.findViewById<View>(R.id.nudge_count).visibility = View.GONE
        return NudgeViewHolder(view)
    }

    override fun onBindViewHolder(holder: NudgeViewHolder, position: Int) {
        // Used only in log messages; the list lookup uses position.
        val index = holder.adapterPosition
        val nudge = nudges[position]

        Log.d(TAG, "Binding nudge at position ${index}/$position: $nudge")

        fun onSwipeUp() {
            Log.d(TAG, "Swiped up: position=${index} ${nudge}")
            acknowledge(nudge)
        }

        fun onSwipeDown() {
            Log.d(TAG, "Swiped down: position=${index} ${nudge}")
            acknowledge(nudge)
        }

        // A new detector and listener replace the previous ones each time a recycled holder is
        // bound, so the closures always act on the nudge now shown.
        val gestureDetector = GestureDetector(holder.itemView.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                Log.d(TAG, "Fling: $e1 $e2")
                e1?.let { e1 ->
                    val xDiff = e2.x - e1.x
                    val yDiff = e2.y - e1.y
                    // Only mostly vertical flings are consumed
                    if (yDiff.absoluteValue > xDiff.absoluteValue) {
                        // The 100 is in motion-event pixels. For example, yDiff -150 with xDiff 20
                        // counts as up, while yDiff 60 with xDiff 10 is consumed but acknowledges
                        // nothing.
                        if (yDiff < -100) {
                            onSwipeUp()
                        } else if (yDiff > 100) {
                            onSwipeDown()
                        }
                        return true
                    }
                }
                // Reached when e1 is null or the fling is more horizontal than vertical.
                return false
            }
        })

        holder.itemView.setOnTouchListener { _, event ->
            Log.d(TAG, "TouchX: $event")
            gestureDetector.onTouchEvent(event)
            // Returning true, including for the down event, keeps the rest of the gesture coming
            // to this view, which the detector needs in order to see a fling.
            true
        }

        // A passed nudge gets red; every other nudge gets green.
        holder.cardView.setBackgroundColor(
            ContextCompat.getColor(holder.cardView.context,
                if (nudge.isPassed()) R.color.nudgeRed else R.color.nudgeGreen)
        )

        holder.timeText.text = nudge.formatTime()
        holder.dateText.text = nudge.formatDate()
        holder.drawingView.setDoodle(nudge.doodle)
    }

    override fun getItemCount(): Int = nudges.size

    companion object {
        const val TAG = "nudgehog.pager"
    }
}
