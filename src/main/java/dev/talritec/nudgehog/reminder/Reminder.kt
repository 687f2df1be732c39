/*
 * Schedules nudge alarms, then turns a fired alarm into a 30-second audible countdown followed by
 * a notification and repeating squeaks. schedule registers an exact alarm clock that fires 30
 * seconds before the nudge time. The public notify is the step the alarm's broadcast is meant to
 * trigger: it loads the nudge on an IO coroutine, posts an "incoming" notification and starts the
 * sound sequence. That sequence is held in the shared pipJob, so only one runs at a time, and
 * cancel stops it. Notifications show the nudge's doodle, drawn into a 100x100 bitmap.
 */
package dev.talritec.nudgehog.reminder

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.media.AudioManager
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.app.AlarmManagerCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import dev.talritec.nudgehog.DatabaseProvider
import dev.talritec.nudgehog.Doodle
import dev.talritec.nudgehog.MainActivity
import dev.talritec.nudgehog.Nudge
import dev.talritec.nudgehog.NudgehogApp
import dev.talritec.nudgehog.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.max
import kotlin.math.min

object Reminder {

    private const val TAG = "nudgehog.reminder"

    /**
     * The notification channel created by createChannel and used by every builder in
     * createNotification.
     */
    const val channelId = "nudgehog_channel_v2"

    /**
     * The one running sound sequence shared by all nudges. Starting a new sequence or calling
     * cancel stops whichever sequence is stored here.
     */
    var pipJob: Job? = null

    /**
     * Returns early without scheduling anything if exact alarms are not allowed, so callers get no
     * signal that the nudge will not fire.
     */
    fun schedule(context: Context, nudge: Nudge) {
        val current = System.currentTimeMillis()
        val deviceProtectedContext = context.createDeviceProtectedStorageContext()
        createChannel(deviceProtectedContext)

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        if (!AlarmManagerCompat.canScheduleExactAlarms(alarmManager)) {
            Log.i(TAG, "Alarm scheduling disabled")
            return
        }

        val intent = Intent(context, AlarmReceiver::class.java).apply {
            action = AlarmReceiver.ACTION_ALARM_TRIGGER
            putExtra("nudgeId", nudge.id)
        }

        // Request code 0 is the same for every nudge, so all nudges share one activity
        // PendingIntent and FLAG_UPDATE_CURRENT overwrites its nudgeId extra with the latest
        // scheduled nudge.
        val showIntent = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java).putExtra("nudgeId", nudge.id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The request code is the nudge id, so each nudge has its own alarm and rescheduling the
        // same nudge replaces its earlier alarm. Ids outside the Int range are truncated by toInt.
        val alarmIntent = PendingIntent.getBroadcast(
            context, nudge.id.toInt(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Fires 30 s early to match the 30 s default length of startPipSequence, so the final
        // "You've been nudged" notification lands near nudge.timeMillis.
        alarmManager.setAlarmClock(
            AlarmManager.AlarmClockInfo(nudge.timeMillis - (30 * 1000), showIntent),
            alarmIntent
        )
        Log.i(TAG, "Scheduled nudge ${nudge.id} for ${nudge.toLocalDateTime()} (current=$current)")

        BootReceiver.statusCheck(context)
    }

    /**
     * Returns at once. The nudge lookup, both notifications and the sound sequence all happen
     * later on the IO coroutine.
     */
    @SuppressLint("MissingPermission")
    fun notify(context: Context, nudgeId: Long) {
        val channel = context.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(channelId)
        Log.i(TAG, "Sound URI: ${channel?.sound}")

        val app = context.applicationContext as NudgehogApp
        val db = DatabaseProvider.getDatabase(context)

        // The database read runs on IO. startPipSequence then starts its own IO job. A nudge that
        // is not stored gives no notification.
        CoroutineScope(Dispatchers.IO).launch {
            val nudge = db.getNudge(nudgeId) ?: return@launch
            val notification = createNotification(context, nudge, "Nudge incoming in 30 seconds")
            notify(context, nudge.id.toInt(), notification)

            startPipSequence(context, nudge, app)
        }

    }

    /**
     * Stops the shared sequence whatever nudge is running, because the id is not compared with
     * anything.
     */
    fun cancel(context: Context, nudgeId: Long) {
        pipJob?.cancel()
    }

    /**
     * Posts a prepared notification under the given id, and silently skips it (log only) when
     * POST_NOTIFICATIONS has not been granted.
     */
    @SuppressLint("MissingPermission")
    internal fun notify(context: Context, id: Int, notification: Notification) {
        Log.i(
            TAG,
            "Notification: visibility=${notification.visibility}, category=${notification.category}, priority=${notification.priority}"
        )
        val notificationManager = NotificationManagerCompat.from(context)
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.e(TAG, "No permission to notify")
            return
        }
        notificationManager.notify(id, notification)
        Log.i(TAG, "Notified for nudge $id")
    }

    /**
     * An existing channel with this id keeps its importance and sound, because Android only
     * updates name and description on re-creation. The silent, high-importance settings here
     * therefore take effect only when the channel is first created.
     */
    private fun createChannel(context: Context) {
        val channel = NotificationChannel(
            channelId,
            "Nudgehog Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            setSound(null, null)
            description = "Reminders from Nudgehog"
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Builds the same component, action and request code as the alarm intent in schedule, so it
     * resolves to that same PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
     */
    private fun createIntent(context: Context, nudge: Nudge): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            action = AlarmReceiver.ACTION_ALARM_TRIGGER
            putExtra("nudgeId", nudge.id)
        }

        val pendingIntent = PendingIntent.getBroadcast(
            context, nudge.id.toInt(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return pendingIntent
    }

    /**
     * The doodle must have at least one point in total, and every stroke must have at least one
     * point, because first() throws on an empty list.
     */
    private fun loadDoodleBitmap(context: Context, doodle: Doodle): Bitmap {

        val bounds =
            doodle.strokes.flatMap { it.points }.map { p -> Point(p.x.toInt(), p.y.toInt()) }.run {
                val first = first()
                val rect = Rect(first.x, first.y, first.x, first.y)
                fold(rect) { r, p ->
                    Rect(
                        min(r.left, p.x),
                        min(r.top, p.y),
                        max(r.right, p.x),
                        max(r.bottom, p.y)
                    )
                }
            }
        // The border is a fifth of the shorter side, and at least 1, so a dot or a straight line
        // still has a size to scale. Each axis is scaled on its own to fill 100 px including the
        // border on both sides. For example, a 200x100 box gives border 20, scaleX = 100/240 ≈ 0.42
        // and scaleY = 100/140 ≈ 0.71.
        val border = max(min(bounds.width(), bounds.height()) / 5, 1)
        val borderSize = 2 * border
        val scaleCoefficientX = 100F / (bounds.width() + borderSize)
        val scaleCoefficientY = 100F / (bounds.height() + borderSize)
        // The bitmap origin is the bounding box's top-left minus the border. For the 200x100 box
        // at left 50, top 80, start is (30, 60), so point (50, 80) maps to about (20*0.42,
        // 20*0.71) = (8.3, 14.3).
        val start = Point(bounds.left - border, bounds.top - border)

        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = 3f
            color = ContextCompat.getColor(context, R.color.nudgeYellow)
        }
        val hollowPaint = Paint(paint)
        val fillPaint = Paint(paint).apply {
            style = Paint.Style.FILL_AND_STROKE
            isAntiAlias = true
        }
        doodle.strokes.forEach { stroke ->
            if (stroke.points.size < 2) {
                // A one-point stroke is drawn as a filled dot so that it stays visible. A plain
                // path with a single moveTo would draw nothing.
                stroke.points.first().also { p ->
                    val x = (p.x - start.x) * scaleCoefficientX
                    val y = (p.y - start.y) * scaleCoefficientY
                    // The radius uses only the x scale, so the dot stays round even when the two
                    // axes are scaled differently.
                    val radius = scaleCoefficientX * 5f
                    canvas.drawCircle(x, y, radius, fillPaint)
                }
            } else {
                // Drawing uses the float coordinates, while the bounds above use coordinates
                // truncated to Int, so points can sit up to a pixel off the computed box.
                val points = stroke.points.map { p ->
                    PointF(
                        (p.x - start.x) * scaleCoefficientX, (p.y - start.y) * scaleCoefficientY
                    )
                }
                Log.d(AlarmReceiver.TAG, "Stroke: ${points.size}=${points.take(10)}")
                val path = Path().apply {
                    moveTo(points[0].x, points[0].y)
                    points.drop(1).forEach { lineTo(it.x, it.y) }
                }
                canvas.drawPath(path, hollowPaint)
            }
        }
        return bitmap
    }

    /**
     * The delete intent uses the same request code as the alarm intent but a different action, so
     * it is a separate PendingIntent and does not replace the alarm.
     */
    internal fun createNotification(context: Context, nudge: Nudge, title: String): Notification {
        val bitmap = loadDoodleBitmap(context, nudge.doodle)

        val dismissIntent = Intent(context, AlarmReceiver::class.java).apply {
            action = AlarmReceiver.ACTION_CANCEL_NUDGE
            putExtra("nudgeId", nudge.id)
        }

        val pendingDismissIntent = PendingIntent.getBroadcast(
            context, nudge.id.toInt(), dismissIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setStyle(
                NotificationCompat.BigPictureStyle().bigPicture(bitmap)
            ).setDeleteIntent(pendingDismissIntent).setAutoCancel(true).setContentTitle(title)
            .setSound(null)

        return builder.build()
    }

    /**
     * Traced with the default 30 s duration, about five pip groups play: 1 pip, wait 12 s; 1 pip,
     * wait 6 s; 2 pips, wait 3 s; then 2 pips with 2 s waits. Each group also blocks for about 1 s
     * (or 1.4 s for two pips). Time is checked only at the top of the loop, so the last group ends
     * a little after 30 s.
     */
    private fun startPipSequence(
        context: Context,
        nudge: Nudge,
        app: NudgehogApp,
        duration: Long = (30 * 1000)
    ) {
        Log.i(TAG, "Starting alarm sequence")
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)

        // Cancelling before replacing keeps two sequences from sounding over each other.
        pipJob?.cancel()

        // The sequence sleeps between sounds, so it runs on IO rather than the main thread.
        pipJob = CoroutineScope(Dispatchers.IO).launch {
            // Pips with reducing intervals
            Log.d(TAG, "pips: duration=$duration")
            val start = System.currentTimeMillis()
            var pipDelay = 12 * 1000L
            var pipVolume = 1f
            while (System.currentTimeMillis() < start + duration) {
                Log.d(TAG, "pip: delay=$pipDelay now=${System.currentTimeMillis() - start}")

                // Once the gap drops below 5 s, a double pip marks the faster phase.
                val pipCount = if (pipDelay < (5 * 1000L)) 2 else 1
                startPipSequenceRepeat(
                    audioManager,
                    maxVolume,
                    app::click,
                    pipCount,
                    400,
                    pipVolume
                )
                delay(pipDelay)
                pipDelay /= 2
                // Halving goes 12 s, 6 s, 3 s, then 1.5 s, which is clamped to 2 s and stays
                // there.
                if (pipDelay < (2 * 1000L)) pipDelay = 2 * 1000L
            }

            // Notification
            val notification =
                createNotification(context, nudge, "You've been nudged - ${nudge.formatTime()}")
            // Uses the same id as the "incoming" notification, so it replaces that one instead of
            // adding a second.
            NotificationManagerCompat.from(context).notify(nudge.id.toInt(), notification)

            // Squeaks with increasing intervals
            pipVolume = 2f
            var squeakDelay = 1000L
            // Nothing inside the loop sets isActive to false. It ends only when the job is
            // cancelled, and delay then throws a cancellation that stops the coroutine.
            while (pipJob?.isActive == true) {
                Log.d(TAG, "pip: delay=$squeakDelay runtime=${System.currentTimeMillis() - start}")
                startPipSequenceRepeat(audioManager, maxVolume, app::squeak, 1, 250, pipVolume)
                // The delay doubles before the first wait, so the gaps are 2, 4, 8, 16 and 32 s,
                // then 60 s from then on.
                squeakDelay *= 2
                if (squeakDelay > (60 * 1000L)) squeakDelay = (60 * 1000L)
                delay(squeakDelay)
                // Only the first squeak uses volume 2f, which the helper treats as full stream
                // volume. Later squeaks use 1f and play at the user's current level.
                pipVolume = 1f
            }
        }
    }

    /**
     * Blocks the calling thread with Thread.sleep, so cancelling pipJob takes effect only after
     * this returns and the next delay runs.
     */
    private fun startPipSequenceRepeat(
        audioManager: AudioManager,
        maxVolume: Int,
        pip: () -> Unit,
        repeat: Int,
        delay: Int = 200,
        volume: Float = 0.0f
    ) {
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM)
        // Above 1 the stream is forced to maximum. Otherwise the volume is only lowered, never
        // raised. For example, with max 7 and current 4: volume 2f gives 7, 1f keeps 4, 0.5f gives
        // min(4, 3) = 3, and the default 0f gives 0.
        val newVolume = if (volume > 1f) maxVolume else minOf(currentVolume, (maxVolume * volume).toInt())
        Log.d(TAG, "Volume: $volume = $currentVolume -> $newVolume")
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, newVolume, 0)
        (1..repeat).forEach { i ->
            pip()
            if (i < repeat) Thread.sleep(delay.toLong())
        }
        // Without this wait, the next line could restore the old volume while the pip is still
        // playing at the changed level.
        Thread.sleep(1000) // Wait for sound to finish
        // Puts back the volume read at the start, so a volume change the user makes during the
        // sounds is overwritten.
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, currentVolume, 0)
    }
}
