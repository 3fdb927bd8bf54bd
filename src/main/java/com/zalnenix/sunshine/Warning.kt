/*
 * Displays a centered warning overlay through the accessibility service and can show a short toast
 * instead, doing all UI work on the main looper. show reuses the overlay if one is already on
 * screen, otherwise inflates and adds it, then restarts a ten-second timer that calls hide. hide
 * removes the overlay and clears the stored view, which is the only state shared between these
 * calls.
 */
package com.zalnenix.sunshine

import android.accessibilityservice.AccessibilityService
import android.graphics.PixelFormat
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

/** The local warning */
class Warning(private val service: AccessibilityService) {
    private val main = Handler(service.mainLooper)
    private var view: View? = null

    /**
     * Returns whether the task was queued, not whether the overlay appeared.
     */
    fun show(test: Boolean): Boolean = main.post {
        val wm = service.getSystemService(WindowManager::class.java) ?: return@post

        val body = if (test) "Test mode" else "Your partners have been alerted."

        val view = view
        // An overlay already on screen only gets its text changed, so repeated calls never stack
        // windows.
        if (view != null)
            view.findViewById<TextView>(R.id.warning_body)?.text = body
        else {
            val view = LayoutInflater.from(service).inflate(R.layout.warning, null)
            view.findViewById<TextView>(R.id.warning_body).text = body
            view.findViewById<View>(R.id.warning_ok).setOnClickListener { hide() }

            // Overlay window owned by the accessibility service
            val layout = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT).apply { gravity = Gravity.CENTER }
            // The view is stored only after addView succeeds, so a failed add leaves nothing for
            // hide to remove.
            try {
                wm.addView(view, layout)
                this.view = view
            } catch (_: Throwable) { }
        }

        // Dropping the pending hide first makes each call restart the full ten-second countdown.
        main.removeCallbacks(hide)
        main.postDelayed(hide, SHOW_MS)
    }

    fun notice(): Boolean = main.post {
        Toast.makeText(service, "Sunshine saw something concerning. It will be in your next report.", Toast.LENGTH_LONG).show()
    }

    fun hide(): Boolean = main.post {
        val view = view ?: return@post
        // Cleared before removal, so even if removeView throws, the next show inflates a fresh
        // overlay.
        this.view = null
        try {
            service.getSystemService(WindowManager::class.java)?.removeView(view)
        } catch (_: Throwable) { }
    }

    /**
     * One shared Runnable instance lets removeCallbacks find and cancel the earlier scheduled
     * hide.
     */
    private val hide = Runnable { hide() }

    companion object { private const val SHOW_MS = 10_000L }
}
