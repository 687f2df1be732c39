/*
 * Keeps one SoundPool for the whole app, loaded at startup with two sounds played through the
 * alarm audio usage. squeak and click only replay those loaded samples, so they rely on onCreate
 * having already run.
 */
package dev.talritec.nudgehog

import android.app.Application
import android.media.AudioAttributes
import android.media.SoundPool
import android.util.Log

class NudgehogApp : Application() {
    private lateinit var soundPool: SoundPool
    private var squeakSoundId: Int = 0
    private var clickSoundId: Int = 0

    override fun onCreate() {
        super.onCreate()

        Log.i("nudgehog.app", "** Application start")

        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .build();

        // With a single stream, at most one sound plays at a time.
        soundPool = SoundPool.Builder()
            .setMaxStreams(1)
            .setAudioAttributes(attributes)
            .build()
        // Loading is asynchronous; this listener only logs, and nothing waits for it before play.
        soundPool.setOnLoadCompleteListener { _, sampleId, status -> Log.d("nudgehog.app",
            "Loaded sound $sampleId with status $status"
        ) }

        squeakSoundId = soundPool.load(this, R.raw.squeak1, 1)
        clickSoundId = soundPool.load(this, R.raw.click_003, 1)
    }

    fun squeak() {
        // Full volume on both channels, priority 1, no looping, normal speed.
        soundPool.play(
            squeakSoundId,
            1.0f, 1.0f, 1, 0, 1.0f
        )
    }

    fun click() {
        soundPool.play(
            clickSoundId,
            1.0f, 1.0f, 1, 0, 1.0f
        )
    }
}
