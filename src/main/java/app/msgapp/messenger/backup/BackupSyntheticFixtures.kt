/*
 * Writes four small sample files into a folder (a 16×16 blue PNG, one second of silent 16 kHz mono
 * WAV, a one-line text file and a short blue H.264 MP4) and returns them in the order image,
 * video, audio, document. Image and audio are built in memory and written directly. The video goes
 * from a surface-input MediaCodec encoder into a MediaMuxer, then is reopened with
 * MediaMetadataRetriever to confirm it decodes. Any failed check throws, so a normal return means
 * every check passed.
 */
package app.msgapp.messenger.backup

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.view.Surface
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object BackupSyntheticFixtures {
    fun create(folder: File): List<File> {
        val image = File(folder, "fixture.png")
        val bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)
        try {
            bitmap.eraseColor(Color.BLUE)
            image.outputStream().use { output ->
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
            }
        } finally {
            // Runs even when compress fails or the check throws.
            bitmap.recycle()
        }

        val audio = File(folder, "fixture.wav")
        val sampleCount = 16_000
        // 16-bit samples: 16,000 × 2 = 32,000 data bytes, 32,044 bytes in the file.
        val dataBytes = sampleCount * 2
        // 44-byte PCM WAV header followed by one second of 16 kHz mono silence
        ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray())
            // RIFF size excludes the first 8 bytes: 36 + 32,000 = 32,036 = 32,044 − 8.
            putInt(36 + dataBytes)
            put("WAVEfmt ".toByteArray())
            // fmt chunk length 16, then format 1 (PCM) and 1 channel.
            putInt(16)
            putShort(1)
            putShort(1)
            putInt(16_000)
            // Byte rate = 16,000 samples/s × 1 channel × 2 bytes = 32,000.
            putInt(32_000)
            // Block align of 2 bytes per frame, then 16 bits per sample.
            putShort(2)
            putShort(16)
            put("data".toByteArray())
            // Sample bytes are never written; ByteBuffer.allocate zero-fills them, and zero PCM
            // samples are silence.
            putInt(dataBytes)
        }.also { audio.writeBytes(it.array()) }

        val document = File(folder, "fixture.txt")
        document.writeText("Velmora synthetic backup fixture. No user data.\n")

        val video = File(folder, "fixture.mp4")
        video(video)
        return listOf(image, video, audio, document)
    }

    private fun video(file: File) {
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        val muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        var surface: Surface? = null
        // Flags record which resources reached a started state, so the finally block only stops
        // those; videoTrack stays -1 until the encoder reports its format.
        var codecStarted = false
        var muxerStarted = false
        var videoTrack = -1
        try {
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 128, 128)
            format.setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
            )
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64_000)
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 5)
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            // The input surface must be created after configure and before start.
            val inputSurface = codec.createInputSurface()
            surface = inputSurface
            codec.start()
            codecStarted = true
            // Three blue frames, 200 ms apart to match the 5 fps frame rate.
            repeat(3) {
                val canvas = inputSurface.lockCanvas(null)
                canvas.drawColor(Color.BLUE)
                inputSurface.unlockCanvasAndPost(canvas)
                Thread.sleep(200)
            }
            codec.signalEndOfInputStream()

            var outputDone = false
            val info = MediaCodec.BufferInfo()
            // Overall limit of 10 s in nanoseconds; each dequeue below waits at most 10,000 µs (10
            // ms).
            val deadline = System.nanoTime() + 10_000_000_000L
            while (!outputDone && System.nanoTime() < deadline) {
                val index = codec.dequeueOutputBuffer(info, 10_000)
                // The muxer track needs the encoder's actual output format, so the muxer starts
                // here, before any sample is written.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    videoTrack = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                    muxerStarted = true
                } else if (index >= 0) {
                    val output = codec.getOutputBuffer(index)
                        ?: error("No video buffer")
                    // Codec-config buffers are skipped because that data travels in the format
                    // passed to addTrack.
                    if (
                        info.size > 0 &&
                        (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                    ) {
                        check(muxerStarted)
                        output.position(info.offset)
                        output.limit(info.offset + info.size)
                        muxer.writeSampleData(videoTrack, output, info)
                    }
                    // The end-of-stream buffer is still released; its flag ends the loop.
                    outputDone = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                    codec.releaseOutputBuffer(index, false)
                }
            }
            // Throws if the deadline passed before end of stream or no output format was ever
            // reported.
            check(outputDone && muxerStarted)
        } finally {
            // Stop calls are wrapped so cleanup continues if stopping fails; the releases always
            // run.
            if (codecStarted) runCatching { codec.stop() }
            codec.release()
            surface?.release()
            if (muxerStarted) runCatching { muxer.stop() }
            muxer.release()
        }

        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.absolutePath)
            // Checks that the written file reports the encoded width of 128 and that a frame at
            // time 0 decodes.
            check(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) == "128")
            val frame = retriever.getFrameAtTime(0) ?: error("Synthetic video not decodable")
            frame.recycle()
        } finally {
            retriever.release()
        }
    }
}
