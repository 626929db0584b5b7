package app.msgapp.messenger

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.PictureInPictureParams
import android.content.Context
import android.content.pm.ShortcutInfo
import android.media.AudioFocusRequest
import android.media.AudioPlaybackCaptureConfiguration
import android.media.projection.MediaProjection
import com.dexterous.flutterlocalnotifications.ForegroundService

object ExternalSyntheticApiModelOutline0 {
    /**
     * The noOp methods do nothing, and calling them has no effect.
     */
    fun noOp1(): Unit {
    }

    fun noOp2(): Unit {
    }

    fun noOp3(): Unit {
    }

    fun noOp4(): Unit {
    }

    fun noOp() {
    }

    /**
     * The three-argument startForeground, which takes a foreground service type, exists only from
     * API 29, so callers must check the SDK level first.
     */
    fun startForegroundService(foregroundService: ForegroundService, i: Int, notification: Notification, i2: Int): Unit {
        foregroundService.startForeground(i, notification, i2)
    }

    /**
     * Same three-argument call, made on SharedUploadService.
     */
    fun startSharedUploadForeground(sharedUploadService: SharedUploadService, i: Int, notification: Notification, i2: Int): Unit {
        sharedUploadService.startForeground(i, notification, i2)
    }

    /**
     * Notification.Builder with a channel id, NotificationChannel, channel groups,
     * picture-in-picture params and AudioFocusRequest need API 26. ShortcutInfo.Builder needs API
     * 25.
     */
    fun newNotificationBuilder(context: Context, str: String): Notification.Builder {
        return Notification.Builder(context, str)
    }

    fun newNotificationChannel(str: String, charSequence: CharSequence, i: Int): NotificationChannel {
        return NotificationChannel(str, charSequence, i)
    }

    fun newNotificationChannelGroup(str: String, charSequence: CharSequence): NotificationChannelGroup {
        return NotificationChannelGroup(str, charSequence)
    }

    fun newPictureInPictureParamsBuilder(): PictureInPictureParams.Builder {
        return PictureInPictureParams.Builder()
    }

    fun newShortcutInfoBuilder(context: Context, str: String): ShortcutInfo.Builder {
        return ShortcutInfo.Builder(context, str)
    }

    fun newAudioFocusRequestBuilder(i: Int): AudioFocusRequest.Builder {
        return AudioFocusRequest.Builder(i)
    }

    /**
     * Needs API 29.
     */
    fun newAudioPlaybackCaptureConfigurationBuilder(mediaProjection: MediaProjection): AudioPlaybackCaptureConfiguration.Builder {
        return AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
    }
}
