/*
 * Walks through one payment flow on WebPayActivity under Robolectric and prints each result
 * instead of asserting it.
 */
package com.example.mylibrary

import android.webkit.WebView
import android.widget.TextView
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebPayExample {
    @Test
    fun run() {
        // Prints whatever payload the page hands to the bridge.
        BusinessModule.webPayCallback = UniJSCallback { println("callback got: $it") }
        val intent = WebPayActivity.getIntent(RuntimeEnvironment.getApplication(), "https://pay.example/42", "Order 42")
        val activity = Robolectric.buildActivity(WebPayActivity::class.java, intent).setup().get()
        val web = activity.findViewById<WebView>(R.id.web)
        // Simulates the page reporting its own title, which replaces "Order 42".
        shadowOf(web).webChromeClient.onReceivedTitle(web, "Checkout")
        (shadowOf(web).getJavascriptInterface("android") as WebPayActivity).jumpToMiniProgramPay("{\"amount\":\"9.90\"}")
        println("title shown: " + activity.findViewById<TextView>(R.id.tv_title).text)
        println("url loaded: " + shadowOf(web).lastLoadedUrl)
        // Closing finishes the activity and clears BusinessModule's callback.
        activity.findViewById<TextView>(R.id.iv_close).performClick()
        println("finished: " + activity.isFinishing)
    }
}
