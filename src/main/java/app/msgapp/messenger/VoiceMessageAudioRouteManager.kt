/*
 * Switches voice-message playback between earpiece, speaker and any connected headset or Bluetooth
 * output, driven by the proximity sensor and by audio-device plug events. start() records the
 * current mode, speakerphone flag and (API 31+) communication device, registers both listeners and
 * routes once; stop() unregisters them, drops the screen-off wake lock and puts back what was
 * recorded. Every trigger funnels into reconcile(), which checks for external outputs first and
 * otherwise picks the earpiece when near and the speaker when far. The active flag gates all
 * callbacks.
 */
package app.msgapp.messenger

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.PowerManager
import android.util.Log

internal class VoiceMessageAudioRouteManager(context: Context) : SensorEventListener {
    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(AudioManager::class.java)
    private val sensorManager = appContext.getSystemService(SensorManager::class.java)
    /**
     * Null on devices without a proximity sensor; then no listener is registered, the wake lock is
     * never taken and snapshot reports supported=false.
     */
    private val proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    private val powerManager = appContext.getSystemService(PowerManager::class.java)

    private var active = false
    /**
     * Reset to false on every start and stop, so a session routes to the speaker until a reading
     * says near.
     */
    private var near = false
    /**
     * Captured in start() before any routing change and written back by restorePreviousRoute();
     * previousCommunicationDevice stays null below API 31.
     */
    private var previousMode = AudioManager.MODE_NORMAL
    private var previousSpeakerphone = false
    private var previousCommunicationDevice: AudioDeviceInfo? = null
    /**
     * Set by applyBuiltInRoute and cleared by a restore, so a restore never touches routing this
     * manager did not change.
     */
    private var ownsCommunicationRoute = false
    private var proximityWakeLock: PowerManager.WakeLock? = null

    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) =
            reconcile("DEVICE_ADDED")

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) =
            reconcile("DEVICE_REMOVED")
    }

    fun start(): Map<String, Any?> {
        // Repeated start calls leave the recorded previous state untouched, so it is never
        // overwritten by routing already applied here.
        if (active) return snapshot()
        active = true
        near = false
        previousMode = audioManager.mode
        previousSpeakerphone = audioManager.isSpeakerphoneOn
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            previousCommunicationDevice = audioManager.communicationDevice
        }
        audioManager.registerAudioDeviceCallback(deviceCallback, null)
        proximitySensor?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
        // near is false at this point, so without an external output the first route is the
        // speaker.
        reconcile("START")
        return snapshot()
    }

    fun stop(): Map<String, Any?> {
        if (!active) return snapshot()
        // Cleared first, so any callback arriving during teardown returns from reconcile without
        // re-routing.
        active = false
        sensorManager.unregisterListener(this)
        // Wrapped so a failure here still lets the lock release and route restore run.
        runCatching { audioManager.unregisterAudioDeviceCallback(deviceCallback) }
        releaseProximityLock()
        restorePreviousRoute()
        near = false
        Log.i(TAG, "state=stopped")
        return snapshot()
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (!active || event?.sensor?.type != Sensor.TYPE_PROXIMITY) return
        val value = event.values.firstOrNull() ?: return
        // E.g. with maximumRange 5.0, a reading of 0.0 is near and 5.0 is far; only a change of
        // this state triggers reconcile.
        val nextNear = value < event.sensor.maximumRange
        if (near != nextNear) {
            near = nextNear
            reconcile("PROXIMITY")
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private fun reconcile(reason: String) {
        if (!active) return
        val external = hasExternalAudioOutput()
        val route = when {
            // An external output wins regardless of proximity: the lock is dropped and the mode
            // and device recorded at start are put back.
            external -> {
                releaseProximityLock()
                restorePreviousRoute()
                "external"
            }
            // If applyBuiltInRoute returns false, evaluation falls through to the speaker branch,
            // so a near reading still plays on the speaker without the lock.
            near && applyBuiltInRoute(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) -> {
                acquireProximityLock()
                "earpiece"
            }
            else -> {
                releaseProximityLock()
                // The return value is not checked; this branch always logs speaker.
                applyBuiltInRoute(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                "speaker"
            }
        }
        Log.i(TAG, "reason=$reason proximity=${if (near) "near" else "far"} route=$route")
    }

    /**
     * Returns false only on API 31+ when no communication device of the type exists. Below API 31
     * it always returns true. Once the mode is set here this manager owns the route, even when the
     * device request is refused, so stop() restores the previous mode.
     */
    private fun applyBuiltInRoute(type: Int): Boolean {
        // On API 31+ the result is whatever setCommunicationDevice returns; below 31 it is always
        // true.
        val applied = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                val device = audioManager.availableCommunicationDevices
                    .firstOrNull { it.type == type } ?: return false
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                audioManager.setCommunicationDevice(device)
            }

            else -> {
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                // Below 31 the speaker type turns speakerphone on and any other type turns it off,
                // leaving the earpiece in communication mode.
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                true
            }
        }
        ownsCommunicationRoute = true
        return applied
    }

    private fun restorePreviousRoute() {
        // Only undo routing that this manager applied itself.
        if (!ownsCommunicationRoute) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val previous = previousCommunicationDevice
            // The recorded device is matched by id against the current list; if it is no longer
            // present, the communication device is cleared instead.
            if (
                previous != null &&
                audioManager.availableCommunicationDevices.any { it.id == previous.id }
            ) {
                audioManager.setCommunicationDevice(previous)
                audioManager.mode = previousMode
                ownsCommunicationRoute = false
                return
            }
            audioManager.clearCommunicationDevice()
        } else {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = previousSpeakerphone
        }
        audioManager.mode = previousMode
        ownsCommunicationRoute = false
    }

    /**
     * Queried live on each call, so reconcile and snapshot see the current outputs; BLE types
     * count only on API 31+.
     */
    private fun hasExternalAudioOutput(): Boolean =
        audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { device ->
            when (device.type) {
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_USB_HEADSET -> true
                else -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    (device.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                        device.type == AudioDeviceInfo.TYPE_BLE_SPEAKER)
            }
        }

    @Suppress("DEPRECATION")
    private fun acquireProximityLock() {
        if (proximitySensor == null) return
        // Already held while near: repeated reconciles do not create a second lock.
        if (proximityWakeLock?.isHeld == true) return
        proximityWakeLock = powerManager
            .newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MSGAPP:VoiceMessagePlayback")
            .apply {
                // Not reference-counted, so the single release() in releaseProximityLock frees it.
                setReferenceCounted(false)
                acquire()
            }
    }

    private fun releaseProximityLock() {
        // Does nothing when no lock is held; the field is cleared either way so the next acquire
        // builds a fresh lock.
        proximityWakeLock?.takeIf { it.isHeld }?.release()
        proximityWakeLock = null
    }

    /**
     * Returned by start and stop; externalAudio is computed at call time, the other entries come
     * from the fields.
     */
    private fun snapshot(): Map<String, Any?> = mapOf(
        "active" to active,
        "supported" to (proximitySensor != null),
        "near" to near,
        "externalAudio" to hasExternalAudioOutput()
    )

    private companion object {
        const val TAG = "VelmoraVoiceAudio"
    }
}
