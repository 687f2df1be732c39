/*
 * Re-arms future nudge alarms after a reboot, including the locked boot before the user unlocks.
 * initialize can also be called directly. It logs the battery-optimization state on every call,
 * but its main work runs once per process: it moves the database into device-protected storage if
 * needed, then schedules each future nudge through Reminder on a background thread.
 */
package dev.talritec.nudgehog.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.Log
import dev.talritec.nudgehog.DatabaseProvider

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED || 
            intent?.action == Intent.ACTION_LOCKED_BOOT_COMPLETED) {
            Log.i(TAG, "Reboot detected (${intent?.action}), rescheduling alarms")

            initialize(context)
        }
    }

    companion object {
        val TAG = "nudgehog.boot"
        /**
         * Process-wide flag that resets to false when the process restarts, so initialization runs
         * again then.
         */
        var initialized = false
        var notifDialogShownThisSession = false
        var batteryDialogShownThisSession = false

        fun statusCheck(context: Context) {

            val deviceContext = context.createDeviceProtectedStorageContext()

            val powerManager = deviceContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (powerManager.isIgnoringBatteryOptimizations(deviceContext.packageName)) {
                Log.i(TAG, "Battery optimization: NOT applied (ignoring = true)")
            } else {
                Log.i(TAG, "Battery optimization: ACTIVE (ignoring = false)")
            }
        }

        fun initialize(context: Context) {

            statusCheck(context)

            if (initialized) {
                return // only once per session
            }
            // This is set before the work starts, so a failure during rescheduling is not retried
            // until the process restarts.
            initialized = true

            val deviceProtectedContext = context.createDeviceProtectedStorageContext()

            // Migrate DB if needed
            val dbFile = deviceProtectedContext.getDatabasePath("nudgehog.db")
            // Moves the database out of credential-protected storage only when no device-protected
            // copy exists yet, so the database opened below can be read during a locked boot.
            if (!dbFile.exists()) {
                deviceProtectedContext.moveDatabaseFrom(context, "nudgehog.db")
            }

            val database = DatabaseProvider.getDatabase(deviceProtectedContext)

            // The DAO call blocks, so it runs off the calling thread; any exception is logged and
            // the thread ends.
            Thread {
                try {
                    val nudges = database.nudgeDao().getFutureNudgesBlocking()
                    for (nudge in nudges) {
                        Reminder.schedule(deviceProtectedContext, nudge)
                    }
                    Log.d(TAG, "Initialization handled ${nudges.size} nudges rescheduled")
                } catch (e: Exception) {
                    Log.e(TAG, "Initialization Exception", e)
                }
            }.start()
        }
    }
}
