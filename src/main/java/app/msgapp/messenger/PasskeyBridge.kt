/*
 * Bridges Flutter method-channel calls to Android Credential Manager for passkey registration
 * ("create") and sign-in ("get"). perform checks the JSON options string. It then stores the
 * caller's Result as the single pending request, with its CancellationSignal, and starts the async
 * call. Callbacks reply through finish or fail, and these reply only if their Result is still the
 * pending one, so each Result is answered at most once. close clears the pending request, cancels
 * the signal and replies "cancelled", so a later callback for that request is dropped.
 */
package app.msgapp.messenger

import android.app.Activity
import android.os.Build
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONObject

class PasskeyBridge(private val activity: Activity) : MethodCallHandler {
    private val manager: CredentialManager by lazy { CredentialManager.create(activity) }
    /**
     * Non-null from the moment a request is started until finish, fail or close answers it; it
     * also serves as the identity check that filters out stale callbacks.
     */
    private var pending: Result? = null
    private var cancellation: CancellationSignal? = null

    override fun onMethodCall(call: MethodCall, result: Result) {
        // "available" uses the same API 28 threshold as perform; "cancel" replies success even
        // when nothing was pending.
        when (call.method) {
            "available" -> result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            "create", "get" -> perform(call, result)
            "cancel" -> { close(); result.success(null) }
            else -> result.notImplemented()
        }
    }

    private fun perform(call: MethodCall, result: Result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            result.error("unavailable", "Passkeys unavailable", null)
            return
        }
        // A second request while one is outstanding is refused rather than overwriting the stored
        // Result, which would leave the first caller without a reply.
        if (pending != null) {
            result.error("busy", "Request active", null)
            return
        }
        try {
            val options = call.arguments as? String
            // Any failed require or missing JSON key throws before pending is set, so the catch
            // replies "unavailable" directly instead of going through fail.
            require(options != null && options.length <= 32768)
            val json = JSONObject(options)
            // Registration must name the expected relying party and require both user verification
            // and a resident key; sign-in must name the same relying party and require user
            // verification; the unparsed options string is what gets passed on.
            val prepared = if (call.method == "create") {
                require(json.getJSONObject("rp").getString("id") == "relying-party.example")
                require(json.getJSONObject("authenticatorSelection").getString("userVerification") == "required")
                require(json.getJSONObject("authenticatorSelection").getString("residentKey") == "required")
                CreatePublicKeyCredentialRequest(options)
            } else {
                require(json.getString("rpId") == "relying-party.example")
                require(json.getString("userVerification") == "required")
                GetCredentialRequest(listOf(GetPublicKeyCredentialOption(options)))
            }
            // Set only after validation but before the async call, so an exception thrown by the
            // call itself is answered through fail.
            pending = result
            val cancel = CancellationSignal()
            cancellation = cancel
            val executor = ContextCompat.getMainExecutor(activity)
            if (prepared is CreatePublicKeyCredentialRequest) {
                manager.createCredentialAsync(activity, prepared, cancel, executor, object : CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> {
                    override fun onResult(response: CreateCredentialResponse) {
                        // A response of any other type counts as "unavailable".
                        if (response is CreatePublicKeyCredentialResponse) finish(result, response.registrationResponseJson) else fail(result, false)
                    }
                    // Only the cancellation exception maps to "cancelled"; every other error
                    // becomes "unavailable".
                    override fun onError(e: CreateCredentialException) = fail(result, e is CreateCredentialCancellationException)
                })
            } else {
                manager.getCredentialAsync(activity, prepared as GetCredentialRequest, cancel, executor, object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                    override fun onResult(response: GetCredentialResponse) {
                        val credential = response.credential
                        if (credential is PublicKeyCredential) finish(result, credential.authenticationResponseJson) else fail(result, false)
                    }
                    override fun onError(e: GetCredentialException) = fail(result, e is GetCredentialCancellationException)
                })
            }
        } catch (e: Exception) {
            // A request that already became pending is completed through fail()
            if (pending == result) {
                fail(result, false)
            } else {
                result.error("unavailable", "Passkey request unavailable", null)
            }
        }
    }

    private fun finish(result: Result, json: String) {
        // After close or a newer request, pending no longer matches, so a late callback returns
        // without replying.
        if (pending != result) return
        pending = null
        cancellation = null
        result.success(json)
    }

    private fun fail(result: Result, cancelled: Boolean) {
        if (pending != result) return
        pending = null
        cancellation = null
        result.error(if (cancelled) "cancelled" else "unavailable", "Passkey request not completed", null)
    }

    fun close() {
        val waiting = pending
        pending = null
        // pending is cleared before cancel(), so any callback that cancellation triggers finds no
        // match in fail and cannot reply a second time.
        cancellation?.cancel()
        cancellation = null
        waiting?.error("cancelled", "Passkey request cancelled", null)
    }
}
