/*
 * Groups direct calls to platform constructors and to the three-argument startForeground into one
 * object, so callers get notification, channel, group, picture-in-picture, shortcut and audio
 * builders through plain functions instead of calling those constructors themselves. Every
 * function is stateless and returns either Unit or a fresh builder or object, so call order never
 * matters.
 */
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

object ApiLevelCalls {
    /**
     * Has an empty body; calling it has no effect, like the other noOp functions below.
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
     * Passes the service type through to the three-argument startForeground, so the notification
     * with this id is shown for the service started with that type.
     */
    fun startForegroundService(foregroundService: ForegroundService, id: Int, notification: Notification, foregroundServiceType: Int): Unit {
        foregroundService.startForeground(id, notification, foregroundServiceType)
    }

    /**
     * Does the same as startForegroundService, but for SharedUploadService.
     */
    fun startSharedUploadForeground(sharedUploadService: SharedUploadService, id: Int, notification: Notification, foregroundServiceType: Int): Unit {
        sharedUploadService.startForeground(id, notification, foregroundServiceType)
    }

    /**
     * The builder is tied to channelId, so notifications built from it are posted to that channel.
     */
    fun newNotificationBuilder(context: Context, channelId: String): Notification.Builder {
        return Notification.Builder(context, channelId)
    }

    fun newNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    fun newNotificationChannelGroup(id: String, name: CharSequence): NotificationChannelGroup {
        return NotificationChannelGroup(id, name)
    }

    fun newPictureInPictureParamsBuilder(): PictureInPictureParams.Builder {
        return PictureInPictureParams.Builder()
    }

    fun newShortcutInfoBuilder(context: Context, id: String): ShortcutInfo.Builder {
        return ShortcutInfo.Builder(context, id)
    }

    fun newAudioFocusRequestBuilder(focusGain: Int): AudioFocusRequest.Builder {
        return AudioFocusRequest.Builder(focusGain)
    }

    fun newAudioPlaybackCaptureConfigurationBuilder(mediaProjection: MediaProjection): AudioPlaybackCaptureConfiguration.Builder {
        return AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
    }
}
