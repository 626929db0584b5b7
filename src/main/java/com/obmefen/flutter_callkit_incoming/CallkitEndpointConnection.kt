/*
 * Switches call audio on API 34+ by mapping a CallAudioState route to a matching CallEndpoint and
 * asking Telecom to change to it. It falls back to the inherited route request when no such
 * endpoint is known or the change is rejected. A route requested before its endpoint appears is
 * held in pendingRoute and replayed on the next endpoint-list change.
 */
package com.obmefen.flutter_callkit_incoming

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.OutcomeReceiver
import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import android.telecom.CallEndpointException
import android.util.Log
import androidx.annotation.RequiresApi
import java.util.concurrent.Executor

/**
 * CallEndpoint and requestCallEndpointChange need API 34, so this subclass is only for those devices.
 */
@RequiresApi(34)
class CallkitEndpointConnection(callId: String, bundle: Bundle) :
    CallkitConnection(callId, bundle) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val mainExecutor = Executor { command ->
        // endpoint 변경 결과를 메인 스레드에서 전달합니다.
        mainHandler.post(command)
    }
    private var availableEndpoints: List<CallEndpoint> = emptyList()
    /**
     * Holds a route that had no matching endpoint. It is cleared when a matching endpoint is found
     * or when the route is replayed.
     */
    private var pendingRoute: Int? = null

    override fun onAvailableCallEndpointsChanged(availableEndpoints: List<CallEndpoint>) {
        super.onAvailableCallEndpointsChanged(availableEndpoints)
        this.availableEndpoints = availableEndpoints.toList()
        val route = pendingRoute
        if (route != null) {
            // Cleared before the replay, so the replay stores it again only if the endpoint is
            // still missing.
            pendingRoute = null
            requestAudioRoute(route)
        }
    }

    override fun requestAudioRoute(route: Int): Boolean {
        // Example: ROUTE_SPEAKER maps to TYPE_SPEAKER. Any other value, including combined route
        // flags, returns false and leaves pendingRoute unchanged.
        val targetType = when (route) {
            CallAudioState.ROUTE_EARPIECE -> CallEndpoint.TYPE_EARPIECE
            CallAudioState.ROUTE_SPEAKER -> CallEndpoint.TYPE_SPEAKER
            CallAudioState.ROUTE_BLUETOOTH -> CallEndpoint.TYPE_BLUETOOTH
            CallAudioState.ROUTE_WIRED_HEADSET -> CallEndpoint.TYPE_WIRED_HEADSET
            else -> return false
        }
        val endpoint = availableEndpoints.firstOrNull { it.endpointType == targetType }
        if (endpoint == null) {
            // 일치하는 endpoint가 없으면 기존 경로로 요청하고, endpoint 목록이 바뀌면 다시 적용합니다.
            pendingRoute = route
            return requestLegacyAudioRoute(route)
        }
        pendingRoute = null
        requestCallEndpointChange(endpoint, mainExecutor, object : OutcomeReceiver<Void?, CallEndpointException> {
            override fun onResult(result: Void?) {
                Log.d("CallkitConnection", "endpoint applied id=$callId type=$targetType")
            }

            override fun onError(error: CallEndpointException) {
                Log.w("CallkitConnection", "endpoint rejected id=$callId type=$targetType code=${error.code}")
                requestLegacyAudioRoute(route)
            }
        })
        // True only means the change was submitted; the result arrives later on the main thread.
        return true
    }

    private fun requestLegacyAudioRoute(route: Int): Boolean {
        // Any exception from the inherited request is logged and reported as false.
        return try {
            super.requestAudioRoute(route)
        } catch (error: Exception) {
            Log.w("CallkitConnection", "legacy route rejected id=$callId route=$route: ${error.message}")
            false
        }
    }
}
