/*
 * The accessibility service the manifest declares. While connected, its Warning is Native's, and
 * the text of each accessibility event goes to Native to be checked.
 */
package com.zalnenix.sunshine

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

class Monitor : AccessibilityService() {

  override fun onServiceConnected() = Native.monitor(Warning(this))

  override fun onAccessibilityEvent(event: AccessibilityEvent) {
    val text = event.text.joinToString(" ")
    if (text.isNotBlank()) Native.screen(text)
  }

  override fun onInterrupt() {}

  override fun onUnbind(intent: Intent?): Boolean {
    Native.monitor(null)
    return super.onUnbind(intent)
  }

  override fun onDestroy() {
    Native.monitor(null)
    super.onDestroy()
  }
}
