/*
 * Tests PcmTo16k, which reads interleaved little-endian PCM as 16-bit integers or floats at a
 * given rate and channel count. It returns mono 16-bit samples at 16 kHz and carries its position
 * across convert calls.
 */
package app.msgapp.messenger

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder

class PcmTo16kTest {
    /**
     * Frame i holds left = i × 10 and right = i × 10 + 2; flip makes the buffer readable from its
     * start.
     */
    private fun stereo16(frames: IntRange) = ByteBuffer.allocate(frames.count() * 4).order(ByteOrder.LITTLE_ENDIAN).apply {
        frames.forEach { putShort((it * 10).toShort()); putShort((it * 10 + 2).toShort()) }
        flip()
    }

    @Test
    fun downmixesAndResamplesAcrossChunkBoundaries() {
        // 48 kHz takes every third frame; the stereo pair averages to i * 10 + 1.
        val expected = ShortArray(160) { (it * 30 + 1).toShort() }
        assertArrayEquals(expected, PcmTo16k(48_000, 2, false).convert(stereo16(0 until 480)))
        val chunked = PcmTo16k(48_000, 2, false)
        // The split at frame 100 isn't a multiple of 3, yet the output must match the single call,
        // so the converter keeps its sampling phase between calls.
        val joined = chunked.convert(stereo16(0 until 100)) + chunked.convert(stereo16(100 until 480))
        assertArrayEquals(expected, joined)

        val floats = ByteBuffer.allocate(48 * 4).order(ByteOrder.LITTLE_ENDIAN)
        repeat(48) { floats.putFloat(0.5f) }
        floats.flip()
        val out = PcmTo16k(48_000, 1, true).convert(floats)
        assertEquals(16, out.size)
        // 48 float samples give 16; 0.5 × 32767 = 16383.5 comes out as 16383.
        assertEquals(16383.toShort(), out.last())
    }

    @Test
    fun refusesAnUnsupportedFormat() {
        // A rate of 7,999 Hz is refused at construction, and a 6-byte buffer, not a whole number
        // of 4-byte stereo frames, is refused in convert, both with message "format".
        assertEquals("format", assertThrows(IllegalArgumentException::class.java) { PcmTo16k(7_999, 1, false) }.message)
        assertEquals("format", assertThrows(IllegalArgumentException::class.java) {
            PcmTo16k(48_000, 2, false).convert(ByteBuffer.allocate(6))
        }.message)
    }
}
