/*
 * Room data access for stored nudges, reading all of them, the unacknowledged ones or one by id,
 * and inserting or replacing through save.
 */
package dev.talritec.nudgehog

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface NudgeDao {
  @Query("SELECT * FROM Nudge")
  suspend fun getAll(): List<Nudge>

  /**
   * Active means acknowledged still holds -1, the unacknowledged marker, with results sorted by
   * scheduled time.
   */
  @Query("SELECT * FROM Nudge WHERE acknowledged = -1 ORDER BY timeMillis")
  suspend fun getAllActive(): List<Nudge>

  /**
   * This method does not suspend, so the query runs on the calling thread.
   */
  @Query("SELECT * FROM Nudge WHERE timeMillis > :now AND :now AND acknowledged = -1 ORDER BY timeMillis")
  fun getFutureNudgesBlocking(now: Long = System.currentTimeMillis()): List<Nudge>

  @Query("SELECT * FROM Nudge WHERE id = :id")
  suspend fun get(id: Long): Nudge?

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun save(nudge: Nudge): Long
}
