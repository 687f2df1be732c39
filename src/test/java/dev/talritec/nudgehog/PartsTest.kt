/*
 * Checks two helpers that work outside the activity. One is PurrPlayer's sound loading and
 * playback, read through the shadow of its private SoundPool. The other is BootLog's text file in
 * device-protected storage.
 */
package dev.talritec.nudgehog

import dev.talritec.nudgehog.reminder.BootLog
import dev.talritec.nudgehog.reminder.PurrPlayer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PartsTest {
  @Test
  fun purrPlaysOnceThreeSoundsLoadedAndSqueaks() {
    val player = PurrPlayer(app)
    val sounds = soundsOf(player)
    val purrs = listOf(R.raw.purr2, R.raw.purr3, R.raw.purr5)
    // Plays are counted across all three purrs, because the test does not fix which one gets
    // chosen.
    fun purrsPlayed() = purrs.sumOf { sounds.getResourcePlaybacks(it).size }

    sounds.notifyResourceLoaded(R.raw.purr2, true)
    sounds.notifyResourceLoaded(R.raw.purr3, true)
    // No purr plays until all three have loaded, and the third load brings exactly one play.
    assertEquals(0, purrsPlayed())
    sounds.notifyResourceLoaded(R.raw.purr5, true)
    assertEquals(1, purrsPlayed())

    player.playSqueak()
    assertTrue(sounds.wasResourcePlayed(R.raw.squeak))
    player.release()
  }

  @Test
  fun bootLogAppendsReportsAndDeletes() {
    // The log is kept in device-protected storage, which can be read before the user unlocks the
    // device after a restart.
    val file = File(app.createDeviceProtectedStorageContext().filesDir, "bootlog.txt")
    BootLog.log(app, "first")
    BootLog.log(app, "second")
    val lines = file.readLines()
    assertEquals(2, lines.size)
    // Each line starts with a local ISO-style timestamp, followed by a space and the message.
    assertTrue(lines[0].matches(Regex("\\d{4}-\\d\\d-\\d\\dT[\\d:.]+ first")))
    assertTrue(lines[1].endsWith(" second"))

    BootLog.report(app)
    // report leaves a single restart marker line in place of the two earlier lines.
    assertTrue(file.readLines().single().endsWith(" ---- Restart -----------------------------"))

    BootLog.delete(app)
    assertFalse(file.exists())
  }
}
