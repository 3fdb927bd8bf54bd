package com.zalnenix.sunshine

import android.content.Intent
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app as the launcher does: the manifest's launcher activity, created and resumed. */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val context = RuntimeEnvironment.getApplication()
    val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
    val name = context.packageManager.queryIntentActivities(launch, 0).single().activityInfo.name
    @Suppress("UNCHECKED_CAST")
    val activity = Robolectric.buildActivity(Class.forName(name) as Class<android.app.Activity>, launch).setup().get()
    val container = activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout
    val url = shadowOf(container.getChildAt(0) as WebView).lastLoadedUrl
    println("Loaded $url")
    assertEquals("https://appassets.androidplatform.net/assets/index.html", url)
  }
}
