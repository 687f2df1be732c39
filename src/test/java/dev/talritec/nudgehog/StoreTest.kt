/*
 * Exercises the Room store directly: the DAO and AppDatabase wrappers, the rules for which nudges
 * count as active or future, and the converter that turns a Doodle into the stored text column.
 * Each test drops the cached database first, so a fresh one opens.
 */
package dev.talritec.nudgehog

import android.graphics.PointF
import java.time.LocalDateTime
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {
  private val now = LocalDateTime.now()

  /** Room refuses blocking queries on the main thread, which is the test's thread here. */
  private fun future(at: Long): List<Nudge> {
    var result = emptyList<Nudge>()
    // join waits for the worker thread, so result is set before it is returned.
    thread { result = database().nudgeDao().getFutureNudgesBlocking(at) }.join()
    return result
  }

  @Before
  fun fresh() = forgetDatabase()

  @Test
  fun savesAndReadsNudgesWithDoodles() = runBlocking {
    // DatabaseProvider returns the same instance on repeated calls until forgetDatabase clears it.
    assertSame(database(), DatabaseProvider.getDatabase(app))
    val dao = database().nudgeDao()
    val id = dao.save(Nudge(now.plusHours(1)).withDoodle(doodle()))
    val stored = dao.get(id)!!
    assertEquals(doodle(), stored.doodle)
    assertEquals(stored, database().getNudge(id))
    // An id that is not stored gives null rather than an exception.
    assertNull(dao.get(id + 100))

    val acknowledged = database().save(stored.acknowledge())
    assertEquals(listOf(acknowledged), dao.getAll())
    // An acknowledged nudge drops out of the active list but stays in getAll.
    assertEquals(emptyList<Nudge>(), dao.getAllActive())
    // Saving a copy with id 0 inserts a new row, whose id is the next one after the first row's.
    assertEquals(stored.copy(id = id + 1), database().save(stored.copy(id = 0)))
  }

  @Test
  fun activeLeavesOutAcknowledgedAndFutureLeavesOutPassed() {
    // store returns the saved nudges in order, so the destructuring picks the first three. The
    // last two are acknowledged.
    val (passed, later, soon) = store(Nudge(now.minusHours(1)), Nudge(now.plusHours(2)),
      Nudge(now.plusHours(1)), Nudge(now.minusHours(2)).acknowledge(), Nudge(now.plusHours(3)).acknowledge())
    // Active nudges come back latest first: +2 h, then +1 h, then -1 h, with both acknowledged
    // nudges left out.
    assertEquals(listOf(later, soon, passed), runBlocking { database().getActive() })
    assertEquals(listOf(later), future(soon.timeMillis))
    // Future nudges are unacknowledged nudges strictly after the given time, earliest first. From
    // soon's time only later is left, and from passed's time both come back, without the
    // acknowledged +3 h nudge.
    assertEquals(listOf(soon, later), future(passed.timeMillis))
  }

  @Test
  fun doodleConverterRoundTripsStrokesAndPoints() {
    val converter = DoodleConverter()
    val doodle = Doodle(listOf(Stroke(listOf(PointF(1.5f, -2f), PointF(300f, 400.25f))), Stroke(listOf(PointF(7f, 8f)))))
    // Negative and fractional coordinates and a one-point stroke all come through the round trip
    // unchanged.
    assertEquals(doodle, converter.toDoodle(converter.fromDoodle(doodle)))
  }
}
