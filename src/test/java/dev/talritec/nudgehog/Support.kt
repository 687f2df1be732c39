package dev.talritec.nudgehog

import android.graphics.PointF
import android.media.SoundPool
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSoundPool

/** Runs the main looper until the condition holds, while the app's background threads work. */
fun waitFor(condition: () -> Boolean) {
  repeat(1000) {
    shadowOf(Looper.getMainLooper()).idle()
    if (condition()) return
    Thread.sleep(10)
  }
  fail("condition not met")
}

val app: NudgehogApp get() = RuntimeEnvironment.getApplication() as NudgehogApp

fun database(): AppDatabase = DatabaseProvider.getDatabase(app)

/** Each test has its own application and files, so the database that an earlier test opened is dropped. */
fun forgetDatabase() = DatabaseProvider::class.java.getDeclaredField("database")
  .apply { isAccessible = true }.set(null, null)

fun store(vararg nudges: Nudge): List<Nudge> = runBlocking { nudges.map { database().save(it) } }

fun doodle() = Doodle(listOf(Stroke(listOf(PointF(10f, 20f), PointF(60f, 90f)))))

fun touch(view: View, action: Int, x: Float, y: Float, time: Long = 0L): Boolean =
  view.dispatchTouchEvent(MotionEvent.obtain(0L, time, action, x, y, 0))

/** What the private SoundPool of the app or a PurrPlayer has played. */
fun soundsOf(owner: Any): ShadowSoundPool = shadowOf(owner.javaClass.getDeclaredField("soundPool")
  .apply { isAccessible = true }.get(owner) as SoundPool)
