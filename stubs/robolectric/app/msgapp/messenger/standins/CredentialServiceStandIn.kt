/*
 * Stand-in for the system credential service (a sign-in service, not rebuilt): registered with
 * Robolectric's ServiceManager under Context.CREDENTIAL_SERVICE, it answers a passkey create with
 * a registration response and a get with an authentication response, each a small JSON built from
 * the request's own challenge and relying party. A request it is told to refuse gets the
 * user-cancelled error.
 */
package app.msgapp.messenger.standins

import android.content.Context
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.credentials.ICreateCredentialCallback
import android.credentials.ICredentialManager
import android.credentials.IGetCredentialCallback
import android.os.Bundle
import org.json.JSONObject
import org.robolectric.shadows.ShadowServiceManager
import java.lang.reflect.Proxy
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger

object CredentialServiceStandIn {
    private const val REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON"
    private const val PUBLIC_KEY = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL"

    /** When set, every request is refused as cancelled by the user. */
    @Volatile var refuse = false

    /** How many requests reached the service. */
    val requests = AtomicInteger()

    fun install() {
        refuse = false
        requests.set(0)
        // Unlike the system credential service, which puts the request before the user and the
        // credential providers, this proxy answers at once on the calling thread with no prompt,
        // reports the service as always enabled, and returns null for every other interface
        // method.
        val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ICredentialManager::class.java)) { _, method, args ->
            when (method.name) {
                "executeCreateCredential" -> create(args[0] as CreateCredentialRequest, args[1] as ICreateCredentialCallback)
                "executeGetCredential" -> get(args[0] as GetCredentialRequest, args[1] as IGetCredentialCallback)
                "isServiceEnabled" -> true
                "hashCode" -> System.identityHashCode(this)
                "equals" -> false
                "toString" -> "CredentialServiceStandIn"
                else -> null
            }
        } as ICredentialManager
        ShadowServiceManager.addBinderService(Context.CREDENTIAL_SERVICE, ICredentialManager::class.java, service)
    }

    private fun create(request: CreateCredentialRequest, callback: ICreateCredentialCallback): Any? {
        requests.incrementAndGet()
        if (refuse) return callback.onError(CreateCredentialException.TYPE_USER_CANCELED, "refused").let { null }
        val options = JSONObject(request.credentialData.getString(REQUEST_JSON)!!)
        val rpId = options.getJSONObject("rp").getString("id")
        val id = encode(ByteArray(16).also(SecureRandom()::nextBytes))
        val response = credentialJson(id, "webauthn.create", options.getString("challenge"), rpId)
        callback.onResponse(CreateCredentialResponse(Bundle().apply {
            putString("androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON", response.toString())
        }))
        return null
    }

    private fun get(request: GetCredentialRequest, callback: IGetCredentialCallback): Any? {
        requests.incrementAndGet()
        if (refuse) return callback.onError(GetCredentialException.TYPE_USER_CANCELED, "refused").let { null }
        val options = JSONObject(request.credentialOptions.first().credentialRetrievalData.getString(REQUEST_JSON)!!)
        val allowed = options.optJSONArray("allowCredentials")?.optJSONObject(0)?.optString("id")
        val id = allowed ?: encode(ByteArray(16).also(SecureRandom()::nextBytes))
        val response = credentialJson(id, "webauthn.get", options.getString("challenge"), options.getString("rpId"))
        callback.onResponse(GetCredentialResponse(Credential(PUBLIC_KEY, Bundle().apply {
            putString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON", response.toString())
        })))
        return null
    }

    private fun credentialJson(id: String, type: String, challenge: String, rpId: String): JSONObject {
        val clientData = JSONObject().put("type", type).put("challenge", challenge).put("origin", "https://$rpId")
        val rpIdHash = MessageDigest.getInstance("SHA-256").digest(rpId.toByteArray())
        // WebAuthn registration responses carry an attestationObject, and authentication responses
        // carry authenticatorData and a signature; this one has neither, only the encoded client
        // data and a SHA-256 hash of the relying party id.
        return JSONObject().put("type", "public-key").put("id", id).put("rawId", id).put(
            "response",
            JSONObject().put("clientDataJSON", encode(clientData.toString().toByteArray())).put("rpIdHash", encode(rpIdHash)),
        )
    }

    private fun encode(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
