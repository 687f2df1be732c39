/*
 * Checks pure rules of Nudge and ClockView against fixed inputs. These are how dates and times are
 * named, the signed angle between two clock positions, and rounding a time down to a step.
 */
package dev.talritec.nudgehog

import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
  @Test
  fun formatDateNamesNearDaysAndWeekdays() {
    // 17 December 2026 falls on a Thursday, and every case is formatted against this reference
    // time.
    val thursday = LocalDateTime.of(2026, 12, 17, 10, 0)
    fun format(days: Long, hour: Int = 12) = Nudge.formatDate(thursday.plusDays(days).withHour(hour), thursday)
    assertEquals("Today", format(0, 23))
    assertEquals("Today", format(0, 0))
    assertEquals("Tomorrow", format(1, 0))
    assertEquals("Yesterday", format(-1, 23))
    // Up to six days ahead the weekday name is used, and up to six days back it is "Last" plus the
    // weekday. Seven days either way falls back to day/month/year.
    assertEquals("Sunday", format(3))
    assertEquals("Wednesday", format(6))
    assertEquals("Last Monday", format(-3))
    assertEquals("Last Friday", format(-6))
    assertEquals("24/12/2026", format(7))
    assertEquals("10/12/2026", format(-7))
  }

  @Test
  fun formatTimeShowsClockOrTruncatedDelta() {
    assertEquals("07:05", Nudge.formatTime(LocalDateTime.of(2026, 1, 2, 7, 5, 59)))
    val now = LocalDateTime.now()
    // In delta mode, anything under a minute ahead, or in the past, reads Now. Minutes are
    // truncated, so 59 min 50 s shows as 59 min, and past an hour the text switches to whole
    // hours.
    assertEquals("Now", Nudge.formatTime(now.plusSeconds(50), true))
    assertEquals("Now", Nudge.formatTime(now.minusMinutes(5), true))
    assertEquals("5 min", Nudge.formatTime(now.plusMinutes(5).plusSeconds(10), true))
    assertEquals("59 min", Nudge.formatTime(now.plusMinutes(59).plusSeconds(50), true))
    assertEquals("in 2 hr", Nudge.formatTime(now.plusMinutes(125).plusSeconds(10), true))
  }

  @Test
  fun nearSetAngleTakesTheShortestWayAcrossZero() {
    // The result is the signed turn from the first angle to the second, kept within a half turn.
    // 350 to 10 gives +20 rather than -340, an exact half turn comes out as -180, and 370 counts
    // as 10.
    assertEquals(20L, ClockView.nearSetAngle(350, 10))
    assertEquals(-20L, ClockView.nearSetAngle(10, 350))
    assertEquals(-180L, ClockView.nearSetAngle(0, 180))
    assertEquals(0L, ClockView.nearSetAngle(90, 90))
    assertEquals(10L, ClockView.nearSetAngle(370, 20))
  }

  @Test
  fun alignRoundsDownToTheGranularity() {
    val time = LocalDateTime.of(2026, 12, 17, 10, 37, 42, 500)
    assertEquals(LocalDateTime.of(2026, 12, 17, 10, 30), ClockView.align(time, 10))
    // 10:37:42 rounds down to 10:30 for both the 10-minute and the 15-minute step. Step 1 keeps
    // the minute and drops the seconds and nanoseconds.
    assertEquals(LocalDateTime.of(2026, 12, 17, 10, 30), ClockView.align(time, 15))
    assertEquals(LocalDateTime.of(2026, 12, 17, 10, 37), ClockView.align(time, 1))
  }
}
