/*
 * Robolectric tests driving two method channels of the launched app. One is the passkeys channel,
 * backed by CredentialServiceStandIn; the other is the captcha channel, which opens a dialog
 * holding a WebView. The tests use call where one direct result is enough, and invoke with a reply
 * callback where requests must overlap before the main looper is idled. The passkeys test checks
 * the relying-party and user-verification rules, one request at a time, cancel and refusal. The
 * captcha test checks the loaded widget URL, token checks, a single reply per show, the page's
 * origin, Cancel, close and timeout.
 */
package app.msgapp.messenger

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.msgapp.messenger.standins.CredentialServiceStandIn
import app.msgapp.messenger.start.call
import app.msgapp.messenger.start.launchApp
import app.msgapp.messenger.start.messenger
import io.flutter.plugin.common.BinaryMessenger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PasskeysCaptchaTest {
    /**
     * Channel names as the app registers them; each call below names one of the two.
     */
    private val passkeys = "app.msgapp.messenger/passkeys"
    private val captcha = "app.msgapp.messenger/captcha"

    /**
     * Builds creation options as a JSON string; only the relying-party id and userVerification
     * vary, and their defaults are values the bridge accepts.
     */
    private fun createOptions(rp: String = "relying-party.example", verification: String = "required") = JSONObject()
        .put("challenge", "Y2hhbGxlbmdl")
        .put("rp", JSONObject().put("id", rp).put("name", "Linmes"))
        .put("user", JSONObject().put("id", "dXNlcg").put("name", "anna"))
        .put("authenticatorSelection", JSONObject().put("userVerification", verification).put("residentKey", "required"))
        .toString()

    /**
     * Takes response.clientDataJSON from the reply JSON, decodes it as URL-safe Base64 and parses
     * the result, so type and challenge can be checked.
     */
    private fun clientData(json: Any?) = JSONObject(String(Base64.decode(
        JSONObject(json as String).getJSONObject("response").getString("clientDataJSON"), Base64.URL_SAFE,
    )))

    @Test
    fun passkeysReachTheCredentialServiceOnlyForThisRelyingParty() {
        // Its requests counter counts requests that reach the credential service.
        CredentialServiceStandIn.install()
        val messenger = launchApp().messenger
        assertEquals(true, messenger.call(passkeys, "available").value)

        val created = clientData(messenger.call(passkeys, "create", createOptions()).value)
        assertEquals("webauthn.create", created.getString("type"))
        assertEquals("Y2hhbGxlbmdl", created.getString("challenge"))
        val get = JSONObject().put("challenge", "c2lnbmlu").put("rpId", "relying-party.example").put("userVerification", "required")
        val signedIn = clientData(messenger.call(passkeys, "get", get.toString()).value)
        assertEquals("webauthn.get", signedIn.getString("type"))
        assertEquals("c2lnbmlu", signedIn.getString("challenge"))
        // One create and one get reached the service.
        assertEquals(2, CredentialServiceStandIn.requests.get())

        // A foreign relying party or a userVerification other than "required" is answered
        // "unavailable".
        assertEquals("unavailable", messenger.call(passkeys, "create", createOptions(rp = "other.example")).code)
        assertEquals("unavailable", messenger.call(passkeys, "create", createOptions(verification = "preferred")).code)
        assertEquals("unavailable", messenger.call(passkeys, "get", get.put("userVerification", "preferred").toString()).code)
        // Still 2: none of the three refusals reached the service.
        assertEquals(2, CredentialServiceStandIn.requests.get())

        // The service's answer waits on the main looper: until it runs, the first request is pending.
        val replies = mutableListOf<BinaryMessenger.Reply?>()
        // The second create arrives while the first is pending and is refused "busy". cancel then
        // ends the first with "cancelled", and its own reply carries no error code.
        messenger.invoke(passkeys, "create", createOptions()) { replies += it }
        messenger.invoke(passkeys, "create", createOptions()) { replies += it }
        messenger.invoke(passkeys, "cancel") { replies += it }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("busy", "cancelled", null), replies.map { it?.code })

        // With CredentialServiceStandIn.refuse set, a create reports "cancelled".
        CredentialServiceStandIn.refuse = true
        assertEquals("cancelled", messenger.call(passkeys, "create", createOptions()).code)
    }

    /**
     * Depth-first search of the view tree for the first WebView, or null if there is none.
     */
    private fun webView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    /**
     * The WebView in the most recently shown AlertDialog; the !! operators throw if there is no
     * dialog window or no WebView.
     */
    private fun openedPage(): WebView = webView(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)!!

    /** The page's LinmesCaptcha bridge, as its JavaScript would call it. */
    private fun bridge(web: WebView): (String) -> Unit {
        val bridge = shadowOf(web).getJavascriptInterface("LinmesCaptcha")
        // getJavascriptInterface returns a plain Object, so complete(String) is called by
        // reflection.
        return { token -> bridge.javaClass.getMethod("complete", String::class.java).invoke(bridge, token) }
    }

    @Test
    fun captchaShowsTheWidgetAndRepliesItsTokenOnce() {
        val messenger = launchApp().messenger
        // Digits, 32 a's and 64 b's joined by underscores; the short "123_abc" below is refused
        // with a valid action.
        val challenge = "0123456789_${"a".repeat(32)}_${"b".repeat(64)}"
        val bad = messenger.call(captcha, "show", mapOf("action" to "unknown", "challenge" to challenge))
        // With no languageCode the refusal message is in Russian; languageCode "en" switches it to
        // English.
        assertEquals("CAPTCHA_UNAVAILABLE" to "Проверку не удалось открыть", bad.code to bad.message)
        val english = messenger.call(captcha, "show", mapOf("action" to "phone_login", "challenge" to "123_abc", "languageCode" to "en"))
        assertEquals("CAPTCHA_UNAVAILABLE" to "Could not open the security check", english.code to english.message)

        val replies = mutableListOf<BinaryMessenger.Reply?>()
        val show = mapOf("action" to "phone_login", "challenge" to challenge)
        messenger.invoke(captcha, "show", show) { replies += it }
        val web = openedPage()
        // The widget loads from the API host with action, challenge and a light theme in the URL
        // fragment.
        assertEquals(
            "https://api.messenger.example/api/auth/captcha/widget#action=phone_login&challenge=$challenge&theme=light",
            shadowOf(web).lastLoadedUrl,
        )
        // While one captcha is open, another show is refused.
        assertEquals("CAPTCHA_UNAVAILABLE", messenger.call(captcha, "show", show).code)
        val complete = bridge(web)
        // A token containing a space is ignored and nothing is replied; the first valid token is
        // replied and later ones are dropped.
        complete("has space")
        assertTrue(replies.isEmpty())
        complete("token-123")
        complete("token-456")
        assertEquals(listOf("token-123"), replies.map { it?.value })

        // Another page loaded: its bridge call is ignored; Cancel replies null.
        messenger.invoke(captcha, "show", show) { replies += it }
        val other = openedPage()
        // Once another origin is loaded, bridge calls from that page are ignored, so the reply
        // count stays at 1.
        other.loadUrl("https://other.example/page")
        bridge(other)("token-789")
        assertEquals(1, replies.size)
        // The negative button cancels, and the looper is idled so the null reply arrives.
        ShadowAlertDialog.getLatestAlertDialog().let { (it as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("token-123", null), replies.map { it?.value })

        messenger.invoke(captcha, "show", show) { replies += it }
        // close answers without an error, and the open captcha's reply is null.
        assertNull(messenger.call(captcha, "close").code)
        messenger.invoke(captcha, "show", show) { replies += it }
        // 240 seconds of looper time is enough for the open captcha to time out with a null reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(240))
        assertEquals(listOf("token-123", null, null, null), replies.map { it?.value })
    }
}
