/*
 * Shows a security-check web page inside a dialog and sends its result back over a Flutter method
 * channel. show checks the request and stores the pending result. It then builds a WebView inside
 * an AlertDialog, loads the widget page with the action and challenge in the URL fragment, and
 * starts a timeout. The page's script passes a token through the injected bridge. Every exit path
 * (token, cancel, dismiss, timeout, setup error, close) goes through the private complete, which
 * answers the stored result once and tears down the dialog and WebView.
 */
package app.msgapp.messenger

import android.app.Activity
import android.app.AlertDialog
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import io.flutter.plugin.common.MethodChannel

class TurnstileDialog(private val activity: Activity) {
  /**
   * This handler is bound to the main looper, so the timeout runnable runs on the UI thread, where
   * the dialog and WebView are touched.
   */
  private val handler = Handler(Looper.getMainLooper())
  private var dialog: AlertDialog? = null
  private var web: WebView? = null
  /**
   * Holds the pending Flutter result, and non-null means a check is open. complete clears it
   * before replying, so each result is answered at most once.
   */
  private var callback: MethodChannel.Result? = null
  /**
   * One Runnable instance is kept so that complete can cancel exactly this posted timeout through
   * removeCallbacks.
   */
  private val timeout = Runnable { complete(null) }
  /**
   * Any other action, including null, is rejected before anything is shown.
   */
  private val actions = setOf("phone_register", "phone_login", "password_reset", "password_login", "linmes_test")

  /**
   * Creates views, so it runs on the UI thread. It answers CAPTCHA_UNAVAILABLE at once if a check
   * is already pending, the activity is finishing, or the input is invalid. Otherwise it answers
   * later with a token or null.
   */
  fun show(action: String?, challenge: String?, languageCode: String?, result: MethodChannel.Result) {
    val english = languageCode == "en"
    // The challenge must be 10 digits, an underscore, 32 lowercase hex digits, an underscore, then
    // 64 lowercase hex digits, and matches requires the whole string to fit.
    if (callback != null || activity.isFinishing || action !in actions || challenge == null || !Regex("[0-9]{10}_[a-f0-9]{32}_[a-f0-9]{64}").matches(challenge)) {
      result.error("CAPTCHA_UNAVAILABLE", localized(english, languageCode, "Проверку не удалось открыть", "Could not open the security check"), null)
      return
    }
    // The result is stored before any views are built, so the catch block's complete(null) can
    // still answer the caller if construction throws.
    callback = result
    try {
      val dark = (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
      val theme = if (dark) android.R.style.Theme_Material_Dialog_Alert else android.R.style.Theme_Material_Light_Dialog_Alert
      // The WebView height is 48% of the screen height, so a 2000 px screen gives 960 px.
      val height = (activity.resources.displayMetrics.heightPixels * 0.48).toInt()
      val container = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
      val status = TextView(activity).apply {
        text = localized(english, languageCode, "Подключение к сервису проверки…", "Connecting to the verification service…")
        setTextColor(if (dark) Color.WHITE else Color.DKGRAY)
        setPadding(24, 12, 24, 12)
      }
      val webView = WebView(activity).apply {
        // Assigned at once so that complete can destroy the WebView even if a later setup step
        // throws.
        web = this
        setBackgroundColor(if (dark) Color.rgb(25, 29, 36) else Color.WHITE)
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.javaScriptCanOpenWindowsAutomatically = false
        settings.setSupportMultipleWindows(false)
        settings.builtInZoomControls = false
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        // Exposed to page script as LinmesCaptcha. Its complete method is called off the UI
        // thread, so the work is posted back to the UI thread.
        addJavascriptInterface(object {
          @JavascriptInterface
          fun complete(token: String) {
            // Only printable ASCII tokens of bounded length are accepted
            if (token.length !in 1..2048 || token.any { it.code !in 33..126 }) return
            activity.runOnUiThread {
              // url is read on the UI thread, so the token counts only if the WebView is still on
              // the trusted widget page at that moment.
              if (trustedPage(url)) this@TurnstileDialog.complete(token)
            }
          }
        }, "LinmesCaptcha")
        webViewClient = object : WebViewClient() {
          override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val target = request.url
            // Main-frame navigation may go only to the widget URL, and returning true blocks it.
            if (request.isForMainFrame) return !trustedPage(target.toString())
            // Subframes may only load the Cloudflare challenge or blank documents
            return !(target.scheme.equals("https") && target.host.equals("challenges.cloudflare.com")) &&
              target.toString() != "about:blank" && target.toString() != "about:srcdoc"
          }
          override fun onPageFinished(view: WebView, url: String) {
            if (trustedPage(url)) status.text = localized(english, languageCode, "Проверка безопасности Msgapp", "Msgapp security check")
          }
          override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Any certificate error rejects the load instead of proceeding.
            handler.cancel()
            status.text = localized(english, languageCode, "Не удалось установить защищённое соединение. Закройте проверку и попробуйте позже.", "Could not establish a secure connection. Close the check and try again later.")
          }
          override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Subframe failures are ignored, so only a failure of the widget page itself changes
            // the status text.
            if (request.isForMainFrame) status.text = localized(english, languageCode, "Проверка недоступна. Проверьте интернет и попробуйте ещё раз.", "Security check unavailable. Check your connection and try again.")
          }
          override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
            if (request.isForMainFrame) status.text = localized(english, languageCode, "Сервис проверки недоступен. Попробуйте позже.", "Verification service unavailable. Try again later.")
          }
        }
      }
      container.addView(status)
      container.addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height))
      val created = AlertDialog.Builder(activity, theme)
        .setTitle(localized(english, languageCode, "Проверка безопасности", "Security check"))
        .setView(container)
        .setNegativeButton(localized(english, languageCode, "Отмена", "Cancel")) { _, _ -> complete(null) }
        .create()
      created.setOnCancelListener { complete(null) }
      // Dismissals caused by complete arrive after callback is cleared, so this only fires for
      // dismissals from elsewhere.
      created.setOnDismissListener { if (callback != null) complete(null) }
      created.show()
      // The dialog is 95% of the screen width, so 1080 px gives 1026 px.
      created.window?.setLayout((activity.resources.displayMetrics.widthPixels * 0.95).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
      dialog = created
      // The parameters go in the fragment, which is not sent in the HTTP request and keeps the
      // query null, as trustedPage requires.
      val fragment = "action=${Uri.encode(action)}&challenge=${Uri.encode(challenge)}&theme=${if (dark) "dark" else "light"}"
      webView.loadUrl("https://api.messenger.example/api/auth/captcha/widget#$fragment")
      // After 240 seconds the check ends with a null reply.
      handler.postDelayed(timeout, 240_000)
    } catch (e: Exception) {
      // Any setup failure answers the caller with null rather than with an error.
      complete(null)
    }
  }

  /**
   * Returns englishText when english is true. For codes starting with uz, it returns the Uzbek
   * version of a known key: Cyrillic when the code ends with Cyrl, Latin otherwise. In every other
   * case it returns the key itself.
   */
  private fun localized(english: Boolean, languageCode: String?, key: String, englishText: String): String {
    if (english) return englishText
    val code = languageCode ?: return key
    if (!code.startsWith("uz")) return key
    val translation = when (key) {
      "Проверку не удалось открыть" -> "Xavfsizlik tekshiruvini ochib bo‘lmadi" to "Хавфсизлик текширувини очиб бўлмади"
      "Проверка недоступна. Проверьте интернет и попробуйте ещё раз." -> "Tekshiruv mavjud emas. Internetni tekshirib, qayta urinib ko‘ring." to "Текширув мавжуд эмас. Интернетни текшириб, қайта уриниб кўринг."
      "Проверка безопасности Msgapp" -> "Msgapp xavfsizlik tekshiruvi" to "Msgapp хавфсизлик текшируви"
      "Отмена" -> "Bekor qilish" to "Бекор қилиш"
      "Проверка безопасности" -> "Xavfsizlik tekshiruvi" to "Хавфсизлик текшируви"
      "Сервис проверки недоступен. Попробуйте позже." -> "Tekshiruv xizmati ishlamayapti. Keyinroq qayta urining." to "Текширув хизмати ишламаяпти. Кейинроқ қайта урининг."
      "Не удалось установить защищённое соединение. Закройте проверку и попробуйте позже." -> "Himoyalangan ulanishni o‘rnatib bo‘lmadi. Tekshiruvni yoping va keyinroq qayta urining." to "Ҳимояланган уланишни ўрнатиб бўлмади. Текширувни ёпинг ва кейинроқ қайта урининг."
      "Подключение к сервису проверки…" -> "Tekshiruv xizmatiga ulanmoqda…" to "Текширув хизматига уланмоқда…"
      else -> return key
    }
    return if (code.endsWith("Cyrl")) translation.second else translation.first
  }

  /**
   * True only for https on exactly the widget host and path, with the default port, no user info
   * and no query. A fragment is allowed, and null gives false.
   */
  private fun trustedPage(raw: String?) = raw != null && Uri.parse(raw)?.run {
    scheme == "https" && host == "api.messenger.example" && port == -1 && userInfo == null && path == "/api/auth/captcha/widget" && query == null
  } == true

  /**
   * Returns at once when no check is pending. callback is cleared first, so the dismiss listener
   * fired below sees null and sends no second reply.
   */
  private fun complete(token: String?) {
    val completion = callback ?: return
    callback = null
    handler.removeCallbacks(timeout)
    dialog?.dismiss()
    dialog = null
    // The bridge is detached and the WebView destroyed, so page script has no way back into this
    // object after the reply.
    web?.removeJavascriptInterface("LinmesCaptcha")
    web?.stopLoading(); web?.destroy(); web = null
    // The reply is sent last. Null means the check was cancelled, timed out or failed.
    completion.success(token)
  }

  /**
   * Aborts a pending check with a null reply, and does nothing if none is pending.
   */
  fun close() = complete(null)
}
