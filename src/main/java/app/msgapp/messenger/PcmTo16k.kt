/*
 * Downmixes interleaved 16-bit or 32-bit float PCM to mono and resamples it to 16 kHz by linear
 * interpolation. The three position fields carry across convert calls, so one stream's buffers
 * must go to one instance in order.
 */
package app.msgapp.messenger

import java.nio.ByteBuffer

class PcmTo16k(private val rate: Int, private val channels: Int, private val floats: Boolean) {
    private var inputIndex = 0L
    private var nextOutput = 0.0
    private var previous = 0.0

    init {
        require(rate in 8_000..192_000) { "format" }
        require(channels in 1..8) { "format" }
    }

    fun convert(input: ByteBuffer): ShortArray {
        val bytes = if (floats) 4 else 2
        require(input.remaining() % (channels * bytes) == 0) { "format" }
        val frames = input.remaining() / (channels * bytes)
        val step = rate.toDouble() / 16_000.0
        // Example: 480 frames at 48000 Hz gives 160, plus 4 slack for an output position carried
        // over from the previous buffer.
        val output = ShortArray((frames * 16_000.0 / rate).toInt() + 4)
        var size = 0

        repeat(frames) {
            var sample = 0.0
            repeat(channels) {
                sample += if (floats) {
                    // Floats are scaled to the 16-bit range; channels are summed here and averaged
                    // below.
                    input.float * 32767.0
                } else {
                    input.short.toDouble()
                }
            }
            sample /= channels
            // NaN or infinite float input becomes silence.
            if (!sample.isFinite()) sample = 0.0
            // Linear interpolation between the previous and current frame at each 16 kHz output position
            while (nextOutput <= inputIndex) {
                // For the first frame there is no previous sample, so it is used as is; for
                // example, at 8000 Hz the step is 0.5, and output position 0.5 at inputIndex 1
                // takes half of frame 0 and half of frame 1.
                val fraction = if (inputIndex == 0L) 1.0 else nextOutput - (inputIndex - 1L)
                output[size++] = (previous + (sample - previous) * fraction)
                    .toInt()
                    .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                    .toShort()
                nextOutput += step
            }
            previous = sample
            inputIndex++
        }
        return output.copyOf(size)
    }
}
