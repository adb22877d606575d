/*
 * Shows a web page in a WebView and passes payment requests from the page's JavaScript to the
 * callback held in BusinessModule. Callers build the launching Intent with getIntent, giving the
 * url and an optional fallback title. onCreate first rescales display metrics so the layout
 * follows a 375dp-wide design. It then lays out edge to edge, pads the root view by the system bar
 * insets and sets up the WebView. Pages call jumpToMiniProgramPay through the "android" bridge,
 * and finish clears the shared callback.
 */
package com.example.mylibrary

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView

import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class WebPayActivity : AppCompatActivity() {

    private val ua: String? by lazy { intent.getStringExtra("ua") }

    private val url: String? by lazy { intent.getStringExtra("url") }

    private val title: String? by lazy { intent.getStringExtra("title") }

    private val ivClose: View by lazy { findViewById(R.id.iv_close) }

    private val tvTitle: TextView by lazy { findViewById(R.id.tv_title) }

    private val webView: WebView by lazy { findViewById(R.id.web) }

    companion object {
        /**
         * Shared by all instances: the system density and scaledDensity are captured once, so each
         * later launch scales from the original values and not from values this class already
         * changed.
         */
        private var density = 0f
        private var scaledDensity = 0f
        fun getIntent(
            context: Context, url: String, title: String? = null
        ): Intent {
            val intent = Intent(context, WebPayActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("title", title)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate and setContentView so that inflated views measure with
        // the rescaled density.
        setCustomDensity(this, application)
        super.onCreate(savedInstanceState)
        val transparentStyle = SystemBarStyle.light(0, 0)
        enableEdgeToEdge(transparentStyle, transparentStyle)
        setContentView(R.layout.activity_web)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                systemBars.left, systemBars.top, systemBars.right, systemBars.bottom
            )
            insets
        }
        ivClose.setOnClickListener {
            finish()
        }
        initWebView()
    }

    private fun setCustomDensity(activity: Activity, application: Application) {
        // 获取当前app的屏幕显示信息
        val appDisplayMetrics = application.resources.displayMetrics

        // Zero means nothing has been captured yet, so the font listener is registered only once
        // per process.
        if (density == 0f) {
            // 系统默认像素密度
            density = appDisplayMetrics.density
            // 系统的缩放因子
            scaledDensity = appDisplayMetrics.scaledDensity

            // 监听字体变化, 修改scaledDensity
            application.registerComponentCallbacks(object : ComponentCallbacks {
                override fun onConfigurationChanged(newConfig: Configuration) {
                    if (newConfig.fontScale > 0) {
                        // 字体发生了变化, 重新赋值
                        scaledDensity = application.resources.displayMetrics.scaledDensity
                    }
                }

                override fun onLowMemory() {}
            })
        }

        //计算出目标值
        // 以375dp的屏幕宽度为基准计算目标密度
        val targetDensity = appDisplayMetrics.widthPixels / 375f
        // Keeps the user's font scale. For example, a 1080px-wide screen gives density 2.88; with
        // system density 3.0 and scaledDensity 3.3, the ratio 1.1 gives 3.168.
        val targetScaledDensity = targetDensity * (scaledDensity / density)
        // DENSITY_DEFAULT is 160, so a density of 2.88 gives 460.8, which is truncated to 460.
        val targetDensityDpi = (DisplayMetrics.DENSITY_DEFAULT * targetDensity).toInt()

        // 赋值目标值
        appDisplayMetrics.density = targetDensity
        appDisplayMetrics.scaledDensity = targetScaledDensity
        appDisplayMetrics.densityDpi = targetDensityDpi

        // 同时也赋值给设置的目标页面
        val activityDisplayMetrics = activity.resources.displayMetrics
        activityDisplayMetrics.density = targetDensity
        activityDisplayMetrics.scaledDensity = targetScaledDensity
        activityDisplayMetrics.densityDpi = targetDensityDpi
    }

    private fun initWebView() {
        webView.settings.apply {
            domStorageEnabled = true
            javaScriptEnabled = true
            allowContentAccess = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_DEFAULT
            //是否可以让js打开窗口
            javaScriptCanOpenWindowsAutomatically = true
            loadsImagesAutomatically = true
            defaultTextEncodingName = "utf-8"//设置编码格式
            userAgentString =
                "Mozilla/5.0 (Linux; Android 14; PFTM20 Build/UKQ1.230924.001; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/117.0.0.0 Mobile Safari/537.36 uni-app webchatPay/WECHAT_APP_ID InAppPay Vzan/miniAppPayment vzanApp navigator.userAgent zhiboApp"
        }
        // Exposes this activity to page scripts as window.android; scripts can call only the
        // methods marked with @JavascriptInterface.
        webView.addJavascriptInterface(this, "android")
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String?) {
                super.onReceivedTitle(view, title)
                // Uses the page title, but falls back to the title extra when the page title is
                // empty; when the page title is null, the view shows an empty string.
                tvTitle.text = title?.ifEmpty { this@WebPayActivity.title } ?: ""
            }
        }
        // Nothing loads when the url extra is missing.
        url?.let { webView.loadUrl(it) }
    }

    @JavascriptInterface
    fun jumpToMiniProgramPay(json: String) {
        // Bridge calls arrive on a WebView background thread, so the callback is moved to the UI
        // thread.
        runOnUiThread {
            Log.d("WebPayActivity", json)
            BusinessModule.webPayCallback?.invokeAndKeepAlive(json)
        }
    }

    override fun finish() {
        // Drops the shared callback so it can't fire after this screen closes; the close button
        // also ends here through finish().
        BusinessModule.webPayCallback = null
        super.finish()
    }
}
