package dev.talritec.nudgehog

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

// A scheduled nudge with its doodle.
@Entity
data class Nudge(
  @PrimaryKey(autoGenerate = true)
  val id: Long = 0,
  val timeMillis: Long,

  @Embedded
  val doodle: Doodle,

  // If this time was acknowledged, what was the time that it was acknowledged?
  // -1 -> unacknowledged.  Times are raw epoch seconds.
  val acknowledged: Long = -1L
) {
  /**
   * ts must not be null. The local time is read in the system zone, so the stored millis depend on
   * the device zone.
   */
  constructor(ts: LocalDateTime?) : this(
    timeMillis = ts!!.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
    doodle = Doodle(emptyList())
  )

  // Section: update.
  fun withDoodle(doodle: Doodle): Nudge {
    return copy(doodle = doodle)
  }

  fun acknowledge(): Nudge {
    // Stores the local wall-clock time read as if it were UTC seconds. Compare it only with values
    // made the same way.
    return copy(acknowledged = currentLocalTime.toEpochSecond(ZoneOffset.UTC))
  }

  // Section: Helper functions to convert an instance to keep date manipulation in one place.
  fun toLocalDateTime(): LocalDateTime {
    return Instant.ofEpochMilli(timeMillis).atZone(ZoneId.systemDefault()).toLocalDateTime()
  }

  fun isPassed(): Boolean {
    return toLocalDateTime().isBefore(currentLocalTime)
  }

  // Section: Reporting.
  override fun toString(): String {
    val seconds =
      (timeMillis / 1000 - Instant.now().toEpochMilli() / 1000)
    val ackInfo = when {
      isPassed() -> "P"
      acknowledged > 0 -> "pA"
      seconds > 0 -> "pa(${seconds}s)"
      else -> "pa"
    }
    return "Nudge[$id](${toLocalDateTime().format(datetimeFormat)} doodle=${doodle.strokes.size} $ackInfo)"
  }

  fun formatTime(): String {
    return formatTime(toLocalDateTime())
  }

  fun formatDate(): String {
    return formatDate(toLocalDateTime())
  }

  companion object {
    private val datetimeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    private val timeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    val currentLocalTime: LocalDateTime
      get() = LocalDateTime.now()

    val today: LocalDateTime
      get() = currentLocalTime.truncatedTo(ChronoUnit.DAYS)

    fun formatDate(time: LocalDateTime, relativeTo: LocalDateTime = today): String {
      val dayName = DateTimeFormatter.ofPattern("EEEE")
      val shortDateFormat = DateTimeFormatter.ofPattern("d/M/yyyy")
      val today = relativeTo.truncatedTo(ChronoUnit.DAYS)

      // Name adjacent days, use the weekday within a week either way, else a short date.
      val days = Math.floorDiv(ChronoUnit.HOURS.between(today, time).toInt(), 24);
      return when {
        days == 0 -> "Today"
        days == 1 -> "Tomorrow"
        days == -1 -> "Yesterday"
        days in 2..6 -> time.format(dayName)
        days in -6..-1 -> "Last ${time.format(dayName)}"
        else -> time.format(shortDateFormat)
      }
    }

    fun formatTime(time: LocalDateTime, delta: Boolean = false): String {
      // Format time, either raw or as a delta from now.
      if (delta) {
        // The count is truncated, so 59.9 minutes shows "59 min" and 125 minutes shows "in 2 hr".
        val minutes = ChronoUnit.MINUTES.between(currentLocalTime, time)
        if (minutes <= 0) return "Now"
        if (minutes < 60) return "$minutes min"
        return "in ${minutes / 60} hr"
      }
      return timeFormat.format(time)

    }
  }
}
