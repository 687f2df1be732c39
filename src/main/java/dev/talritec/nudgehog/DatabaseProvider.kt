package dev.talritec.nudgehog

import android.content.Context
import androidx.room.Room

object DatabaseProvider {
    fun getDatabase(context: Context): AppDatabase {
        // Each call builds a separate database instance over the same file.
        return Room.databaseBuilder(
            context.createDeviceProtectedStorageContext()!!, // Ensure it works even before unlock
            AppDatabase::class.java,
            "nudgehog.db"
        ).build()
    }
}
