/*
 * Keeps a plain-text log file in device-protected storage, so messages written before the user
 * unlocks the device survive a restart. report dumps the file to logcat, deletes it and starts a
 * fresh file with a restart marker.
 */
package dev.talritec.nudgehog.reminder

import android.content.Context
import android.util.Log
import java.io.File
import java.time.LocalDateTime

object BootLog {

    private fun get(context: Context): File {
        // device-protected storage, usable before the user unlocks the device

        val unlockedContext = context.createDeviceProtectedStorageContext()
        return File(unlockedContext.filesDir, "bootlog.txt")
    }

    /**
     * Each entry is one line: the local timestamp, a space, then the message.
     */
    fun log(context: Context, msg: String) {
        Log.i("nudgehog.BootLog", "Bootlog: $msg")
        get(context).appendText("${LocalDateTime.now()} $msg\n")
    }

    fun report(context: Context) {
        val f = get(context)
        if (f.exists()) {
            Log.d("nudgehog.BootLog", "Bootlog Report:\n${f.readText()}")
            f.delete()
        } else {
            Log.d("nudgehog.BootLog", "Bootlog Report: empty")
        }
        // This runs after the delete, so the new file begins with this marker.
        log(context, "---- Restart -----------------------------")
    }

    fun delete(context: Context) {
        val f = get(context)
        if (f.exists()) {
            f.delete()
        }
    }

}
