/*
 * Runs WebPayActivity under Robolectric: each test opens it through getIntent with a recording
 * callback put in BusinessModule, then drives the WebView's shadow (its chrome client, the
 * JavaScript interface named "android") or the close view, and checks the outcome.
 * BusinessModule's callback slot is global, so a test that changes it sets it itself. The last
 * test checks that display metrics are scaled to a 375-unit width on both application and activity
 * resources.
 */
package com.example.mylibrary

import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebPayActivityTest {
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private val got = mutableListOf<Any?>()

    private fun open(): WebPayActivity {
        // Records each payload together with whether it arrived on the main thread.
        BusinessModule.webPayCallback = UniJSCallback { got += it to (Looper.myLooper() == Looper.getMainLooper()) }
        val intent = WebPayActivity.getIntent(RuntimeEnvironment.getApplication(), "https://pay.example/1", "Order")
        return Robolectric.buildActivity(WebPayActivity::class.java, intent).setup().get()
    }

    private val WebPayActivity.web get() = findViewById<WebView>(R.id.web)

    @Test
    fun opensUrlWithSettings() {
        val activity = open()
        val settings = activity.web.settings
        assertEquals("https://pay.example/1", shadowOf(activity.web).lastLoadedUrl)
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        assertTrue(settings.userAgentString.contains("uni-app webchatPay"))
    }

    @Test
    fun showsPageTitleOrFallsBackToGivenTitle() {
        val activity = open()
        val title = activity.findViewById<TextView>(R.id.tv_title)
        shadowOf(activity.web).webChromeClient.onReceivedTitle(activity.web, "Pay")
        assertEquals("Pay", title.text.toString())
        shadowOf(activity.web).webChromeClient.onReceivedTitle(activity.web, "")
        assertEquals("Order", title.text.toString())
    }

    @Test
    fun handsPayRequestToCallbackOnUiThread() {
        val bridge = shadowOf(open().web).getJavascriptInterface("android") as WebPayActivity
        // Calls the bridge from a background thread, as WebView JavaScript would, and waits for it
        // to end.
        Thread { bridge.jumpToMiniProgramPay("{\"id\":1}") }.apply { start(); join() }
        // Drains the main looper so a callback posted to the UI thread runs before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("{\"id\":1}" to true), got)
        // With the slot empty, the next request must be dropped, so only the first entry remains.
        BusinessModule.webPayCallback = null
        bridge.jumpToMiniProgramPay("{}")
        assertEquals(1, got.size)
    }

    @Test
    fun closeFinishesAndClearsCallback() {
        val activity = open()
        activity.findViewById<TextView>(R.id.iv_close).performClick()
        assertTrue(activity.isFinishing)
        assertNull(BusinessModule.webPayCallback)
    }

    @Test
    fun adaptsDensityToWidthOf375() {
        val app = RuntimeEnvironment.getApplication().resources.displayMetrics
        val ratio = app.scaledDensity / app.density
        for (m in listOf(app, open().resources.displayMetrics)) {
            // For example, 750 px wide gives density 2.0 and densityDpi 320.
            assertEquals(m.widthPixels / 375f, m.density, 0f)
            assertEquals((160 * m.density).toInt(), m.densityDpi)
            // The scaledDensity-to-density ratio, and with it the user's font scale, must stay the
            // same.
            assertEquals(ratio, m.scaledDensity / m.density, 1e-6f)
        }
        // An activity built without an intent and then destroyed must be reclaimable, so nothing
        // long-lived may keep a reference to it.
        val gone = java.lang.ref.WeakReference(Robolectric.buildActivity(WebPayActivity::class.java).setup().destroy().get())
        System.gc()
        assertNull(gone.get())
    }
}
