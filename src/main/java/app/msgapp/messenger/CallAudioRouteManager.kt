/*
 * Manages audio output routing for a single call. start switches the system into communication
 * mode, takes transient audio focus, registers device and route listeners and picks a default
 * output; stop undoes these steps. Outputs are grouped as earpiece, speaker, wired, USB or
 * Bluetooth and identified by strings of the form kind:deviceId. A route is applied through the
 * call's CallkitConnection when one is found, otherwise through setCommunicationDevice on Android
 * S and later, or through speakerphone and Bluetooth SCO calls on older versions. Device and route
 * events schedule a debounced reconcile on the main looper, and every public operation returns a
 * map snapshot that is also pushed to the optional event listener.
 */
package app.msgapp.messenger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telecom.CallAudioState
import android.util.Log
import com.obmefen.flutter_callkit_incoming.CallkitConnection

/**
 * onRouteApplied receives each device that applyDevice reports as successfully routed, on the
 * thread that made the change.
 */
class CallAudioRouteManager(
    context: Context,
    private val onRouteApplied: (AudioDeviceInfo) -> Unit = {},
) {
    // Receivers and the communication-device listener are registered against this application
    // context, not the context passed in.
    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(AudioManager::class.java)
    // Main-looper handler used for the device callback, the focus listener and both debounced
    // runnables, so reconcile and delayed publish work runs on the main thread.
    private val mainHandler = Handler(Looper.getMainLooper())
    // Focus changes are received but ignored. The same instance is passed to the pre-O request and
    // abandon calls, which match the request by this listener.
    private val audioFocusChangeListener =
        AudioManager.OnAudioFocusChangeListener { _ ->
            // Изменения фокуса не обрабатываются
        }

    // active is true between start and stop. callbacksRegistered and ownsAudioFocus guard their
    // register and request steps, so repeated calls do nothing.
    private var active = false
    private var callbacksRegistered = false
    // The mode and speakerphone state captured by the first start, restored by stop.
    private var previousMode = AudioManager.MODE_NORMAL
    private var previousSpeakerphone = false
    private var audioFocusRequest: AudioFocusRequest? = null
    private var ownsAudioFocus = false

    // callId, callState and webRtcState appear in logs and snapshots, and callId also selects the
    // Telecom connection in applyDevice. Each keeps its default until a non-blank value arrives.
    private var callId = "unknown"
    private var callState = "IDLE"
    private var webRtcState = "NEW"
    // Records who chose requestedDeviceId: AUTO, USER or SYSTEM_FALLBACK. USER blocks automatic
    // reselection, though not hotplug switching.
    private var routeSource = SOURCE_AUTO
    // The kind:id string of the route last asked for, which can differ from the device actually in
    // use.
    private var requestedDeviceId: String? = null
    private var defaultRouteKind = KIND_EARPIECE
    // Used only before S. It holds the device the legacy path was last pointed at, and
    // selectedDevice uses it to infer the current output.
    private var legacyRequestedDeviceId: String? = null
    // True only while the last SCO broadcast reported CONNECTED.
    private var legacyScoConnected = false
    // Ids present at the last start or reconcile. A reconcile treats ids missing from this set as
    // newly plugged in.
    private var knownCommunicationDeviceIds = emptySet<String>()
    // Signature of the last logged line, used to drop consecutive identical log entries.
    private var lastLogSignature: String? = null

    private var eventListener: ((Map<String, Any?>) -> Unit)? = null
    private var communicationDeviceListener: AudioManager.OnCommunicationDeviceChangedListener? = null

    private val audioDeviceCallback =
        object : AudioDeviceCallback() {
            // Any addition schedules a reconcile, which decides whether the new device takes over.
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
                reconcileDevicesSoon("DEVICE_ADDED")
            }

            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
                // Ids are rebuilt with id(), so a removed device matches the stored request
                // string; for example, a removed wired headset with device id 9 yields "wired:9".
                val removedIds = removedDevices.map { id(it) }.toSet()
                if (removedIds.contains(legacyRequestedDeviceId)) legacyRequestedDeviceId = null
                // Losing the requested device drops the request and sets the source to
                // SYSTEM_FALLBACK. This also lifts a manual choice, so the reconcile may pick an
                // automatic route.
                if (removedIds.contains(requestedDeviceId)) {
                    requestedDeviceId = null
                    routeSource = SOURCE_SYSTEM_FALLBACK
                }
                reconcileDevicesSoon("DEVICE_REMOVED")
            }
        }

    private val scoStateReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action != AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED) return
                // A missing extra yields -1, which is handled like a disconnect.
                val state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)
                legacyScoConnected = state == AudioManager.SCO_AUDIO_STATE_CONNECTED
                if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED || state == -1) {
                    legacyRequestedDeviceId = null
                    // A Bluetooth request that loses SCO is dropped, so the reconcile can fall
                    // back to an automatic route.
                    if (requestedDeviceId?.startsWith("$KIND_BLUETOOTH:") == true) {
                        requestedDeviceId = null
                        routeSource = SOURCE_SYSTEM_FALLBACK
                    }
                    reconcileDevicesSoon("BLUETOOTH_DISCONNECTED")
                } else {
                    // Other states only change what the snapshot reports, so a delayed publish is
                    // enough.
                    publishSoon()
                }
            }
        }

    val isActive: Boolean get() = active

    // A non-null listener is immediately sent the current snapshot.
    fun setEventListener(listener: ((Map<String, Any?>) -> Unit)?) {
        eventListener = listener
        if (listener != null) publish()
    }

    fun start(
        rawCallId: String?,
        rawCallState: String?,
        rawDefaultRoute: String?,
        rawWebRtcState: String?,
    ): Map<String, Any?> {
        updateContextFields(rawCallId, rawCallState, rawWebRtcState)
        // Any value other than the speaker kind, including null, makes the earpiece the default.
        this.defaultRouteKind = if (rawDefaultRoute == KIND_SPEAKER) KIND_SPEAKER else KIND_EARPIECE
        // A repeated start while active only refreshes context and the default kind; it does not
        // reapply the route.
        if (!active) {
            // Ringtone mode is not kept as the mode to restore, so in that case stop returns to
            // MODE_NORMAL.
            previousMode = audioManager.mode.takeIf { it != AudioManager.MODE_RINGTONE }
                ?: AudioManager.MODE_NORMAL
            @Suppress("DEPRECATION")
            previousSpeakerphone = audioManager.isSpeakerphoneOn
            active = true
            requestedDeviceId = null
            routeSource = SOURCE_AUTO
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            requestAudioFocus()
            registerCallbacks()
            // The baseline is taken before the first reconcile, so devices already connected at
            // start are not treated as hotplugged.
            knownCommunicationDeviceIds = communicationDevices().map { id(it) }.toSet()
            // The default route is applied at once, and the reconcile queued next rechecks it
            // after a 180 ms delay.
            selectDefaultRoute(source = SOURCE_AUTO, reason = "CALL_START")
            reconcileDevicesSoon("MODE_SETTLED")
        }
        return snapshot().also { logSnapshot("START") }
    }

    fun updateContext(
        rawCallId: String?,
        rawCallState: String?,
        rawWebRtcState: String?,
        rawVideoCall: Boolean?,
    ): Map<String, Any?> {
        updateContextFields(rawCallId, rawCallState, rawWebRtcState)
        // true makes the speaker the default and false the earpiece; null leaves the default
        // unchanged.
        rawVideoCall?.let {
            val nextRoute = if (it) KIND_SPEAKER else KIND_EARPIECE
            if (defaultRouteKind != nextRoute) {
                defaultRouteKind = nextRoute
                // A route the user chose is kept. Otherwise the new default applies at once; for
                // example, switching to video with only earpiece and speaker present moves audio
                // to the speaker.
                if (active && routeSource != SOURCE_USER) {
                    selectDefaultRoute(source = SOURCE_AUTO, reason = "VIDEO_CONTEXT")
                }
            }
        }
        return snapshot().also { logSnapshot("CONTEXT") }
    }

    // Tears down in reverse of start: listeners first, then route, focus and mode. When inactive
    // it only returns and sends the snapshot.
    fun stop(): Map<String, Any?> {
        if (active) {
            active = false
            unregisterCallbacks()
            // S and later release the communication device; older versions stop SCO and restore
            // the saved speakerphone state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice()
            } else {
                stopLegacyBluetooth()
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = previousSpeakerphone
            }
            abandonAudioFocus()
            audioManager.mode = previousMode
            requestedDeviceId = null
            routeSource = SOURCE_AUTO
            legacyRequestedDeviceId = null
            knownCommunicationDeviceIds = emptySet()
        }
        return snapshot().also {
            logSnapshot("STOP")
            // The listener is called directly on the caller's thread, unlike publish, which moves
            // the call to the main thread.
            eventListener?.invoke(it)
        }
    }

    fun refresh(): Map<String, Any?> = snapshot().also {
        logSnapshot("REFRESH")
        eventListener?.invoke(it)
    }

    // The device currently believed to be outputting, as inferred by selectedDevice, or null.
    fun currentOutputDevice(): AudioDeviceInfo? = selectedDevice(communicationDevices())

    // Returns a snapshot with applied=false when inactive, when the id is blank or not among
    // current devices, or when an automatic request would override a user choice.
    fun select(rawDeviceId: String?, userInitiated: Boolean): Map<String, Any?> {
        if (!active || rawDeviceId.isNullOrBlank()) return resultSnapshot(false)
        val device = communicationDevices().firstOrNull { id(it) == rawDeviceId }
            ?: return resultSnapshot(false)
        if (!userInitiated && routeSource == SOURCE_USER && requestedDeviceId != null) {
            logSnapshot("AUTO_IGNORED_AFTER_USER")
            return resultSnapshot(false)
        }
        val previousRequested = requestedDeviceId
        val previousSource = routeSource
        requestedDeviceId = rawDeviceId
        routeSource = if (userInitiated) SOURCE_USER else SOURCE_AUTO
        val applied = applyDevice(device)
        // Для устаревшего Bluetooth SCO stateful-подтверждение приходит позже.
        val acceptedLegacyBluetoothRequest =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S && routeKind(device) == KIND_BLUETOOTH
        // On failure the previous request and source are restored, so a rejected choice leaves
        // routing state as it was. A pre-S Bluetooth request is kept and reported as applied while
        // SCO connects.
        if (!applied && !acceptedLegacyBluetoothRequest) {
            requestedDeviceId = previousRequested
            routeSource = previousSource
        }
        logSnapshot(if (userInitiated) "USER_SELECT" else "AUTO_SELECT")
        publishSoon()
        return resultSnapshot(applied || acceptedLegacyBluetoothRequest)
    }

    fun shutdown() {
        stop()
        eventListener = null
    }

    private fun updateContextFields(
        callId: String?,
        callState: String?,
        webRtcState: String?,
    ) {
        // Trimmed non-empty values replace the stored ones; null or whitespace such as "  " keeps
        // the old value.
        callId?.trim()?.takeIf { it.isNotEmpty() }?.let { this.callId = it }
        callState?.trim()?.takeIf { it.isNotEmpty() }?.let { this.callState = it }
        webRtcState?.trim()?.takeIf { it.isNotEmpty() }?.let { this.webRtcState = it }
    }

    // Registers the device callback. On S and later it also adds a communication-device listener;
    // before S it registers the SCO receiver instead. Each of these only schedules a reconcile or
    // a publish.
    private fun registerCallbacks() {
        if (callbacksRegistered) return
        callbacksRegistered = true
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, mainHandler)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val listener =
                AudioManager.OnCommunicationDeviceChangedListener {
                    reconcileDevicesSoon("SYSTEM_ROUTE_CHANGED")
                }
            communicationDeviceListener = listener
            audioManager.addOnCommunicationDeviceChangedListener(appContext.mainExecutor, listener)
        } else {
            val filter = IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(
                    scoStateReceiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED,
                )
            } else {
                @Suppress("DEPRECATION")
                appContext.registerReceiver(scoStateReceiver, filter)
            }
        }
    }

    // Removes the same listeners as registerCallbacks, chosen by the same version check.
    private fun unregisterCallbacks() {
        if (!callbacksRegistered) return
        callbacksRegistered = false
        audioManager.unregisterAudioDeviceCallback(audioDeviceCallback)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            communicationDeviceListener?.let {
                audioManager.removeOnCommunicationDeviceChangedListener(it)
            }
            communicationDeviceListener = null
        } else {
            // Any exception thrown while unregistering the receiver is ignored.
            runCatching { appContext.unregisterReceiver(scoStateReceiver) }
        }
    }

    // Requests GAIN_TRANSIENT focus for voice communication. ownsAudioFocus becomes true only when
    // the request is granted, so a denied request is never abandoned.
    private fun requestAudioFocus() {
        if (ownsAudioFocus) return
        ownsAudioFocus =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val attributes =
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                val request =
                    AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(attributes)
                        .setOnAudioFocusChangeListener(audioFocusChangeListener, mainHandler)
                        .build()
                audioFocusRequest = request
                audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            } else {
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(
                    audioFocusChangeListener,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            }
    }

    // Releases focus only if it was granted, using the same request object or listener, then
    // clears both markers.
    private fun abandonAudioFocus() {
        if (!ownsAudioFocus) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(audioFocusChangeListener)
        }
        audioFocusRequest = null
        ownsAudioFocus = false
    }

    // Lists routable outputs: the system's communication devices on S and later, all outputs
    // before S. Devices without a kind are dropped, and the rest are sorted earpiece, speaker,
    // Bluetooth, wired, USB.
    private fun communicationDevices(): List<AudioDeviceInfo> {
        val devices =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.availableCommunicationDevices
            } else {
                @Suppress("DEPRECATION")
                audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
            }
        var filtered = devices.filter { routeKind(it) != null }
        // На старых Android при подключённой проводной или USB-гарнитуре ушной
        // динамик не показываем; встроенный громкий динамик остаётся доступным.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            val hasWiredOrUsb =
                filtered.any { routeKind(it) == KIND_WIRED || routeKind(it) == KIND_USB }
            if (hasWiredOrUsb) {
                filtered = filtered.filterNot { routeKind(it) == KIND_EARPIECE }
            }
        }
        return filtered.sortedBy { sortOrder(it) }
    }

    // Picks the preferred device, records it as requested with the given source and applies it.
    // Returns false, changing nothing, when no device qualifies.
    private fun selectDefaultRoute(source: String, reason: String): Boolean {
        val device = automaticPreferredDevice(communicationDevices()) ?: return false
        requestedDeviceId = id(device)
        routeSource = source
        val applied = applyDevice(device)
        logSnapshot("${reason}_${if (applied) "APPLIED" else "REJECTED"}")
        return applied
    }

    // External devices always win, in the order wired, USB, Bluetooth; only the last two places
    // depend on the default kind. For example, with earpiece, speaker and Bluetooth present,
    // Bluetooth is chosen even when speaker is the default.
    private fun automaticPreferredDevice(devices: List<AudioDeviceInfo>): AudioDeviceInfo? {
        val preference =
            if (defaultRouteKind == KIND_SPEAKER) {
                listOf(KIND_WIRED, KIND_USB, KIND_BLUETOOTH, KIND_SPEAKER, KIND_EARPIECE)
            } else {
                listOf(KIND_WIRED, KIND_USB, KIND_BLUETOOTH, KIND_EARPIECE, KIND_SPEAKER)
            }
        return preference.firstNotNullOfOrNull { kind ->
            devices.firstOrNull { routeKind(it) == kind }
        }
    }

    // Re-sets communication mode before each route change. It uses the call's CallkitConnection
    // when one exists for callId and the device maps to a Telecom route, then
    // setCommunicationDevice on S and later, then the legacy path. onRouteApplied fires only when
    // the chosen call returns true.
    private fun applyDevice(device: AudioDeviceInfo): Boolean {
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        val telecomConnection = CallkitConnection.find(callId)
        val telecomRoute = telecomRoute(device)
        val applied =
            if (telecomConnection != null && telecomRoute != null) {
                telecomConnection.requestAudioRoute(telecomRoute)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.setCommunicationDevice(device)
            } else {
                selectLegacy(device)
            }
        if (applied) onRouteApplied(device)
        return applied
    }

    // Each branch returns whether the route is believed active. Speaker reads back the
    // speakerphone flag; earpiece succeeds only when no wired or USB device is listed; wired and
    // USB succeed while the device is still listed. Bluetooth returns the SCO state as it stands,
    // which the SCO receiver updates later.
    @Suppress("DEPRECATION")
    private fun selectLegacy(device: AudioDeviceInfo): Boolean =
        when (routeKind(device)) {
            KIND_SPEAKER -> {
                stopLegacyBluetooth()
                audioManager.isSpeakerphoneOn = true
                legacyRequestedDeviceId = id(device)
                audioManager.isSpeakerphoneOn
            }
            KIND_EARPIECE -> {
                stopLegacyBluetooth()
                audioManager.isSpeakerphoneOn = false
                legacyRequestedDeviceId = id(device)
                communicationDevices().none {
                    routeKind(it) == KIND_WIRED || routeKind(it) == KIND_USB
                }
            }
            KIND_WIRED, KIND_USB -> {
                stopLegacyBluetooth()
                audioManager.isSpeakerphoneOn = false
                legacyRequestedDeviceId = id(device)
                communicationDevices().any { id(it) == id(device) }
            }
            KIND_BLUETOOTH -> {
                audioManager.isSpeakerphoneOn = false
                legacyRequestedDeviceId = id(device)
                audioManager.startBluetoothSco()
                audioManager.isBluetoothScoOn = true
                legacyScoConnected
            }
            else -> false
        }

    @Suppress("DEPRECATION")
    private fun stopLegacyBluetooth() {
        audioManager.stopBluetoothSco()
        audioManager.isBluetoothScoOn = false
        legacyScoConnected = false
        if (legacyRequestedDeviceId?.startsWith("$KIND_BLUETOOTH:") == true) {
            legacyRequestedDeviceId = null
        }
    }

    // On S and later, matches the system communication device by its numeric id. Before S the
    // output is inferred in priority order: connected SCO, speakerphone, a non-Bluetooth legacy
    // request, any wired or USB device, then the earpiece.
    private fun selectedDevice(devices: List<AudioDeviceInfo>): AudioDeviceInfo? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val current = audioManager.communicationDevice
            return devices.firstOrNull { it.id == current?.id }
        }
        if (legacyScoConnected) {
            return devices.firstOrNull { routeKind(it) == KIND_BLUETOOTH }
        }
        @Suppress("DEPRECATION")
        if (audioManager.isSpeakerphoneOn) {
            return devices.firstOrNull { routeKind(it) == KIND_SPEAKER }
        }
        legacyRequestedDeviceId?.let { requested ->
            val device = devices.firstOrNull { id(it) == requested }
            // Bluetooth считается активным только по состоянию SCO.
            if (device != null && routeKind(device) != KIND_BLUETOOTH) return device
        }
        return devices.firstOrNull { routeKind(it) == KIND_WIRED || routeKind(it) == KIND_USB }
            ?: devices.firstOrNull { routeKind(it) == KIND_EARPIECE }
    }

    // Builds the map returned by the public methods and sent to the listener. The local active
    // shadows the field, so "active" reports the manager flag, while selectedId and actualRoute
    // describe the device in use. requestedRoute is null when the requested id is no longer
    // listed.
    private fun snapshot(): Map<String, Any?> {
        val devices = communicationDevices()
        val active = selectedDevice(devices)
        val requested = requestedDeviceId?.let { requestedId -> devices.firstOrNull { id(it) == requestedId } }
        return mapOf(
            "active" to this.active,
            "selectedId" to active?.let { id(it) },
            "requestedId" to requestedDeviceId,
            "requestedRoute" to requested?.let { routeKind(it) },
            "actualRoute" to active?.let { routeKind(it) },
            "routeSource" to routeSource,
            "audioMode" to audioManager.mode,
            "callState" to callState,
            "webRtcState" to webRtcState,
            "devices" to
                devices.map { device ->
                    mapOf(
                        "id" to id(device),
                        "kind" to routeKind(device),
                        "label" to label(device),
                        "selected" to (active?.id == device.id),
                    )
                },
        )
    }

    // The same snapshot with an applied flag, used only by select.
    private fun resultSnapshot(applied: Boolean): Map<String, Any?> =
        snapshot() + ("applied" to applied)

    // Calls the listener synchronously when already on the main thread, otherwise posts the call
    // there.
    private fun publish() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            eventListener?.invoke(snapshot())
        } else {
            mainHandler.post { eventListener?.invoke(snapshot()) }
        }
    }

    private val publishRunnable = Runnable {
        logSnapshot("PUBLISH")
        eventListener?.invoke(snapshot())
    }

    private fun publishSoon() {
        // Removing before posting means a burst of calls within 120 ms produces one publish, sent
        // 120 ms after the last call.
        mainHandler.removeCallbacks(publishRunnable)
        // Частые изменения объединяются в одну отложенную публикацию.
        mainHandler.postDelayed(publishRunnable, 120)
    }

    // Reason tag for the next reconcile. The last caller before it runs wins, and the tag resets
    // to SYSTEM_EVENT after use.
    private var pendingReconcileReason = "SYSTEM_EVENT"

    // While active, it refreshes the known-id baseline and takes the first matching action: route
    // to a newly added wired, USB or Bluetooth device; switch to the automatic choice when it
    // differs from the request; apply the default when nothing requested is listed; or reapply the
    // request when the actual output differs. The listener is notified even when inactive.
    private val reconcileDevicesRunnable = Runnable {
        val reason = pendingReconcileReason
        pendingReconcileReason = "SYSTEM_EVENT"
        if (active) {
            val devices = communicationDevices()
            val currentIds = devices.map { id(it) }.toSet()
            // Example: known {earpiece:1, speaker:2} with bluetooth:7 now present gives addedIds
            // {bluetooth:7}, so the hotplug branch routes to it.
            val addedIds = currentIds - knownCommunicationDeviceIds
            knownCommunicationDeviceIds = currentIds
            val requested = requestedDeviceId?.let { requestedId -> devices.firstOrNull { id(it) == requestedId } }
            // Новое проводное, USB- или Bluetooth-устройство включается
            // автоматически даже после ручного выбора.
            val hotplugDevice =
                listOf(KIND_WIRED, KIND_USB, KIND_BLUETOOTH)
                    .firstNotNullOfOrNull { kind ->
                        devices.firstOrNull { routeKind(it) == kind && id(it) in addedIds }
                    }
            // autoDevice is null under a user choice, so a manual route changes only on hotplug or
            // when it is reapplied after drifting.
            val autoDevice = if (routeSource != SOURCE_USER) automaticPreferredDevice(devices) else null

            when {
                hotplugDevice != null -> {
                    requestedDeviceId = id(hotplugDevice)
                    routeSource = SOURCE_AUTO
                    val applied = applyDevice(hotplugDevice)
                    logSnapshot("${reason}_HOTPLUG_${if (applied) "APPLIED" else "REJECTED"}")
                }
                autoDevice != null && (requested == null || autoDevice.id != requested.id) -> {
                    requestedDeviceId = id(autoDevice)
                    routeSource = SOURCE_AUTO
                    val applied = applyDevice(autoDevice)
                    logSnapshot("${reason}_AUTO_${if (applied) "APPLIED" else "REJECTED"}")
                }
                // Nothing requested is listed and no automatic switch happened, so the default is
                // applied with source SYSTEM_FALLBACK; it returns false if no eligible device
                // exists.
                requested == null ->
                    selectDefaultRoute(source = SOURCE_SYSTEM_FALLBACK, reason = reason)
                else -> {
                    val actual = selectedDevice(devices)
                    if (actual?.id != requested.id) {
                        // Фактический вывод расходится с запрошенным — применяем
                        // запрошенный маршрут повторно.
                        val applied = applyDevice(requested)
                        logSnapshot("${reason}_REASSERT_${if (applied) "APPLIED" else "REJECTED"}")
                    } else {
                        logSnapshot("${reason}_UNCHANGED")
                    }
                }
            }
        }
        eventListener?.invoke(snapshot())
    }

    private fun reconcileDevicesSoon(reason: String) {
        // Несколько системных событий подряд объединяются в одно отложенное согласование.
        mainHandler.removeCallbacks(reconcileDevicesRunnable)
        // Each call cancels the pending run and restarts the 180 ms timer, so a burst of events
        // yields one reconcile.
        pendingReconcileReason = reason
        mainHandler.postDelayed(reconcileDevicesRunnable, 180)
    }

    // Logs at info level only when the signature differs from the last one, so repeats with
    // unchanged state and reason log once. The requested route falls back to the raw id when that
    // device is not listed, and then to "none".
    private fun logSnapshot(reason: String) {
        val devices = communicationDevices()
        val actual = selectedDevice(devices)
        val requested = requestedDeviceId?.let { requestedId -> devices.firstOrNull { id(it) == requestedId } }
        val signature =
            listOf(
                callId,
                callState,
                webRtcState,
                requestedDeviceId,
                actual?.let { id(it) },
                routeSource,
                audioManager.mode,
                devices.map { id(it) },
                reason,
            ).joinToString("|")
        if (signature == lastLogSignature) return
        lastLogSignature = signature
        val available = devices.mapNotNull { routeKind(it) }
        val requestedRoute = requested?.let(::routeKind) ?: requestedDeviceId ?: "none"
        val actualRoute = actual?.let(::routeKind) ?: "none"
        val mode = audioManager.mode
        Log.i(
            TAG,
            "callId=$callId state=$callState webRtc=$webRtcState available=$available " +
                "requested=$requestedRoute actual=$actualRoute source=$routeSource mode=$mode " +
                "reason=$reason",
        )
    }

    // BLE headset and speaker types count as Bluetooth only on S and later. Any unmapped type
    // returns null, which keeps it out of communicationDevices.
    private fun routeKind(device: AudioDeviceInfo): String? =
        when (device.type) {
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> KIND_EARPIECE
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> KIND_SPEAKER
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            -> KIND_WIRED
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_ACCESSORY,
            -> KIND_USB
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_HEARING_AID,
            -> KIND_BLUETOOTH
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLE_SPEAKER,
            ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    KIND_BLUETOOTH
                } else {
                    null
                }
            else -> null
        }

    // Produces ids such as "speaker:2", where the number is AudioDeviceInfo.id. The kind prefix is
    // what the startsWith checks on "bluetooth:" rely on.
    private fun id(device: AudioDeviceInfo): String = "${routeKind(device)}:${device.id}"

    // Wired and USB share the wired-headset route here, so the Telecom path treats both the same
    // way.
    private fun telecomRoute(device: AudioDeviceInfo): Int? =
        when (routeKind(device)) {
            KIND_EARPIECE -> CallAudioState.ROUTE_EARPIECE
            KIND_SPEAKER -> CallAudioState.ROUTE_SPEAKER
            KIND_WIRED, KIND_USB -> CallAudioState.ROUTE_WIRED_HEADSET
            KIND_BLUETOOTH -> CallAudioState.ROUTE_BLUETOOTH
            else -> null
        }

    // Speaker and earpiece get fixed labels. Other kinds use the trimmed product name, with USB
    // and Bluetooth names prefixed; for example, a USB device named "Dock" becomes "USB: Dock". A
    // Bluetooth name equal to "Bluetooth" falls back to the generic label.
    private fun label(device: AudioDeviceInfo): String {
        val product = device.productName?.toString()?.trim().orEmpty()
        return when (routeKind(device)) {
            KIND_SPEAKER -> "Громкий динамик"
            KIND_EARPIECE -> "Ушной динамик"
            KIND_WIRED -> product.ifBlank { "Проводные наушники" }
            KIND_USB -> product.takeIf { it.isNotBlank() }?.let { "USB: $it" } ?: "USB-гарнитура"
            KIND_BLUETOOTH ->
                product.takeIf { it.isNotBlank() && !it.equals("Bluetooth", ignoreCase = true) }?.let {
                    "Bluetooth: $it"
                } ?: "Bluetooth-гарнитура"
            else -> product.ifBlank { "Аудиоустройство" }
        }
    }

    // Display order for the device list; 99 applies only to kinds already filtered out.
    private fun sortOrder(device: AudioDeviceInfo): Int =
        when (routeKind(device)) {
            KIND_EARPIECE -> 0
            KIND_SPEAKER -> 1
            KIND_BLUETOOTH -> 2
            KIND_WIRED -> 3
            KIND_USB -> 4
            else -> 99
        }

    // Kind strings form the prefix of every device id and appear in snapshots; source strings are
    // what routeSource stores.
    private companion object {
        const val TAG = "MessengerCallAudio"

        const val KIND_EARPIECE = "earpiece"
        const val KIND_SPEAKER = "speaker"
        const val KIND_WIRED = "wired"
        const val KIND_BLUETOOTH = "bluetooth"
        const val KIND_USB = "usb"

        const val SOURCE_AUTO = "AUTO"
        const val SOURCE_USER = "USER"
        const val SOURCE_SYSTEM_FALLBACK = "SYSTEM_FALLBACK"
    }
}
