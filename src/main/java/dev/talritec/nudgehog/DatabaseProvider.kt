package dev.talritec.nudgehog

import android.content.Context
import androidx.room.Room

object DatabaseProvider {
    private var database: AppDatabase? = null

    @Synchronized
    fun getDatabase(context: Context): AppDatabase {
        // The first call builds the database instance, and every later call shares it.
        return database ?: Room.databaseBuilder(
            context.createDeviceProtectedStorageContext()!!, // Ensure it works even before unlock
            AppDatabase::class.java,
            "nudgehog.db"
        ).build().also { database = it }
    }
}
