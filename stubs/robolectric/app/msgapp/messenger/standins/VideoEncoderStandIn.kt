/*
 * Stand-in for the device's video encoder, MP4 container and metadata reader, which Robolectric
 * does not have: its surface-input encoder has no input surface and never ends its stream, its
 * muxer writes only the raw samples, and its retriever reads nothing back. Here the encoder's
 * input surface draws into a frame of the configured size; the end of input yields that frame
 * (as PNG) as the one sample, then the end of stream; the retriever reads the written sample back,
 * so what the encoder was given is what it reports: the frame's width and height and the frame.
 * Installed with @Config(shadows = [VideoEncoderStandIn::class, VideoRetrieverStandIn::class]).
 */
package app.msgapp.messenger.standins

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

@Implements(MediaCodec::class)
class VideoEncoderStandIn : ShadowMediaCodec() {
    private var frame: Bitmap? = null
    private var sample: ByteArray? = null
    private var formatSent = false

    @Implementation
    protected fun createInputSurface(): Surface {
        val format = inputFormat
        val bitmap = Bitmap.createBitmap(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT), Bitmap.Config.ARGB_8888)
        frame = bitmap
        return object : Surface(SurfaceTexture(0)) {
            override fun lockCanvas(inOutDirty: Rect?) = Canvas(bitmap)
            override fun unlockCanvasAndPost(canvas: Canvas) = Unit
        }
    }

    @Implementation
    protected fun signalEndOfInputStream() {
        sample = ByteArrayOutputStream().also { frame!!.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    @Implementation
    override fun native_dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int {
        if (frame == null) return super.native_dequeueOutputBuffer(info, timeoutUs)
        val bytes = sample ?: return MediaCodec.INFO_TRY_AGAIN_LATER
        if (!formatSent) {
            formatSent = true
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
        }
        info.set(0, bytes.size, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME or MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        return 0
    }

    @Implementation
    override fun getBuffer(input: Boolean, index: Int): ByteBuffer? =
        if (frame != null && !input) ByteBuffer.wrap(sample!!) else super.getBuffer(input, index)

    @Implementation
    override fun getOutputFormat(): MediaFormat = if (frame != null) inputFormat else super.getOutputFormat()

    @Implementation
    override fun releaseOutputBuffer(index: Int, render: Boolean) {
        if (frame == null) super.releaseOutputBuffer(index, render)
    }
}

@Implements(MediaMetadataRetriever::class)
class VideoRetrieverStandIn : ShadowMediaMetadataRetriever() {
    private var path: String? = null

    @Implementation
    override fun setDataSource(path: String) {
        this.path = path
    }

    @Implementation
    override fun extractMetadata(keyCode: Int): String? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        return when (keyCode) {
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> bounds.outWidth.toString()
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> bounds.outHeight.toString()
            else -> null
        }
    }

    @Implementation
    override fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? = BitmapFactory.decodeFile(path)
}
