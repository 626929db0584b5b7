package app.msgapp.messenger

import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Bundle
import android.os.Looper
import android.os.ParcelUuid
import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import android.telecom.TelecomRecorder
import app.msgapp.messenger.backup.CloudBackupSchedule
import app.msgapp.messenger.start.call
import app.msgapp.messenger.start.idleUntil
import app.msgapp.messenger.start.launchApp
import app.msgapp.messenger.start.messenger
import com.obmefen.flutter_callkit_incoming.CallkitConnection
import com.obmefen.flutter_callkit_incoming.CallkitEndpointConnection
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audio = app.getSystemService(AudioManager::class.java)
    private val routes = "app.msgapp.messenger/call_audio"

    /** A device with its own id (Robolectric gives every built device id 0). */
    private fun device(type: Int, id: Int): AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(ReflectionHelpers.getField<Any>(it, "mPort"), "mHandle"), "mId", id)
    }

    private val earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 1)
    private val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2)
    private val wired = device(AudioDeviceInfo.TYPE_WIRED_HEADSET, 3)
    private val bluetooth = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 4)

    private fun BinaryMessenger.route(method: String, arguments: Map<String, Any?>? = null) = call(routes, method, arguments).value as Map<*, *>

    @Test
    fun callAudioPicksExternalRoutesFollowsTheUserAndRestoresOnStop() {
        shadowOf(audio).setAvailableCommunicationDevices(listOf(earpiece, speaker, wired))
        val messenger = launchApp().messenger
        assertEquals(false, messenger.route("select", mapOf("rawDeviceId" to "speaker:2", "userInitiated" to true))["applied"])

        val started = messenger.route("start", mapOf("rawCallId" to "c1", "rawCallState" to "ACTIVE", "rawDefaultRoute" to "earpiece"))
        assertEquals("wired:3", started["selectedId"])
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertTrue(CloudBackupSchedule.callActive)

        val chosen = messenger.route("select", mapOf("rawDeviceId" to "speaker:2", "userInitiated" to true))
        assertEquals(listOf(true, "USER", "speaker:2"), listOf(chosen["applied"], chosen["routeSource"], chosen["selectedId"]))
        assertEquals(false, messenger.route("select", mapOf("rawDeviceId" to "earpiece:1", "userInitiated" to false))["applied"])
        assertEquals(speaker.id, audio.communicationDevice?.id)

        // A device that appears is taken once the 180 ms settle has passed.
        shadowOf(audio).addAvailableCommunicationDevice(bluetooth, true)
        idleUntil(2_000) { audio.communicationDevice?.id == bluetooth.id }
        assertEquals("bluetooth:4", messenger.route("refresh")["selectedId"])

        // The user's device goes away: the route falls back to the automatic choice.
        messenger.route("select", mapOf("rawDeviceId" to "wired:3", "userInitiated" to true))
        shadowOf(audio).removeAvailableCommunicationDevice(wired, true)
        idleUntil(2_000) { audio.communicationDevice?.id == bluetooth.id }
        assertEquals("AUTO", messenger.route("refresh")["routeSource"])

        val events = messenger.listen("$routes/events")
        val stopped = messenger.route("stop")
        assertEquals(false, stopped["active"])
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertFalse(CloudBackupSchedule.callActive)
        assertEquals(false, (events.last() as Map<*, *>)["active"])
    }

    @Test
    fun telecomConnectionTakesTheRouteAndEndpointsFollowTheirType() {
        shadowOf(audio).setAvailableCommunicationDevices(listOf(earpiece, speaker))
        val connection = CallkitConnection("tel-1", Bundle())
        val recorded = TelecomRecorder(connection)
        launchApp().messenger.route("start", mapOf("rawCallId" to "tel-1", "rawDefaultRoute" to "speaker"))
        assertEquals(listOf(CallAudioState.ROUTE_SPEAKER), recorded.routes)
        assertNull(audio.communicationDevice)
        connection.destroy()
        assertNull(CallkitConnection.find("tel-1"))

        val endpoints = CallkitEndpointConnection("tel-2", Bundle())
        val asked = TelecomRecorder(endpoints)
        assertTrue(endpoints.requestAudioRoute(CallAudioState.ROUTE_BLUETOOTH))
        assertEquals(listOf(CallAudioState.ROUTE_BLUETOOTH), asked.routes)
        assertTrue(asked.endpoints.isEmpty())
        endpoints.onAvailableCallEndpointsChanged(listOf(
            CallEndpoint("Speaker", CallEndpoint.TYPE_SPEAKER, ParcelUuid(UUID.randomUUID())),
            CallEndpoint("Headset", CallEndpoint.TYPE_BLUETOOTH, ParcelUuid(UUID.randomUUID())),
        ))
        assertEquals(listOf(CallEndpoint.TYPE_BLUETOOTH), asked.endpoints)
        assertTrue(endpoints.requestAudioRoute(CallAudioState.ROUTE_SPEAKER))
        assertEquals(listOf(CallEndpoint.TYPE_BLUETOOTH, CallEndpoint.TYPE_SPEAKER), asked.endpoints)
        assertFalse(endpoints.requestAudioRoute(CallAudioState.ROUTE_STREAMING))
    }

    private fun pcm(resource: Int) = app.resources.openRawResource(resource).use { it.readBytes() }.copyOfRange(44, 44 + 4_000)

    @Test
    fun callSoundsPlayTheCuesInOrder() {
        val written = mutableListOf<Pair<AudioTrack, ByteArray>>()
        ShadowAudioTrack.addAudioDataListener { track, data, _ -> written += track to data }
        val messenger = launchApp().messenger
        val sounds = "app.msgapp.messenger/call_sounds"
        fun cue(next: String) = messenger.call(sounds, "update", mapOf("id" to "c1", "next" to next))
        fun played(resource: Int) = written.last().second.copyOf(4_000).contentEquals(pcm(resource)) &&
            written.last().first.playState == AudioTrack.PLAYSTATE_PLAYING

        messenger.call(sounds, "begin", mapOf("id" to "c1"))
        cue("sending")
        assertTrue(played(R.raw.linmes_call_sending))
        cue("waiting")
        assertEquals(2, written.size)
        cue("sending")
        assertEquals(2, written.size)
        cue("connecting")
        assertTrue(played(R.raw.linmes_call_connecting))
        cue("answer")
        assertTrue(played(R.raw.linmes_call_answer))
        // A second answer silences: the pending recovery cue never plays.
        cue("recovery")
        cue("answer")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(4, written.size)

        messenger.call(sounds, "stop", mapOf("id" to "another"))
        assertNull(messenger.call(sounds, "finish", mapOf("id" to "c1")).code)
        assertTrue(written.last().second.copyOf(4_000).contentEquals(pcm(R.raw.linmes_call_end)))
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, written.last().first.playState)
    }

    @Test
    fun voiceMessageFollowsProximityAndHandsBackToExternalOutput() {
        val sensors = app.getSystemService(SensorManager::class.java)
        val proximity = SensorBuilder.newBuilder().setType(Sensor.TYPE_PROXIMITY).setMaximumRange(5f).build()
        shadowOf(sensors).addSensor(proximity)
        shadowOf(audio).setAvailableCommunicationDevices(listOf(earpiece, speaker))
        val messenger = launchApp().messenger
        val channel = "app.msgapp.messenger/voice_message_audio"
        fun reading(value: Float) = shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, floatArrayOf(value)).build())

        assertEquals(true, (messenger.call(channel, "start").value as Map<*, *>)["supported"])
        assertEquals(speaker.id, audio.communicationDevice?.id)
        reading(0f)
        assertEquals(earpiece.id, audio.communicationDevice?.id)
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        assertEquals("MSGAPP:VoiceMessagePlayback", shadowOf(lock).tag)
        reading(5f)
        assertEquals(speaker.id, audio.communicationDevice?.id)
        assertFalse(lock.isHeld)

        shadowOf(audio).addOutputDevice(wired, true)
        assertNull(audio.communicationDevice)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        shadowOf(audio).removeOutputDevice(wired, true)
        reading(0f)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        messenger.call(channel, "stop")
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }
}
