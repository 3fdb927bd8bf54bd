/*
 * Shows a web UI from packaged assets in a WebView and connects it to Native through a JavaScript
 * bridge. Page calls run on a shared four-thread pool. Each JSON reply is posted back to the UI
 * thread and delivered to the page under its call id. Sign-in URLs open in a Custom Tab, and OAuth
 * redirects arriving by intent are forwarded to Native before the page is told to poll. Back first
 * asks the page to pop a stacked screen, and otherwise moves the task to the background.
 */
package com.zalnenix.sunshine

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.WebViewAssetLoader
import org.json.JSONObject
import java.util.concurrent.Executors

// Hosts the web UI from the app's assets in a WebView; API calls flow through Native via the JS bridge.
class MainActivity : Activity() {

  private lateinit var web: WebView
  /**
   * Bridge calls and auth callbacks share this pool, so up to four Native.handle calls can run at
   * once. Their results reach the WebView through web.post because the WebView must be used on the
   * UI thread.
   */
  private val pool = Executors.newFixedThreadPool(4)

  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    web = WebView(this).apply { settings.javaScriptEnabled = true }
    // File and content URLs are refused, so pages arrive only through the asset loader below.
    web.settings.allowFileAccess = false
    web.settings.allowContentAccess = false
    web.addJavascriptInterface(Bridge(), "SunshineNative")

    val loader = WebViewAssetLoader.Builder()
      .addPathHandler("/assets/", PageHandler(WebViewAssetLoader.AssetsPathHandler(this)))
      .build()

    web.webViewClient = object : WebViewClient() {
      override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        loader.shouldInterceptRequest(request.url)

      // Keep our pages in the WebView; hand any other link to the system.
      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Returning false lets the WebView load same-origin links itself.
        if (request.url.host == ORIGIN_HOST) return false
        openExternal(request.url)
        return true
      }
    }

    // The layout is drawn edge to edge. The container is padded by the system bar and keyboard
    // insets, and CONSUMED keeps those insets from reaching the WebView.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    val container = FrameLayout(this)
    container.addView(web, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    ViewCompat.setOnApplyWindowInsetsListener(container) { v, insets ->
      val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
      v.setPadding(sys.left, sys.top, sys.right, sys.bottom)
      WindowInsetsCompat.CONSUMED
    }
    setContentView(container)

    web.loadUrl("https://$ORIGIN_HOST/assets/index.html")

    // Back on API 33+: pop a pushed screen first; otherwise move the task to the background.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      onBackInvokedDispatcher.registerOnBackInvokedCallback(
        OnBackInvokedDispatcher.PRIORITY_DEFAULT,
        OnBackInvokedCallback { back() })
    }

    // Covers a cold start whose launch intent is already the auth redirect.
    handleAuth(intent)
  }

  /** Pop the active screen if anything is stacked; otherwise send the app to the background. */
  private fun back() {
    // The result arrives as JSON text, so a true return reads "true". Anything else, including
    // "null", means nothing was popped.
    web.evaluateJavascript(BACK_JS) { if (it != "true") moveTaskToBack(true) }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    handleAuth(intent)
  }

  override fun onResume() {
    super.onResume()
    Native.event("foreground")
  }

  /** OAuth return: sunshine://auth?... — hand the URL to the native engine, then nudge the UI. */
  private fun handleAuth(intent: Intent?) {
    val uri = intent?.data ?: return
    if (uri.scheme != "sunshine" || uri.host != "auth") return
    // Replaces the stored intent so getIntent no longer holds the redirect URI.
    setIntent(Intent(this, MainActivity::class.java))
    val body = JSONObject().put("url", uri.toString()).toString()
    pool.execute {
      Native.handle("POST", "/local/auth-callback", body)
      // The typeof check avoids an error when the page defines no poll.
      web.post { web.evaluateJavascript("typeof poll === 'function' && poll()", null) }
    }
  }

  @Deprecated("Android 11 and 12 only; later versions use the dispatcher above.")
  @Suppress("DEPRECATION")
  override fun onBackPressed() = back()

  override fun onDestroy() {
    web.destroy()
    pool.shutdown()
    super.onDestroy()
  }

  private fun openExternal(uri: Uri) {
    // Any launch failure, such as no app for the URI, is ignored.
    try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: Exception) {}
  }

  private fun openSignIn(url: String) {
    runOnUiThread {
      // Falls back to the system handler if the Custom Tab cannot launch.
      try { CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(this, Uri.parse(url)) }
      catch (_: Exception) { openExternal(Uri.parse(url)) }
    }
  }

  inner class Bridge {
    /**
     * JavaScript calls this off the UI thread, and the work moves to the pool. The page matches
     * each reply to its request by id.
     */
    @JavascriptInterface
    fun call(id: Int, method: String, path: String, body: String?) {
      pool.execute {
        val json = Native.handle(method, path, body)
        if (method == "POST" && path == "/local/signin/browser") {
          val url = JSONObject(json).optJSONObject("body")?.optString("url").orEmpty()
          if (url.startsWith("https://") || url.startsWith("http://")) openSignIn(url)
        }
        // quote makes the reply a JS string literal, so the page receives the raw JSON text.
        val script = "window.__sunshineReply($id, ${JSONObject.quote(json)})"
        web.post { web.evaluateJavascript(script, null) }
      }
    }

    /** Open a system settings page from the WebView. */
    @JavascriptInterface
    fun open(which: String) {
      // Unknown names return without doing anything.
      val intent = when (which) {
        "accessibility" -> Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)
        "app-info" -> Intent(
          android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.fromParts("package", packageName, null),
        )
        else -> return
      }
      runOnUiThread {
        // NEW_TASK is added, and any failure to start the activity is ignored.
        runCatching { startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
      }
    }
  }

  /** Serves index.html with the Android platform shim injected. */
  private class PageHandler(private val inner: WebViewAssetLoader.PathHandler) : WebViewAssetLoader.PathHandler {
    override fun handle(path: String): WebResourceResponse? {
      val response = inner.handle(path) ?: return null
      // Paths are relative to "/assets/", so only the root page is rewritten.
      if (path != "index.html") return response
      // android.js is inserted without defer, so it runs before app.js. If the tag differs, the
      // page is served unchanged.
      val html = response.data.bufferedReader().use { it.readText() }
        .replace("<script src=\"app.js\" defer></script>", "<script src=\"android.js\"></script>\n  <script src=\"app.js\" defer></script>")
      return WebResourceResponse("text/html", "utf-8", html.byteInputStream())
    }
  }

  companion object {
    const val ORIGIN_HOST = "appassets.androidplatform.net"
    /**
     * Returns true only when the user is signed in, onboarding is complete and more than one
     * screen is stacked. Any thrown error yields false.
     */
    private const val BACK_JS = "(function(){try{if(ui.status&&ui.status.signedIn&&ui.status.onboardingComplete&&ui.stack.length>1){pop();return true}}catch(e){}return false})()"
  }
}
