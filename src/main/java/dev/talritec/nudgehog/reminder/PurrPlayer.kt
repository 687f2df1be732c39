/*
 * Plays short notification sounds through a SoundPool: three purr clips and a squeak load on
 * construction, and a random purr plays by itself once the third load completes. Callers can then
 * play a purr or the squeak, and they call release when finished.
 */
package dev.talritec.nudgehog.reminder

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.util.Log
import dev.talritec.nudgehog.R
import kotlin.random.Random

class PurrPlayer(context: Context) {
    private val soundPool: SoundPool
    /**
     * Sample ids in load order: indices 0 to 2 are purrs and index 3 is the squeak.
     */
    private val sounds = mutableListOf<Int>()

    init {

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // At most one sound plays at a time.
        soundPool = SoundPool.Builder()
            .setMaxStreams(1)
            .setAudioAttributes(audioAttributes)
            .build()

        var numLoaded = 0
        soundPool.setOnLoadCompleteListener { pool, sampleId, status ->
            Log.i("nudgehog.PurrPlayer", "SoundPool loaded")
            // Counts every completion callback, whatever its load status.
            numLoaded++

            if (numLoaded == 3) {
                playRandomPurr()
            }
        }

        sounds.add(soundPool.load(context, R.raw.purr2, 1))
        sounds.add(soundPool.load(context, R.raw.purr3, 1))
        sounds.add(soundPool.load(context, R.raw.purr5, 1))
        sounds.add(soundPool.load(context, R.raw.squeak, 1))
    }

    fun playRandomPurr() {
        if (sounds.isNotEmpty()) {
            // nextInt(3) gives 0, 1 or 2, so only purrs are chosen, never the squeak.
            val randomSound = sounds[Random.nextInt(3)]
            // Plays at full volume on both channels, priority 1, with no loop and at normal rate.
            soundPool.play(randomSound, 1.0f, 1.0f, 1, 0, 1.0f)
            Log.i("nudgehog.PurrPlayer", "Playing random purr sound: $randomSound")
        }
    }

    fun playSqueak() {
        if (sounds.isNotEmpty()) {
            val squeakSound = sounds[3]
            soundPool.play(squeakSound, 1.0f, 1.0f, 1, 0, 1.0f)
            Log.i("nudgehog.PurrPlayer", "Playing squeak sound: $squeakSound")
        }
    }

    fun release() {
        soundPool.release()
    }

}
