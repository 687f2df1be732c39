/*
 * Handles alarm broadcasts for nudges: it reads the nudge id from the intent and, depending on the
 * action, cancels that nudge, only logs a warm-up, or shows the nudge's reminder through Reminder.
 */
package dev.talritec.nudgehog.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        Log.d(TAG, "Alarm received")

        // A null intent is ignored entirely.
        intent?.let {
            // A missing extra yields -1, which is still passed on to Reminder.
            val nudgeId = it.getLongExtra("nudgeId", -1L)
            
            when (intent.action) {
                ACTION_CANCEL_NUDGE -> {
                    Log.i(TAG, "Received cancel for nudge $nudgeId")
                    Reminder.cancel(context, nudgeId)
                }
                ACTION_WARM_UP -> {
                    Log.i(TAG, "Received warm-up")
                }
                else -> {
                    // Every other action, including ACTION_ALARM_TRIGGER and a null action, ends
                    // up here and shows the notification.
                    Log.i(TAG, "Received alarm for nudge $nudgeId")
                    Reminder.notify(context, nudgeId)
                }
            }
        }
    }

    companion object {
        const val TAG = "nudgehog.mainalarm"
        const val ACTION_CANCEL_NUDGE = "dev.talritec.nudgehog.CANCEL_NUDGE"
        const val ACTION_ALARM_TRIGGER = "dev.talritec.nudgehog.ALARM_TRIGGER"
        const val ACTION_WARM_UP = "dev.talritec.nudgehog.WARM_UP"
    }
}
