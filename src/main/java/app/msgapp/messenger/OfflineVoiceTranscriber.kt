/*
 * Serves a Flutter method channel that reports model readiness, cancels the running job, installs
 * an offline speech model, or transcribes an audio file on the device. Calls arrive on the main
 * thread, and install and transcribe must first claim the shared busy flag. The job then runs on
 * one background thread, and its reply is posted back through the main-thread handler.
 * Transcription checks that the file is inside app storage, decodes its first audio track with
 * MediaCodec, converts the PCM for a 16 kHz Vosk recognizer, and joins the recognized segments.
 * Cancellation, disposal and thread interruption are polled between steps and end the job with a
 * "cancelled" error.
 */
package app.msgapp.messenger

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer

class OfflineVoiceTranscriber(
    private val context: Context,
    messenger: BinaryMessenger,
) {
    private val channel = MethodChannel(messenger, "app.msgapp.messenger/offline_voice")
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Allows one install or transcribe job at a time: handleCall claims it, and the finally block
     * in runJob frees it.
     */
    private val busy = AtomicBoolean(false)
    private val model = OfflineVoiceModel(context)
    /**
     * These three flags are written on the main thread and read on the worker thread, so they are
     * volatile.
     */
    @Volatile private var cancelled = false
    @Volatile private var disposed = false
    @Volatile private var jobId: String? = null
    /**
     * Only progress reads and writes this, and only on the worker thread.
     */
    private var lastProgressAt = 0L

    init {
        channel.setMethodCallHandler { call, result -> handleCall(call, result) }
    }

    private fun handleCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "status" -> result.success(
                mapOf("ready" to model.ready, "busy" to busy.get()),
            )
            "cancel" -> {
                // A cancel applies only to the job whose id matches; a flag set while no job runs
                // is cleared at the start of the next job.
                if (call.argument<String>("id") == jobId) cancelled = true
                result.success(null)
            }
            "install", "transcribe" -> {
                // The check and the claim happen in one atomic step, so a second call made during
                // a job gets an immediate "busy" error.
                if (!busy.compareAndSet(false, true)) {
                    return result.error(
                        "busy",
                        "Уже выполняется другая расшифровка.",
                        null,
                    )
                }
                val id = call.argument<String>("id")
                val path = call.argument<String>("path")
                // jobId is set before the work is queued, so a cancel that arrives right away can
                // still match it. The old cancel flag is cleared so it cannot stop this job.
                jobId = id
                cancelled = false
                worker.execute { runJob(call, path, id, result) }
            }
            else -> result.notImplemented()
        }
    }

    private fun runJob(
        call: MethodCall,
        path: String?,
        id: String?,
        result: MethodChannel.Result,
    ) {
        var text: Any? = null
        // Stays false when an unexpected error escapes; then no reply is sent.
        var succeeded = false
        var error: Triple<String, String, String?>? = null
        try {
            if (call.method == "install") {
                model.install(::checkCancelled) { progress(id, it) }
            } else {
                // The message "model" becomes the error code sent to the client.
                if (!model.ready) throw IllegalStateException("model")
                text = transcribe(path.orEmpty(), id)
            }
            succeeded = true
        } catch (e: CancellationException) {
            error = Triple("cancelled", "Отменено", null)
        } catch (e: Exception) {
            // A failed install reports "download" unless its message is "space" or "checksum". A
            // failed transcription passes its message on only if it is in the list, and reports
            // "failed" otherwise. For example, "too_long" stays "too_long", while an I/O error
            // with any other message becomes "failed".
            val code = if (call.method == "install" && e.message !in setOf("space", "checksum")) {
                "download"
            } else {
                e.message?.takeIf {
                    it in setOf("model", "space", "checksum", "format", "too_long", "timeout", "file")
                } ?: "failed"
            }
            error = Triple(code, "Не удалось выполнить локальную расшифровку.", null)
        } catch (_: LinkageError) {
            error = Triple("unsupported", "Движок недоступен на этом устройстве.", null)
        } finally {
            // The busy flag is cleared before the reply is posted, so a client that reacts to the
            // reply can start a new job at once.
            jobId = null
            busy.set(false)
            main.post {
                // The captured var is copied to a local val so that Kotlin can smart-cast it.
                val failure = error
                if (failure != null) result.error(failure.first, failure.second, failure.third)
                else if (succeeded) result.success(text)
            }
        }
    }

    /**
     * The install callback and the decode loop both poll this. The CancellationException it throws
     * is reported as "cancelled". worker.shutdownNow in dispose sets the interrupt flag that is
     * checked here.
     */
    private fun checkCancelled() {
        if (cancelled || disposed || Thread.currentThread().isInterrupted) {
            throw CancellationException()
        }
    }

    private fun progress(id: String?, value: Double) {
        val now = SystemClock.elapsedRealtime()
        // Values below 1 are sent at most once every 150 ms, but a value of 1.0 is never
        // throttled, so the final update always goes through. For calls at 0, 100 and 200 ms, the
        // first and third are sent.
        if (value < 1 && now - lastProgressAt < 150) return
        lastProgressAt = now
        // The call is posted to the main thread. disposed is checked when the post runs, not when
        // it is queued.
        main.post {
            if (!disposed) {
                channel.invokeMethod(
                    "progress",
                    mapOf("id" to id, "value" to value.coerceIn(0.0, 1.0)),
                )
            }
        }
    }

    private fun transcribe(rawPath: String, id: String?): String {
        checkCancelled()
        // Canonicalizing resolves ".." and symlinks before the prefix check below.
        val file = File(rawPath).canonicalFile
        val roots = listOfNotNull(
            context.filesDir,
            context.cacheDir,
            context.getExternalFilesDir(null),
        )
        // The trailing separator stops a sibling directory whose name only starts with the data
        // directory's name from matching.
        val dataRoot = File(context.applicationInfo.dataDir).canonicalPath + File.separator
        // Only files inside the app's own storage are accepted.
        if (!file.path.startsWith(dataRoot) &&
            !roots.any { file.path.startsWith(it.canonicalPath + File.separator) }
        ) throw IllegalArgumentException("file")
        val fileSize = file.length()
        // 150L shl 20 is 157,286,400 bytes (150 MiB). A missing file has length 0 and is rejected.
        if (!file.isFile || fileSize <= 0L ||
            fileSize > 150L shl 20
        ) {
            throw IllegalArgumentException("file")
        }

        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        try {
            extractor.setDataSource(file.path)
            var trackIndex = -1
            // Only the first audio track is used; any other tracks are ignored.
            for (i in 0 until extractor.trackCount) {
                val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
                if (mime?.startsWith("audio/") == true) {
                    trackIndex = i
                    break
                }
            }
            if (trackIndex < 0) throw IllegalStateException("format")
            extractor.selectTrack(trackIndex)
            val format = extractor.getTrackFormat(trackIndex)
            // A duration of 0 means unknown. It turns off this length check and the progress
            // updates later in the loop.
            val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) {
                format.getLong(MediaFormat.KEY_DURATION)
            } else 0L
            // 30 minutes is 1,800,000,000 microseconds.
            if (durationUs > 30 * 60_000_000L) throw IllegalArgumentException("too_long")
            val mime = format.getString(MediaFormat.KEY_MIME)
                ?: throw IllegalStateException("format")
            decoder = MediaCodec.createDecoderByType(mime)
            decoder.configure(format, null, null, 0)
            decoder.start()

            val recognized = StringBuilder()
            // The model is loaded from disk for each transcription and closed by use when it ends.
            Model(model.directory.path).use { vosk ->
                Recognizer(vosk, 16_000f).use { recognizer ->
                    val info = MediaCodec.BufferInfo()
                    // This first converter uses the container's format. It is replaced when the
                    // decoder reports its real output format.
                    var converter = PcmTo16k(
                        format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                        format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                        false,
                    )
                    var sourceDone = false
                    var complete = false
                    val startedAt = SystemClock.elapsedRealtime()
                    while (!complete) {
                        checkCancelled()
                        // This is a 20-minute wall-clock limit, separate from the length of the
                        // audio.
                        if (SystemClock.elapsedRealtime() - startedAt >= 20 * 60_000L) {
                            throw IllegalStateException("timeout")
                        }
                        if (!sourceDone) {
                            // The 10,000 µs wait keeps each loop pass short, so cancellation is
                            // checked often.
                            val inputIndex = decoder.dequeueInputBuffer(10_000)
                            if (inputIndex >= 0) {
                                val inputBuffer = decoder.getInputBuffer(inputIndex)!!
                                // A negative size means the extractor has no more samples. One
                                // empty end-of-stream buffer is queued, and no more input is fed
                                // after that.
                                val size = extractor.readSampleData(inputBuffer, 0)
                                if (size >= 0) {
                                    decoder.queueInputBuffer(
                                        inputIndex,
                                        0,
                                        size,
                                        extractor.sampleTime,
                                        0,
                                    )
                                    extractor.advance()
                                } else {
                                    decoder.queueInputBuffer(
                                        inputIndex,
                                        0,
                                        0,
                                        0,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                                    )
                                    sourceDone = true
                                }
                            }
                        }
                        // Output is drained on every pass, including after the input ends, until a
                        // buffer carries the end-of-stream flag.
                        when (val outputIndex = decoder.dequeueOutputBuffer(info, 10_000)) {
                            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                                val outputFormat = decoder.outputFormat
                                val encoding = if (outputFormat.containsKey(
                                        MediaFormat.KEY_PCM_ENCODING,
                                    )
                                ) {
                                    outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                                } else AudioFormat.ENCODING_PCM_16BIT
                                // Only 16-bit and float PCM are accepted. When the key is missing,
                                // 16-bit is assumed.
                                if (
                                    encoding != AudioFormat.ENCODING_PCM_16BIT &&
                                    encoding != AudioFormat.ENCODING_PCM_FLOAT
                                ) {
                                    throw IllegalArgumentException("format")
                                }
                                converter = PcmTo16k(
                                    outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                                    outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                                    encoding == AudioFormat.ENCODING_PCM_FLOAT,
                                )
                            }
                            MediaCodec.INFO_TRY_AGAIN_LATER,
                            MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> Unit
                            else -> if (outputIndex >= 0) {
                                try {
                                    // Codec-config buffers hold setup data, not audio, so they are
                                    // skipped. Empty buffers are still checked for end of stream
                                    // below.
                                    if (info.size > 0 &&
                                        info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0
                                    ) {
                                        val outputBuffer = decoder.getOutputBuffer(outputIndex)!!
                                        outputBuffer.position(info.offset)
                                        outputBuffer.limit(info.offset + info.size)
                                        // The slice lets the converter see only this buffer's
                                        // valid bytes, starting at position 0.
                                        val block = outputBuffer.slice().order(
                                            ByteOrder.LITTLE_ENDIAN,
                                        )
                                        val pcm = converter.convert(block)
                                        // acceptWaveForm returns true when an utterance ends, and
                                        // only then does recognizer.result hold a finished
                                        // segment.
                                        if (pcm.isNotEmpty() && recognizer.acceptWaveForm(
                                                pcm,
                                                pcm.size,
                                            )
                                        ) {
                                            recognized.appendText(recognizer.result)
                                        }
                                        // Checking the decoded timestamps also catches files whose
                                        // header leaves out or understates their length.
                                        if (info.presentationTimeUs > 30 * 60_000_000L) {
                                            throw IllegalArgumentException("too_long")
                                        }
                                        if (durationUs > 0) {
                                            // For example, a timestamp of 45 s in a 90 s file
                                            // gives 0.5.
                                            progress(id, info.presentationTimeUs.toDouble() / durationUs)
                                        }
                                    }
                                    complete = info.flags and
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                                } finally {
                                    // The buffer is returned to the codec even when conversion or
                                    // a limit check throws.
                                    decoder.releaseOutputBuffer(outputIndex, false)
                                }
                            }
                        }
                    }
                    // A cancel that comes after the last buffer still ends the job as cancelled,
                    // without a final result.
                    checkCancelled()
                    // finalResult flushes audio that has not yet closed a segment.
                    recognized.appendText(recognizer.finalResult)
                    progress(id, 1.0)
                }
            }
            return recognized.toString()
        } finally {
            // stop is wrapped in runCatching because it can throw when the codec is in the wrong
            // state; release still runs after it.
            runCatching { decoder?.stop() }
            decoder?.release()
            extractor.release()
        }
    }

    /**
     * Takes the "text" field from Vosk's JSON, skips blank segments and joins the rest with single
     * spaces. For example, "hello", "" and "world" become "hello world".
     */
    private fun StringBuilder.appendText(result: String) {
        val value = JSONObject(result).optString("text").trim()
        if (value.isEmpty()) return
        if (isNotEmpty()) append(' ')
        append(value)
    }

    /**
     * The flags are set first so that a running job's next checkCancelled throws and queued
     * progress posts are dropped. The channel handler is removed, and shutdownNow interrupts the
     * worker thread.
     */
    fun dispose() {
        disposed = true
        cancelled = true
        channel.setMethodCallHandler(null)
        worker.shutdownNow()
    }
}
