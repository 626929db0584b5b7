/*
 * Plays call-progress sounds for one call at a time, each on its own static AudioTrack. begin
 * binds the player to a call id and resets the per-call flags. update filters cue changes so
 * sending, waiting and connecting cannot return after connecting or answer, and answer sounds only
 * once; it then stops the current sound and starts the new one. WAV resources are parsed once and
 * cached, while the ringback tone is synthesized. stopPlayback cancels every handler timer,
 * releases the track and runs any pending finish callback.
 */
package app.msgapp.messenger

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

class CallSoundPlayer(
    private val context: Context,
    private val usage: Int = AudioAttributes.USAGE_VOICE_COMMUNICATION,
    private val output: () -> AudioDeviceInfo?
) {
    /**
     * Every timer is posted here, and stopPlayback removes all callbacks, so starting a new cue
     * cancels pending auto-stops and delayed sounds.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var track: AudioTrack? = null
    private val cache = mutableMapOf<Int, Pcm>()
    private var owner: String? = null
    private var cue: String? = null
    private var connectingStarted = false
    private var hasConnected = false
    private var answerPlayed = false
    private var closed = false
    private var completion: (() -> Unit)? = null

    fun begin(id: String) {
        // Calling begin again for the current call does nothing, so the flags and the playing cue
        // are kept.
        if (owner == id) return
        stopPlayback()
        owner = id
        connectingStarted = false
        hasConnected = false
        answerPlayed = false
        closed = false
    }

    fun update(id: String, next: String) {
        if (owner != id || closed || cue == next) return
        // Sending is ignored once ringback, connecting or answer has happened, so a late sending
        // state cannot restart the outgoing sound.
        if (next == "sending" && (cue == "waiting" || connectingStarted || hasConnected)) return
        if (next == "waiting" && (connectingStarted || hasConnected)) return
        if (next == "connecting" && (connectingStarted || hasConnected)) return
        if (next == "answer") {
            // A second answer stops playback and plays nothing.
            if (answerPlayed) { stopPlayback(); cue = "silent"; return }
            hasConnected = true
        }
        stopPlayback()
        cue = next
        when (next) {
            "sending" -> {
                play(R.raw.linmes_call_sending, 1500)
                // Sending is capped at 60 seconds, after which stop(id) ends all sound for this
                // call; the cap is only armed if a track was created.
                if (track != null) handler.postDelayed({ stop(id) }, 60_000)
            }
            "waiting" -> playPcm(ringback(), loop = true)
            "connecting" -> { connectingStarted = true; play(R.raw.linmes_call_connecting, 1500) }
            "recovery" -> handler.postDelayed({ if (owner == id && cue == next && !closed) play(R.raw.linmes_call_recovery, 2_000) }, 3_000)
            "answer" -> { answerPlayed = true; play(R.raw.linmes_call_answer) }
        }
    }

    /**
     * Does nothing when no call is bound.
     */
    fun waiting() { owner?.let { update(it, "waiting") } }
    /**
     * stopPlayback resets cue to null, so a later waiting update can start ringback again.
     */
    fun stopWaiting() { if (cue == "waiting") stopPlayback() }

    fun finish(id: String, done: () -> Unit) {
        // For another call, or one already finished or stopped, done runs immediately.
        if (owner != id || closed) { done(); return }
        stopPlayback()
        closed = true
        cue = "end"
        // done runs on the next stopPlayback: the end sound's auto-stop timer, a load or playback
        // failure, or a later stop or begin.
        completion = done
        play(R.raw.linmes_call_end)
    }

    fun stop(id: String? = null) {
        if (id != null && owner != id) return
        stopPlayback()
        owner = null
        closed = true
    }

    /**
     * Errors from the track are ignored.
     */
    fun routeChanged(device: AudioDeviceInfo) { runCatching { track?.setPreferredDevice(device) } }

    private fun stopPlayback() {
        handler.removeCallbacksAndMessages(null)
        track?.let {
            Log.i("LinmesCallAudio", "cue=$cue stopped")
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        track = null
        cue = null
        val done = completion
        // completion is cleared before it is invoked, so a callback that reenters stopPlayback
        // cannot run it twice.
        completion = null
        done?.invoke()
    }

    private data class Pcm(val rate: Int, val channels: Int, val samples: ByteArray) {
        /**
         * Each frame holds one 2-byte sample per channel, so 70,400 mono bytes give 35,200 frames.
         */
        val frames get() = samples.size / (channels * 2)
    }

    // Parses a 16-bit PCM WAV resource (48 kHz, mono or stereo) and caches the sample data.
    private fun read(id: Int): Pcm = cache.getOrPut(id) {
        val bytes = context.resources.openRawResource(id).use { it.readBytes() }
        require(bytes.size in 44..1_000_000)
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        require(tag(bytes, 0) == "RIFF" && tag(bytes, 8) == "WAVE")
        var offset = 12; var rate = 0; var channels = 0; var data: ByteArray? = null
        while (offset + 8 <= bytes.size) {
            val size = buffer.getInt(offset + 4)
            // A chunk must fit in the remaining bytes, so the copy and the later reads stay in
            // bounds.
            require(size in 0..bytes.size - offset - 8)
            if (tag(bytes, offset) == "fmt ") {
                require(size >= 16 && buffer.getShort(offset + 8) == 1.toShort())
                channels = buffer.getShort(offset + 10).toInt()
                rate = buffer.getInt(offset + 12)
                require(channels in 1..2 && rate == 48_000 && buffer.getShort(offset + 22) == 16.toShort())
            }
            if (tag(bytes, offset) == "data") data = bytes.copyOfRange(offset + 8, offset + 8 + size)
            // Chunks are padded to an even length, so an odd size skips one extra byte.
            offset += 8 + size + size % 2
        }
        val sample = requireNotNull(data)
        require(rate > 0 && channels > 0 && sample.isNotEmpty() && sample.size % (channels * 2) == 0)
        Pcm(rate, channels, sample)
    }

    private fun tag(bytes: ByteArray, offset: Int) = String(bytes, offset, 4, Charsets.US_ASCII)

    // 425 Hz tone with short fade in/out, followed by silence up to the end of the buffer.
    private fun ringback(): Pcm {
        val rate = 16_000
        // 22,400 tone samples at 16 kHz last 1.4 s, with 240-sample (15 ms) ramps at each end. The
        // 70,400-byte buffer holds 35,200 samples (2.2 s), so 0.8 s of zeros follows the tone, and
        // looping repeats this cadence at 12% of full scale.
        val bytes = ByteBuffer.allocate(70_400).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until 22_400) {
            val gain = when { i < 240 -> i / 240.0; i < 22_160 -> 1.0; else -> (22_399 - i) / 240.0 }
            bytes.putShort((sin(2 * Math.PI * 425 * i / rate) * Short.MAX_VALUE * .12 * gain).toInt().toShort())
        }
        return Pcm(rate, 1, bytes.array())
    }

    /**
     * Any positive gap also makes playback loop, so sending, connecting and recovery repeat with
     * silence between repetitions, while answer and end play once.
     */
    private fun play(resource: Int, gapMs: Int = 0) {
        try {
            val media = read(resource)
            playPcm(media, gapMs, gapMs > 0)
        } catch (error: Exception) {
            Log.w("LinmesCallAudio", "cue=$cue resource unavailable error=${error.javaClass.simpleName}")
            stopPlayback()
        }
    }

    private fun playPcm(pcm: Pcm, gapMs: Int = 0, loop: Boolean = false) {
        try {
            // copyOf pads with zeros, so a 1500 ms gap at 48 kHz appends 72,000 silent frames.
            val gapFrames = pcm.rate * gapMs / 1000
            val samples = if (gapFrames == 0) pcm.samples else pcm.samples.copyOf(pcm.samples.size + gapFrames * pcm.channels * 2)
            val next = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(usage).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(pcm.rate).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(if (pcm.channels == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO).build())
                .setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(samples.size).build()
            // The track is stored before the checks, so the catch block's stopPlayback releases it
            // if a check fails.
            track = next
            require(next.write(samples, 0, samples.size) == samples.size && next.state == AudioTrack.STATE_INITIALIZED)
            output()?.let { next.setPreferredDevice(it) }
            // The loop spans the sound and its gap, and -1 repeats it until the track is stopped.
            require(!loop || next.setLoopPoints(0, pcm.frames + gapFrames, -1) == AudioTrack.SUCCESS)
            next.play(); Log.i("LinmesCallAudio", "cue=$cue started communication=${usage==AudioAttributes.USAGE_VOICE_COMMUNICATION}")
            // A one-shot sound is stopped about 100 ms after its length. The cue is restored
            // afterwards, so the same cue cannot be replayed by update.
            if (!loop) handler.postDelayed({ if (track === next) { val remaining = cue; stopPlayback(); cue = remaining } }, pcm.frames * 1_000L / pcm.rate + 100)
        } catch (error: Exception) {
            Log.w("LinmesCallAudio", "cue=$cue playback unavailable error=${error.javaClass.simpleName}")
            stopPlayback()
        }
    }
}
