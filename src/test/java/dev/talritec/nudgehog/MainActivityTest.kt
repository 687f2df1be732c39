/*
 * Runs MainActivity under Robolectric against the app's real Room database and checks what the
 * user sees, what gets stored and what gets scheduled. Each test starts with forgetDatabase so
 * that a fresh database opens, and the default time zone is restored afterward because one test
 * changes it. Touches are placed by clock geometry: moveFinger turns an angle clockwise from 12
 * into a point one third of the view width from the centre, and hourHand gives the angle the
 * clock's drag reads for a time. Drags can therefore be written as offsets from where the hour
 * hand points now. Background work is awaited with waitFor and idling of the main looper.
 */
package dev.talritec.nudgehog

import android.Manifest
import android.app.AlarmManager
import android.graphics.PointF
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import dev.talritec.nudgehog.reminder.BootReceiver
import dev.talritec.nudgehog.reminder.Reminder
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.TimeZone
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * Read when the test instance is created, before any test changes it, so that restoreZone can
   * put it back.
   */
  private val zone = TimeZone.getDefault()

  @Before
  fun fresh() = forgetDatabase()

  @After
  fun restoreZone() = TimeZone.setDefault(zone)

  /**
   * setup() drives the activity through create, start and resume, so its start-up checks have run
   * by the time this returns.
   */
  private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

  /**
   * Advances the paused main looper by that much simulated time and runs whatever was posted for
   * that span.
   */
  private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

  /** Moves the finger on the clock to the point `degrees` clockwise from 12. */
  private fun moveFinger(clock: ClockView, degrees: Double) {
    val hand = Math.toRadians(degrees)
    val r = clock.width / 3f
    // x grows with the sine and y shrinks with the cosine because screen y points down. At 90
    // degrees the point lies r to the right of the centre, and at 0 degrees it lies r above it.
    touch(clock, MotionEvent.ACTION_MOVE, clock.width / 2f + r * sin(hand).toFloat(),
      clock.height / 2f - r * cos(hand).toFloat())
  }

  /** Where the hour hand of `time` points, in degrees clockwise from 12, as the clock's drag reckons it. */
  private fun hourHand(time: LocalDateTime) = ClockView.minutesFromStartOfDay(time) % 720 / 2.0

  /** Drags on the clock from its top to the point `degrees` clockwise from the hour hand. */
  private fun drag(clock: ClockView, degrees: Double) {
    // The down event at the top centre starts the gesture, and the move then lands at an angle
    // measured from the hour hand's present position.
    touch(clock, MotionEvent.ACTION_DOWN, clock.width / 2f, 0f)
    moveFinger(clock, hourHand(LocalDateTime.now()) + degrees)
  }

  @Test
  fun openShowsClockCountAndStartupChecks() {
    // Two future nudges, so the badge should read 2.
    store(Nudge(LocalDateTime.now().plusHours(1)), Nudge(LocalDateTime.now().plusHours(2)))
    // Resetting initialized and planting a running pip job lets the test see that opening the
    // activity runs the start-up initialisation and cancels a pip sequence that is in progress.
    BootReceiver.initialized = false
    val pips = CoroutineScope(Dispatchers.Default).launch { awaitCancellation() }
    Reminder.pipJob = pips

    // Exact alarms are refused here, so the start-up checks should open the exact-alarm settings
    // screen.
    ShadowAlarmManager.setCanScheduleExactAlarms(false)
    val activity = open()
    // The count loads off the main thread, so the test waits for the badge before reading it.
    waitFor { activity.findViewById<View>(R.id.nudge_count).visibility == View.VISIBLE }

    assertEquals("2", activity.text(R.id.nudge_count))
    assertEquals("Today", activity.text(R.id.textDate))
    assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.clockView).visibility)
    assertEquals(View.GONE, activity.findViewById<View>(R.id.carousel).visibility)
    val shadow = shadowOf(activity)
    assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
      shadow.lastRequestedPermission.requestedPermissions.toList())
    // The test does not fix the order in which the two settings screens start, so both are read
    // and compared as a set.
    assertEquals(setOf(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS),
      setOf(shadow.nextStartedActivity.action, shadow.nextStartedActivity.action))
    assertTrue(pips.isCancelled)
    assertTrue(BootReceiver.initialized)
  }

  /**
   * Moves the finger to where the hour hand of `time` points. The clock truncates the angle toward
   * zero, so the point lies half a degree to the side that truncates to the whole degree.
   */
  private fun moveTo(clock: ClockView, time: LocalDateTime) {
    val degrees = hourHand(time)
    // For example, an hour hand at 105 degrees, between 90 and 270, puts the finger at 105.5,
    // while one at 30 degrees puts it at 29.5.
    moveFinger(clock, degrees + if (degrees > 90 && degrees < 270) 0.5 else -0.5)
  }

  @Test
  fun dragMovesTimeInStepsNeverBeforeNow() {
    // A zone where the minute is early in its 10-minute step, so a time 8 minutes into the step
    // lies just after now.
    TimeZone.setDefault(TimeZone.getTimeZone(
      if (LocalDateTime.now(ZoneOffset.UTC).minute % 10 < 5) "UTC" else "Asia/Kathmandu"))
    // Kathmandu's offset of 5 h 45 min moves the minute by 5 within its 10-minute step. At UTC
    // minute 37 the local minute is 22, so with either zone the local minute sits at 0 to 4 of its
    // step.
    val activity = open()
    val clock = activity.findViewById<ClockView>(R.id.clockView)
    val before = LocalDateTime.now()

    // Sixty degrees behind the hour hand would be two hours ago, but the shown time stays at now.
    drag(clock, -60.0)
    assertEquals(Nudge.formatTime(LocalDateTime.now()), activity.text(R.id.textClock))

    drag(clock, 90.0)
    val after = LocalDateTime.now()
    // A quarter turn of the hour hand is three hours, give or take the rounding of the angle.
    val expected = (176L..184L).flatMap { listOf(before, after).map { t -> t.plusMinutes(it) } }
      .map { Nudge.formatTime(ClockView.align(it, 10)) }
    // The candidates are built from both before and after, because the clock may tick between the
    // two drags. Each degree of the hour hand is two minutes, so 90 degrees is about 180 minutes.
    assertTrue(expected.contains(activity.text(R.id.textClock)))

    // Back to just after now, off the step: the time stays rather than rounding down before now.
    val justAfter = ClockView.align(LocalDateTime.now(), 10).plusMinutes(8)
    // For example, at 10:03 align gives 10:00 and justAfter is 10:08, which is five minutes after
    // now.
    moveTo(clock, justAfter)
    assertEquals(Nudge.formatTime(justAfter), activity.text(R.id.textClock))
  }

  @Test
  fun tapOnTimeSwitchesToDelta() {
    val activity = open()
    activity.findViewById<View>(R.id.textClock).performClick()
    // The tap flips granularity from 10 to -10, and the negative value marks the delta display,
    // which reads Now at the start.
    assertEquals(-10, activity.granularity)
    assertEquals("Now", activity.text(R.id.textClock))

    activity.findViewById<View>(R.id.textClock).performClick()
    assertEquals(10, activity.granularity)
    assertEquals(Nudge.formatTime(LocalDateTime.now()), activity.text(R.id.textClock))
  }

  @Test
  fun holdingStillSetsTestAlarm() {
    val activity = open()
    val clock = activity.findViewById<ClockView>(R.id.clockView)
    touch(clock, MotionEvent.ACTION_DOWN, 10f, 10f)
    idle(1000)
    // Taken straight after the hold and before the release; the release should show the time 90
    // seconds after the hold.
    val expected = Nudge.formatTime(LocalDateTime.now().plusSeconds(90))
    assertEquals("Test alarm", ShadowToast.getTextOfLatestToast())

    touch(clock, MotionEvent.ACTION_UP, 10f, 10f)
    assertEquals(expected, activity.text(R.id.textClock))
  }

  @Test
  fun doodleIsSavedAndScheduled() {
    // Exact alarms are allowed here, so the saved nudge gets a scheduled alarm that the test can
    // inspect.
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    val activity = open()
    val clock = activity.findViewById<ClockView>(R.id.clockView)
    drag(clock, 90.0)
    // Releasing the drag hides the clock and shows the drawing surface.
    touch(clock, MotionEvent.ACTION_UP, 0f, 0f)
    val drawing = activity.findViewById<DoodleView>(R.id.drawingView)
    assertEquals(View.GONE, clock.visibility)
    assertEquals(View.VISIBLE, drawing.visibility)

    touch(drawing, MotionEvent.ACTION_DOWN, 10f, 10f)
    touch(drawing, MotionEvent.ACTION_MOVE, 50f, 60f)
    touch(drawing, MotionEvent.ACTION_UP, 50f, 60f)
    // After the stroke ends, a short pause passes before the nudge is saved and the activity
    // finishes.
    idle(500)
    waitFor { activity.isFinishing }

    val saved = runBlocking { database().nudgeDao().getAll() }.single()
    assertEquals(listOf(Stroke(listOf(PointF(10f, 10f), PointF(50f, 60f)))),
      saved.doodle.strokes)
    val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
    // The alarm goes off 30 seconds before the nudge time, which matches the "incoming in 30
    // seconds" notification checked in ReminderTest.
    assertEquals(saved.timeMillis - 30_000, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    assertEquals("Nudge set for ${saved.formatTime()}", ShadowToast.getTextOfLatestToast())
  }

  /** Opens the carousel by tapping the count badge, once the nudges have loaded. */
  private fun openCarousel(activity: MainActivity): ViewPager2 {
    val pager = activity.findViewById<ViewPager2>(R.id.nudgeCarousel)
    // The adapter is set once the nudges arrive, so the test waits for both the adapter and the
    // badge before the tap.
    waitFor { pager.adapter != null && activity.findViewById<View>(R.id.nudge_count).visibility == View.VISIBLE }
    activity.findViewById<View>(R.id.nudge_count).performClick()
    idle(100)
    return pager
  }

  /**
   * ViewPager2 keeps its pages in a RecyclerView that is its first child. The page's view holder
   * must already be laid out, or the !! throws.
   */
  private fun page(pager: ViewPager2, position: Int): View =
    (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position)!!.itemView

  /**
   * Pages are told apart by the colour of their nudgeLayout background, which must be a
   * ColorDrawable for the cast to succeed.
   */
  private fun background(page: View) =
    (page.findViewById<View>(R.id.nudgeLayout).background as ColorDrawable).color

  @Test
  fun countOpensCarouselAtNextNudge() {
    val now = LocalDateTime.now()
    // One past nudge and two future ones: the carousel lists all three and opens at index 1, the
    // first nudge still to come.
    store(Nudge(now.minusHours(1)).withDoodle(doodle()), Nudge(now.plusHours(1)).withDoodle(doodle()),
      Nudge(now.plusHours(2)).withDoodle(doodle()))
    val activity = open()
    val pager = openCarousel(activity)

    assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.carousel).visibility)
    assertEquals(View.GONE, activity.findViewById<View>(R.id.main_nudge_box).visibility)
    assertEquals(3, pager.adapter!!.itemCount)
    assertEquals(1, pager.currentItem)
    val next = page(pager, 1)
    assertEquals(Nudge.formatTime(now.plusHours(1)), next.findViewById<TextView>(R.id.textClock).text.toString())
    assertEquals(Nudge.formatDate(now.plusHours(1)), next.findViewById<TextView>(R.id.textDate).text.toString())
    assertEquals(doodle().strokes, next.findViewById<DoodleView>(R.id.drawingView).strokes)
    // The page of the next nudge is green and the page of the one after it is red.
    assertEquals(activity.getColor(R.color.nudgeGreen), background(next))
    assertEquals(activity.getColor(R.color.nudgeRed), background(page(pager, 2)))
  }

  @Test
  fun verticalFlingAcknowledges() {
    store(Nudge(LocalDateTime.now().plusHours(1)), Nudge(LocalDateTime.now().plusHours(2)))
    val activity = open()
    val pager = openCarousel(activity)

    // A quick upward swipe of 200 px over 40 ms. The event times are passed so that a velocity can
    // be worked out.
    fun fling(page: View) {
      touch(page, MotionEvent.ACTION_DOWN, 100f, 300f, 0)
      touch(page, MotionEvent.ACTION_MOVE, 100f, 200f, 20)
      touch(page, MotionEvent.ACTION_UP, 100f, 100f, 40)
    }
    fling(page(pager, pager.currentItem))
    // The acknowledged nudge leaves the carousel, and with one nudge still left the activity stays
    // open.
    waitFor { pager.adapter!!.itemCount == 1 }
    idle(100)
    assertFalse(activity.isFinishing)
    assertEquals(1, runBlocking { database().getActive() }.size)

    fling(page(pager, pager.currentItem))
    // Acknowledging the last nudge finishes the activity, and every stored nudge then has a
    // positive acknowledged value.
    waitFor { activity.isFinishing }
    val acknowledged = runBlocking { database().nudgeDao().getAll() }
    assertTrue(acknowledged.all { it.acknowledged > 0 })
  }

  @Test
  fun tapOutsideCardOrFocusLossCloses() {
    val tapped = open()
    // A touch at the corner of the root container is outside the card, and it closes the activity
    // at once.
    touch(tapped.findViewById(R.id.rootContainer), MotionEvent.ACTION_DOWN, 1f, 1f)
    assertTrue(tapped.isFinishing)

    val unfocused = open()
    // The first loss goes to the start-up permission dialog and settings screens.
    unfocused.onWindowFocusChanged(false)
    assertFalse(unfocused.isFinishing)
    // Once focus has come back, the next loss of focus finishes the activity.
    unfocused.onWindowFocusChanged(true)
    unfocused.onWindowFocusChanged(false)
    assertTrue(unfocused.isFinishing)
  }
}
