package dev.talritec.nudgehog

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * The app's Room database of nudges. Its implementation is AppDatabase_Impl.
 */
@Database(entities = [Nudge::class], version = 1, exportSchema = false)
@TypeConverters(DoodleConverter::class)
abstract class AppDatabase : RoomDatabase() {
  abstract fun nudgeDao(): NudgeDao

  suspend fun getActive(): List<Nudge> = nudgeDao().getAllActive()

  /**
   * Returns the nudge as stored: a new nudge (id 0) gets the row id that the insert gave it.
   */
  suspend fun save(nudge: Nudge): Nudge {
    val rowId = nudgeDao().save(nudge)
    return if (nudge.id == 0L) nudge.copy(id = rowId) else nudge
  }

  suspend fun getNudge(id: Long): Nudge? = nudgeDao().get(id)
}
