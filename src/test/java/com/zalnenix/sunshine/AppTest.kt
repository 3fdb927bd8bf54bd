package com.zalnenix.sunshine

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity = controller.get()
  private val view = (activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout).getChildAt(0) as WebView
  private val web = shadowOf(view)
  private val bridge = web.getJavascriptInterface("SunshineNative") as MainActivity.Bridge
  private var id = 0

  private fun until(done: () -> Boolean) {
    repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(10) }
    fail("timed out")
  }

  /** A page call through the bridge, and the reply the page gets under its id. */
  private fun call(method: String, path: String, body: String? = null): JSONObject {
    val prefix = "window.__sunshineReply(${++id}, "
    bridge.call(id, method, path, body)
    until { web.lastEvaluatedJavascript?.startsWith(prefix) == true }
    return JSONObject(JSONTokener(web.lastEvaluatedJavascript.removePrefix(prefix).removeSuffix(")")).nextValue() as String)
  }

  private fun status() = call("GET", "/local/status").getJSONObject("body")

  /** A monitor as the system connects it. */
  private fun monitor(): ServiceController<Monitor> = Robolectric.buildService(Monitor::class.java).create().also {
    AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it.get())
  }

  /** The warning overlays on screen, beside the activity's own window. */
  private fun overlays(monitor: Monitor) = Shadow.extract<ShadowWindowManagerImpl>(monitor.getSystemService(WindowManager::class.java))
    .views.filter { it.findViewById<TextView>(R.id.warning_body) != null }

  private fun see(monitor: Monitor, text: String) {
    monitor.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { this.text.add(text) })
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun auth(url: String) {
    controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    until { web.lastEvaluatedJavascript == "typeof poll === 'function' && poll()" }
  }

  @Test
  fun pageCallReachesNativeAndReplyReachesPage() {
    val reply = call("GET", "/local/report")
    assertEquals(200, reply.getInt("status"))
    val items = reply.getJSONObject("body").getJSONArray("items")
    assertEquals("foreground", items.getJSONObject(items.length() - 1).getString("text"))
  }

  @Test
  fun signInWithItsStateOnlyAndConcerningScreenWarns() {
    val monitor = monitor()
    see(monitor.get(), "Free PORN here")
    assertTrue(ShadowToast.getTextOfLatestToast().contains("next report"))
    assertTrue(overlays(monitor.get()).isEmpty())

    val url = call("POST", "/local/signin/browser").getJSONObject("body").getString("url")
    assertEquals(Uri.parse(url), shadowOf(activity).nextStartedActivity.data)
    assertEquals("sunshine://auth", Uri.parse(url).getQueryParameter("redirect_uri"))
    auth("sunshine://auth?code=c&state=wrong")
    assertEquals(false, status().getBoolean("signedIn"))
    val state = Uri.parse(call("POST", "/local/signin/browser").getJSONObject("body").getString("url")).getQueryParameter("state")
    auth("sunshine://auth?code=c&state=$state")
    assertEquals(true, status().getBoolean("signedIn"))

    see(monitor.get(), "free porn here")
    assertEquals("Your partners have been alerted.", overlays(monitor.get()).single().findViewById<TextView>(R.id.warning_body).text)
    monitor.destroy()
  }

  @Test
  fun openStartsSettings() {
    bridge.open("accessibility")
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    bridge.open("app-info")
    assertEquals(Uri.parse("package:com.zalnenix.sunshine"), shadowOf(activity).nextStartedActivity.data)
  }

  @Test
  fun testWarningShowsOverlayUntilOkOrTenSeconds() {
    val off = call("POST", "/local/warning/test")
    assertEquals(409, off.getInt("status"))
    assertTrue(off.getJSONObject("body").has("error"))

    val monitor = monitor()
    assertEquals(true, status().getBoolean("onboardingComplete"))
    assertEquals(200, call("POST", "/local/warning/test").getInt("status"))
    val overlay = overlays(monitor.get()).single()
    assertEquals("Test mode", overlay.findViewById<TextView>(R.id.warning_body).text)
    overlay.findViewById<android.view.View>(R.id.warning_ok).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(overlays(monitor.get()).isEmpty())

    call("POST", "/local/warning/test")
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    assertTrue(overlays(monitor.get()).isEmpty())
    monitor.destroy()
    assertEquals(false, status().getBoolean("onboardingComplete"))
  }

  @Test
  fun badBodyAndUnknownCallAreErrors() {
    for ((reply, code) in listOf(call("POST", "/local/auth-callback", "not json") to 400, call("GET", "/local/nothing") to 404)) {
      assertEquals(code, reply.getInt("status"))
      assertTrue(reply.getJSONObject("body").has("error"))
    }
  }

  @Test
  fun indexHtmlHoldsAndroidJsBeforeAppJs() {
    val request = object : WebResourceRequest {
      override fun getUrl() = Uri.parse("https://appassets.androidplatform.net/assets/index.html")
      override fun isForMainFrame() = true; override fun isRedirect() = false; override fun hasGesture() = false
      override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
    }
    val html = web.webViewClient.shouldInterceptRequest(view, request)!!.data.bufferedReader().readText()
    assertTrue(html.indexOf("<script src=\"android.js\"></script>") in 0 until html.indexOf("<script src=\"app.js\" defer></script>"))
  }
}
