/*
 * Drives the reminder side of the app through AlarmReceiver and BootReceiver and checks the
 * notifications, sounds and alarms that follow. Each test starts with a fresh database and with
 * notification permission granted, and calls Reminder.cancel when it is done. The nudge helper
 * stores one nudge 30 seconds ahead with a doodle. alarmIntent builds the receiver intent that
 * carries that nudge's id under nudgeId.
 */
package dev.talritec.nudgehog

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Looper
import androidx.room.Room
import dev.talritec.nudgehog.reminder.AlarmReceiver
import dev.talritec.nudgehog.reminder.BootReceiver
import dev.talritec.nudgehog.reminder.Reminder
import java.time.Duration
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
  private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

  /**
   * single() fails when more than one notification is showing, so title also checks that there is
   * just one.
   */
  private fun title() = notifications().single().extras.getString(Notification.EXTRA_TITLE)

  private fun sounds() = soundsOf(app)

  private fun alarmIntent(action: String?, nudge: Nudge) =
    Intent(app, AlarmReceiver::class.java).setAction(action).putExtra("nudgeId", nudge.id)

  /**
   * Calls the receiver directly on the test thread rather than going through a broadcast.
   */
  private fun receive(action: String?, nudge: Nudge) = AlarmReceiver().onReceive(app, alarmIntent(action, nudge))

  private fun nudge(drawn: Doodle = doodle()) = store(Nudge(LocalDateTime.now().plusSeconds(30)).withDoodle(drawn))[0]

  @Before
  fun grant() {
    forgetDatabase()
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
  }

  @After
  fun stop() = Reminder.cancel(app, -1L)

  @Test
  fun alarmShowsDoodleClicksThenNudgesAndSqueaks() {
    // A straight line has no height, yet its picture is drawn with real coordinates.
    val nudge = nudge(Doodle(listOf(Stroke(listOf(PointF(10f, 20f), PointF(60f, 20f))))))
    // Goes through sendBroadcast, so the receiver is reached through its registration rather than
    // called directly.
    app.sendBroadcast(alarmIntent(AlarmReceiver.ACTION_ALARM_TRIGGER, nudge))
    waitFor { sounds().getResourcePlaybacks(R.raw.click_003).isNotEmpty() }
    assertEquals("Nudge incoming in 30 seconds", title())
    // The notification holds a reduced copy of the drawn picture.
    val picture = notifications()[0].extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap::class.java)!!
    // The picture is a scaled copy. The shadow of its source bitmap records the drawing as text,
    // and a path with NaN coordinates would show up there.
    val drawn = shadowOf(shadowOf(picture).createdFromBitmap).description
    assertTrue(drawn.contains("Path [") && !drawn.contains("NaN"))

    // The clicks and their one-second waits run off the main thread, which stays free.
    val idled = System.currentTimeMillis()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
    // Twelve seconds of simulated looper time pass in under one real second, which holds only if
    // nothing on the main looper waits on the clicks.
    assertTrue(System.currentTimeMillis() - idled < 1000)

    // The clicks go on for 30 s of wall-clock time, at gaps of 12, 6, 3 and 2 s plus a second each.
    val nudged = "You've been nudged - ${nudge.formatTime()}"
    // Polls for up to 40 real seconds, because the click sequence runs on wall-clock time rather
    // than on the looper.
    repeat(40) { if (title() != nudged) Thread.sleep(1000) }
    assertEquals(nudged, title())
    assertTrue(sounds().getResourcePlaybacks(R.raw.click_003).size >= 6)
    // The squeaks come after the nudge notification and are awaited until three have played, while
    // the pip job is still running.
    waitFor { sounds().getResourcePlaybacks(R.raw.squeak1).size >= 3 }
    assertTrue(Reminder.pipJob!!.isActive)
  }

  @Test
  fun cancelStopsTheSequenceAndWarmUpOnlyLogs() {
    val nudge = nudge()
    receive(AlarmReceiver.ACTION_ALARM_TRIGGER, nudge)
    // Waits until the trigger has started the pip sequence, so the test can then show that a
    // warm-up does not stop it.
    waitFor { Reminder.pipJob?.isActive == true }
    receive(AlarmReceiver.ACTION_WARM_UP, nudge)
    assertTrue(Reminder.pipJob!!.isActive)

    app.sendBroadcast(alarmIntent(AlarmReceiver.ACTION_CANCEL_NUDGE, nudge))
    // Idling the main looper delivers the cancel broadcast before the pip job is checked.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(Reminder.pipJob!!.isCancelled)
  }

  @Test
  fun alarmReceiverNotifiesForAnyOtherActionAndIgnoresWarmUp() {
    val nudge = nudge()
    receive(AlarmReceiver.ACTION_WARM_UP, nudge)
    // A null intent is accepted without showing anything.
    AlarmReceiver().onReceive(app, null)
    // The sleep gives background work time to post a notification before the check that none was
    // posted.
    Thread.sleep(300)
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(notifications().isEmpty())

    // A null action is handled the same way as the trigger.
    receive(null, nudge)
    waitFor { notifications().isNotEmpty() }
    assertEquals("Nudge incoming in 30 seconds", title())
  }

  @Test
  fun bootMovesDatabaseAndReschedulesFutureNudges() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    // Opens the database at the ordinary path in credential-protected storage, the place the boot
    // handling should move it from.
    val old = Room.databaseBuilder(app, AppDatabase::class.java, "nudgehog.db").build()
    val now = LocalDateTime.now()
    val (passed, future) = runBlocking { listOf(old.save(Nudge(now.minusHours(1))), old.save(Nudge(now.plusHours(1)))) }
    old.close()
    // Resetting initialized makes the boot broadcast do its start-up work again.
    BootReceiver.initialized = false

    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    // FLAG_NO_CREATE returns null unless a matching alarm intent already exists, so this checks
    // for scheduling without creating an intent. The request code is the nudge id.
    fun alarm(nudge: Nudge) = PendingIntent.getBroadcast(app, nudge.id.toInt(),
      alarmIntent(AlarmReceiver.ACTION_ALARM_TRIGGER, nudge), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
    waitFor { alarm(future) != null }
    // The passed nudge gets no alarm, and the database file now exists only in device-protected
    // storage.
    assertNull(alarm(passed))
    assertTrue(app.createDeviceProtectedStorageContext().getDatabasePath("nudgehog.db").exists())
    assertFalse(app.getDatabasePath("nudgehog.db").exists())
  }
}
