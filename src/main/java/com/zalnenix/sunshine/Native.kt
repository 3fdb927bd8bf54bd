/*
 * The app's engine behind the page. handle answers the page's calls as {"status", "body"} JSON text
 * and never throws; event and screen fill the report. Calls arrive at once from MainActivity's pool
 * and the Monitor, so all state is read and written under the object's lock.
 */
package com.zalnenix.sunshine

import android.net.Uri
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

object Native {
  /** The sign-in service is not rebuilt here: this setting points it at this machine. */
  const val SIGN_IN_URL = "http://localhost:8080/signin"
  private val CONCERNING = listOf("porn", "nude", "xxx", "nsfw", "escort")

  private var signedIn = false
  /** The state of the last sign-in URL, until a callback uses it. */
  private var state: String? = null
  /** The connected monitor's warning; null while no monitor is connected. */
  private var warning: Warning? = null
  private val report = JSONArray()

  @Synchronized
  fun handle(method: String, path: String, body: String?): String {
    val json = try { JSONObject(body ?: "{}") } catch (_: JSONException) { return reply(400, error("Body is not JSON")) }
    return when ("$method $path") {
      "GET /local/status" -> reply(200, JSONObject().put("signedIn", signedIn).put("onboardingComplete", warning != null))
      "POST /local/signin/browser" -> {
        val state = UUID.randomUUID().toString().also { state = it }
        val url = Uri.parse(SIGN_IN_URL).buildUpon()
          .appendQueryParameter("redirect_uri", "sunshine://auth").appendQueryParameter("state", state).build()
        reply(200, JSONObject().put("url", url.toString()))
      }
      "POST /local/auth-callback" -> {
        val url = Uri.parse(json.optString("url"))
        val issued = state
        state = null
        if (issued == null || url.getQueryParameter("state") != issued || url.getQueryParameter("code").isNullOrEmpty())
          reply(400, error("Sign-in failed"))
        else {
          signedIn = true
          reply(200, JSONObject().put("signedIn", true))
        }
      }
      "POST /local/warning/test" -> warning?.let { it.show(true); reply(200, JSONObject()) }
        ?: reply(409, error("The monitor is not on"))
      "GET /local/report" -> reply(200, JSONObject().put("items", report))
      else -> reply(404, error("No such call: $method $path"))
    }
  }

  @Synchronized
  fun event(name: String) = add(name)

  /** The monitor's warning while it is connected; null when it goes. */
  @Synchronized
  fun monitor(warning: Warning?) { this.warning = warning }

  /** Text on the screen: concerning text goes into the report, and the user is warned. */
  @Synchronized
  fun screen(text: String) {
    val lower = text.lowercase()
    if (CONCERNING.none { it in lower }) return
    add(text)
    if (signedIn) warning?.show(false) else warning?.notice()
  }

  private fun add(text: String) {
    report.put(JSONObject().put("time", System.currentTimeMillis()).put("text", text))
  }

  private fun error(message: String) = JSONObject().put("error", message)

  private fun reply(status: Int, body: JSONObject) = JSONObject().put("status", status).put("body", body).toString()
}
