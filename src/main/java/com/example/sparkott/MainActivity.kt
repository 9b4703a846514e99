/*
 * Hosts one full-screen, landscape WebView inside a Compose AndroidView and connects it to native
 * lifecycle, key input and power handling. onCreate builds a FrameLayout holding the WebView, sets
 * its settings, clients and a JavaScript bridge, then loads the start address or restores saved
 * state. The lifecycle callbacks pause and resume the WebView's timers and take or drop wake and
 * Wi-Fi locks. Native signals (render stalls, visual readiness, memory trimming, back presses)
 * reach the page as window events run through evaluateJavascript. The fields wv, fullscreenView
 * and fullscreenCallback are state shared across these callbacks, and a page can end the app
 * either through the bridge or through a custom URL, both leading to closeAppHard.
 */
package com.example.sparkott

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import androidx.webkit.WebViewRenderProcess
import androidx.webkit.WebViewRenderProcessClient

class MainActivity : ComponentActivity() {

    /**
     * Kept across visible periods: acquireLocks makes a new lock only when this one is null or not
     * held, and releaseLocks drops it in onStop.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Handled the same way as wakeLock, created and released by the same two helpers.
     */
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * Set in the AndroidView factory and cleared in onDispose; every later use goes through ?. so
     * calls made before creation or after disposal do nothing.
     */
    private var wv: WebView? = null

    // Sabit UA
    private val ua = "SparkTVAndroid"

    // WebView'da açılan adres
    private val webapp = "https://tv.example/"

    // Tam ekran için custom view referansı
    private var fullscreenView: View? = null
    /**
     * Holds the callback WebView passed along with the current fullscreen view; onKeyDown calls it
     * to leave fullscreen, and onHideCustomView clears it together with fullscreenView.
     */
    private var fullscreenCallback: WebChromeClient.CustomViewCallback? = null

    // --- Helpers ---------------------------------------------------------------

    private fun getPhysicalWidthPx(): Int {
        // On API 30 and up the width is the window bounds minus system-bar and cutout insets,
        // otherwise the full real display width. Example: 1920 px bounds with a 48 px left inset
        // gives 1872.
        val raw: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ : WindowMetrics yaklaşımı
            val wm = getSystemService(WindowManager::class.java)
            val wmMetrics = wm.currentWindowMetrics
            val bounds = wmMetrics.bounds
            // getInsetsIgnoringVisibility reports the bar insets even while immersive mode hides
            // them, so the result does not change as bars appear and disappear.
            val insets = wmMetrics.windowInsets.getInsetsIgnoringVisibility(
                android.view.WindowInsets.Type.systemBars() or
                        android.view.WindowInsets.Type.displayCutout()
            )
            val w = bounds.width() - insets.left - insets.right
            // If the insets take up the whole width or more, the raw bounds width is used instead.
            if (w > 0) w else bounds.width()
        } else {
            // Android 10 ve altı
            @Suppress("DEPRECATION")
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val dm = DisplayMetrics()
            // getRealMetrics includes areas under system decorations, unlike getMetrics.
            display.getRealMetrics(dm) // Gerçek ekran metriği
            dm.widthPixels
        }
        // Emniyet sınırları: düşük/hatalı değerleri filtrele (640..7680 px arası)
        val minW = 640
        val maxW = 7680
        // Clamps to 640..7680: a raw 320 becomes 640, 8000 becomes 7680, 1920 passes unchanged.
        val sane = if (raw < minW) minW else raw
        return if (sane > maxW) maxW else sane
    }

    /**
     * Builds a self-running script that appends one style element hiding native video controls,
     * scrollbars and tap highlights and removing shadows, backdrop filters and similar effects.
     * The window.__spark_perf_css flag makes repeat calls do nothing within one document, which
     * matters because onPageCommitVisible, onPageFinished and onResume all call this; a newly
     * loaded page has a fresh window and gets the style again.
     */
    private fun injectPerformanceCSS(view: WebView, aggressive: Boolean = false) {
        // The aggressive flag is spliced in as a literal true or false on the Kotlin side, so the
        // script's if is fixed before it runs; when true it adds a rule giving every transition
        // zero duration.
        val css = """
        (function(){
          if (window.__spark_perf_css) return;
          var css = [
            'html,body{background:#000!important;scroll-behavior:auto!important;overscroll-behavior:none!important;-webkit-overflow-scrolling:auto!important;}',
            'video{background:#000!important;}',
            'video::-webkit-media-controls{display:none!important;}',
            'video::-webkit-media-controls-enclosure{display:none!important;}',
            'video::-webkit-media-controls-start-playback-button{display:none!important;}',
            'video::-webkit-media-controls-overlay-play-button{display:none!important;}',
            'video::-webkit-media-controls-panel{display:none!important;}',
            'video::-internal-media-controls-download-button{display:none!important;}',
            'video::-internal-media-controls-cast-button{display:none!important;}',
            '*,*::before,*::after{-webkit-tap-highlight-color:rgba(0,0,0,0)!important;}',
            '::-webkit-scrollbar{width:0!important;height:0!important;}',
            '*{scrollbar-width:none!important;}',
            '*,*::before,*::after{backdrop-filter:none!important;-webkit-backdrop-filter:none!important;box-shadow:none!important;text-shadow:none!important;perspective:none!important;will-change:auto!important;}'
          ];
          if (${if (aggressive) "true" else "false"}) {
            css = css.concat([
              '*,*::before,*::after{transition-property:opacity,visibility,color,background-color,border-color,outline-color!important;transition-duration:0s!important;animation:initial!important;animation-play-state:running!important;}'
            ]);
          }
          var s=document.createElement('style'); s.type='text/css';
          s.appendChild(document.createTextNode(css.join('')));
          document.documentElement.appendChild(s);
          window.__spark_perf_css = true;
        })();
    """.trimIndent()
        // The callback is null because the script returns nothing the native side reads.
        view.evaluateJavascript(css, null)
    }

    /**
     * Lets content draw behind the system bars and hides them; a swipe shows them briefly and they
     * hide again on their own. It is called again on focus gain, resume, configuration change and
     * both fullscreen transitions, since the system can bring the bars back at those points.
     */
    private fun enterImmersiveMode() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * Takes a partial wake lock, which keeps the CPU running with the screen off, and a
     * high-performance Wi-Fi lock. With reference counting off, one release frees a lock however
     * many times acquire ran, and the isHeld check avoids making a new lock object on every call
     * from onStart, onResume and focus gain. Each lock has its own try, so if one throws the other
     * is still taken; failures are dropped.
     */
    private fun acquireLocks() {
        try {
            if (wakeLock?.isHeld != true) {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SparkOtt:CpuLock").apply {
                    setReferenceCounted(false); acquire()
                }
            }
        } catch (_: Throwable) {}
        try {
            if (wifiLock?.isHeld != true) {
                val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                @Suppress("DEPRECATION")
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SparkOtt:WifiLock").apply {
                    setReferenceCounted(false); acquire()
                }
            }
        } catch (_: Throwable) {}
    }

    /**
     * Each release is guarded by isHeld because releasing a lock that is not held throws; this
     * runs only from onStop, so locks stay for the whole started period.
     */
    private fun releaseLocks() {
        try { if (wakeLock?.isHeld==true) wakeLock?.release() } catch (_: Throwable) {}
        try { if (wifiLock?.isHeld==true) wifiLock?.release() } catch (_: Throwable) {}
    }

    // Güvenli JS yürütme
    private fun evalJs(js: String) {
        // Runs script on the current WebView if there is one; exceptions are dropped and the
        // page's return value is ignored. The render, visual-ready and trim-memory events all go
        // through here.
        try { wv?.evaluateJavascript(js, null) } catch (_: Throwable) {}
    }

    // Renderer yanıt vermediğinde/tekrar yanıt verdiğinde sayfaya olay gönder
    private fun bindRenderProcessClient(wv: WebView) {
        // On WebView versions without renderer-client support, stalls are never reported to the
        // page.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_VIEW_RENDERER_CLIENT_BASIC_USAGE)) return
        // The main executor runs the callbacks on the UI thread, where evalJs may touch the
        // WebView; both callbacks use the wv field rather than their view argument.
        WebViewCompat.setWebViewRenderProcessClient(
            wv,
            ContextCompat.getMainExecutor(this),
            object : WebViewRenderProcessClient() {
                override fun onRenderProcessUnresponsive(view: WebView, renderer: WebViewRenderProcess?) {
                    evalJs("(function(){var e=new CustomEvent('native-render-stall');window.dispatchEvent(e);})();")
                }

                override fun onRenderProcessResponsive(view: WebView, renderer: WebViewRenderProcess?) {
                    evalJs("(function(){var e=new CustomEvent('native-render-ok');window.dispatchEvent(e);})();")
                }
            }
        )
    }

    // Görsel olarak hazır olunca sayfaya olay gönder
    private fun postVisualReady(wv: WebView) {
        // The callback fires once the DOM state at the time of the call is ready to draw. The
        // request id 1 is fixed and onComplete ignores it, so every call sends the same
        // native-visual-ready event, and a page can receive it more than once per load, from
        // onCreate and again from onPageCommitVisible.
        wv.postVisualStateCallback(1L, object : WebView.VisualStateCallback() {
            override fun onComplete(requestId: Long) {
                evalJs("(function(){var e=new CustomEvent('native-visual-ready');window.dispatchEvent(e);})();")
            }
        })
    }

    // === Kapatma yardımcıları =================================================
    private fun closeAppHard() {
        // 1) Görevi tamamen sil
        try {
            // Exit steps run from strongest to weakest and stop at the first that does not throw,
            // so each later step runs only if every earlier one raised.
            finishAndRemoveTask()
            return
        } catch (_: Throwable) {}
        // 2) Aynı affinity'deki aktiviteleri kapat
        try {
            finishAffinity()
            return
        } catch (_: Throwable) {}
        // 3) Görevi arka plana al
        try {
            moveTaskToBack(true)
            return
        } catch (_: Throwable) {}
        // 4) Aktiviteyi kapat
        try {
            finish()
            return
        } catch (_: Throwable) {}
        // 5) Son çare: süreci öldür
        try {
            android.os.Process.killProcess(android.os.Process.myPid())
        } catch (_: Throwable) {}
    }
    // =========================================================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sensor landscape allows both landscape directions but never portrait;
        // onConfigurationChanged sets it again.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // Keeps the display on while this window is visible, apart from the wake lock, which only
        // covers the CPU.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // = DEBUGGABLE kontrolü ile WebView debugging açma =
        val isDebuggable =
            (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // Remote debugging of page content is turned on only when the application flags mark the
        // build debuggable.
        if (isDebuggable) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // Runs before setContent so the first frame is already drawn edge to edge.
        enterImmersiveMode()

        // The factory runs once when the AndroidView enters composition; update is empty, so
        // recomposition never reconfigures the WebView.
        setContent {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = {
                    FrameLayout(this@MainActivity).apply {
                        // This FrameLayout is also the parent that onShowCustomView adds the
                        // fullscreen view to, beside the WebView.
                        layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        // Container and WebView are both black, so any area not yet painted shows
                        // black.
                        setBackgroundColor(Color.BLACK)

                        val webView = WebView(this@MainActivity).apply {
                            layoutParams = FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            setBackgroundColor(Color.BLACK)
                            isVerticalScrollBarEnabled = false
                            isHorizontalScrollBarEnabled = false
                            overScrollMode = View.OVER_SCROLL_NEVER
                            // With waivedWhenNotVisible set to true, the renderer keeps important
                            // priority only while the view is visible.
                            setRendererPriorityPolicy(
                                WebView.RENDERER_PRIORITY_IMPORTANT,
                                true
                            ) // renderer önceliği
                            settings.apply {
                                // Replaces the whole default user agent instead of appending to
                                // it, so the page sees only this fixed string; onResume sets it
                                // again.
                                userAgentString = ua
                                javaScriptEnabled = true
                                domStorageEnabled = true
                                // Lets scripts start media playback without a touch or key
                                // gesture.
                                mediaPlaybackRequiresUserGesture = false
                                useWideViewPort = true
                                // Wide viewport honors the page's viewport meta tag, and overview
                                // mode zooms out so content fits the width.
                                loadWithOverviewMode = true
                                // Sabit yazı ve başlangıç ölçeği
                                setTextZoom(100)
                                // Text zoom 100 ignores the system font scale, and initial scale
                                // 100 fixes the starting zoom at 100 percent.
                                setInitialScale(100)
                                javaScriptCanOpenWindowsAutomatically = false
                                // Pages cannot open windows by themselves, and with multiple
                                // windows off, links that target a new window load in this same
                                // WebView.
                                setSupportMultipleWindows(false)
                                loadsImagesAutomatically = true       // >>> Görseller yüklensin
                                offscreenPreRaster = false            // Offscreen raster kapalı
                                // Gereksiz özellikleri kapat
                                setGeolocationEnabled(false)
                                setSupportZoom(false)
                                builtInZoomControls = false
                                displayZoomControls = false
                                setAllowFileAccess(true)              // >>> File URI/file:// erişimi açık
                                setAllowContentAccess(true)           // >>> content:// erişimi açık
                                // Compatibility mode lets some insecure sub-resources, such as
                                // images or media, load on a secure page while blocking others.
                                mixedContentMode =
                                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                                setCacheMode(WebSettings.LOAD_DEFAULT)
                                // Algoritmik karartmayı kapat
                                if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                                    WebSettingsCompat.setAlgorithmicDarkeningAllowed(
                                        this@apply,
                                        false
                                    )
                                }
                                // Seçim menüsünde hiçbir öğe devre dışı bırakılmaz
                                if (WebViewFeature.isFeatureSupported(WebViewFeature.DISABLED_ACTION_MODE_MENU_ITEMS)) {
                                    WebSettingsCompat.setDisabledActionModeMenuItems(
                                        this@apply,
                                        WebSettings.MENU_ITEM_NONE
                                    )
                                }
                            }

                            // Exposes the object to page scripts as window.Spark, and only the
                            // annotated exitApp is callable. Bridge methods run on a WebView
                            // background thread, so runOnUiThread moves closeAppHard to the main
                            // thread, where the activity can be finished.
                            addJavascriptInterface(object {
                                @JavascriptInterface
                                fun exitApp() {
                                    runOnUiThread { closeAppHard() }
                                }
                            }, "Spark")

                            CookieManager.getInstance().setAcceptCookie(true)
                            // The third-party cookie setting is per WebView, so it takes this
                            // view; first-party cookies are turned on process-wide.
                            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

                            webViewClient = object : WebViewClient() {
                                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                    // A null request leaves the load to WebView.
                                    val url = request?.url ?: return false
                                    val scheme = url.scheme?.lowercase()
                                    if (scheme == "spark" && url.host?.lowercase() == "exit") {
                                        closeAppHard()
                                        return true
                                    }
                                    return scheme != "http" && scheme != "https"
                                }

                                // Any certificate error cancels the load without calling super, so
                                // the page stays unloaded and no prompt appears.
                                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                                    try { handler?.cancel() } catch (_: Throwable) {}
                                }

                                // Fires when the new page's content is about to be drawn, so the
                                // style goes in before the first visible frame; onPageFinished
                                // calls again and the script's flag keeps a second style element
                                // out.
                                override fun onPageCommitVisible(view: WebView?, url: String?) {
                                    super.onPageCommitVisible(view, url)
                                    view?.let {
                                        injectPerformanceCSS(it)
                                        // Set back to false after each commit, each finish and
                                        // each resume, matching the value set in settings.
                                        it.settings.offscreenPreRaster = false
                                        postVisualReady(it)
                                    }
                                }

                                override fun onPageFinished(view: WebView?, url: String?) {
                                    super.onPageFinished(view, url)
                                    view?.let {
                                        injectPerformanceCSS(it) // performans odaklı CSS enjekte
                                        it.settings.offscreenPreRaster = false
                                    }
                                }
                            }

                            webChromeClient = object : WebChromeClient() {
                                // Only one fullscreen view is shown at a time: a second request is
                                // refused by calling its callback at once. Otherwise the view is
                                // added over the WebView in the same FrameLayout and the WebView
                                // is set GONE, so only the fullscreen view is laid out and drawn.
                                override fun onShowCustomView(view: View?, cb: CustomViewCallback?) {
                                    // Zaten bir tam ekran görünümü varsa çakışmayı önle
                                    if (fullscreenView != null) {
                                        cb?.onCustomViewHidden()
                                        return
                                    }
                                    // Tam ekran görünümünün arka planı siyah
                                    view?.setBackgroundColor(Color.BLACK)
                                    fullscreenView = view
                                    fullscreenCallback = cb
                                    enterImmersiveMode()
                                    (this@apply.parent as ViewGroup).apply {
                                        addView(fullscreenView, FrameLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.MATCH_PARENT
                                        ))
                                    }
                                    this@apply.visibility = View.GONE
                                }

                                // Reverses onShowCustomView: removes the view from whatever parent
                                // holds it, clears both fields and shows the WebView again. With
                                // no fullscreen view, the null parent skips the removal and only
                                // the fields and visibility are reset.
                                override fun onHideCustomView() {
                                    // Görünümü güvenli biçimde kaldır
                                    val contentParent = fullscreenView?.parent as? ViewGroup
                                    contentParent?.removeView(fullscreenView)
                                    fullscreenView = null
                                    fullscreenCallback = null
                                    this@apply.visibility = View.VISIBLE
                                    enterImmersiveMode()
                                }

                                // <input type="file"> için güvenli callback'i boşalt
                                override fun onShowFileChooser(
                                    webView: WebView?,
                                    filePathCallback: ValueCallback<Array<Uri>>?,
                                    fileChooserParams: FileChooserParams?
                                ): Boolean {
                                    // Passing null ends the request with no files, and returning
                                    // true tells WebView the request was handled, so the input
                                    // stays empty and later file inputs can still fire this.
                                    filePathCallback?.onReceiveValue(null)
                                    return true // WebView default chooser açmaz; sessizce kapat
                                }

                                // Sayfa konsol mesajlarını logla
                                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                                    // Logs only the message text at info level; source, line and
                                    // severity are dropped, and a null message logs an empty
                                    // string.
                                    Log.i("WEB-CONSOLE", consoleMessage?.message() ?: "")
                                    return super.onConsoleMessage(consoleMessage)
                                }

                                // Video posteri için siyah 2x2 bitmap döndür
                                override fun getDefaultVideoPoster(): Bitmap? {
                                    // A 2x2 black bitmap replaces the poster shown before a
                                    // video's first frame; if creating it throws, the default
                                    // poster is used.
                                    return try {
                                        val bmp = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
                                        bmp.eraseColor(Color.BLACK)
                                        bmp
                                    } catch (_: Throwable) {
                                        super.getDefaultVideoPoster()
                                    }
                                }
                            }

                            // Consuming long clicks stops WebView from starting text selection or
                            // a context menu on long press.
                            setOnLongClickListener { true }
                            isHapticFeedbackEnabled = false
                        }

                        // wv is assigned only after setup, so lifecycle callbacks that fire
                        // earlier see null and do nothing.
                        wv = webView
                        // Bound after wv is set, because the render callbacks dispatch through
                        // evalJs, which reads wv.
                        bindRenderProcessClient(webView)

                        addView(webView)

                        // A fresh start loads the start address; after recreation the back/forward
                        // list saved in onSaveInstanceState is restored. Either way a visual-ready
                        // event is requested.
                        if (savedInstanceState == null) {
                            webView.loadUrl(webapp)
                            postVisualReady(webView)
                        } else {
                            // When restoring fails, the start URL is loaded instead.
                            val restored = try { webView.restoreState(savedInstanceState) } catch (_: Throwable) { null }
                            if (restored == null) webView.loadUrl(webapp)
                            postVisualReady(webView)
                        }

                        // Focus goes to the WebView so D-pad and key events reach the page.
                        webView.requestFocus()
                    }
                },
                update = { /* no-op */ }
            )

            // Runs when this content leaves composition. Teardown detaches the view, blanks the
            // page so media and scripts stop, pauses, stops loading and removes child views before
            // destroy, which must come last.
            DisposableEffect(Unit) {
                onDispose {
                    try {
                        wv?.let { v ->
                            (v.parent as? ViewGroup)?.removeView(v)
                            v.loadUrl("about:blank")
                            v.onPause(); v.pauseTimers()
                            v.stopLoading(); v.removeAllViews()
                            v.destroy()
                        }
                    } catch (_: Throwable) {}
                    // Cleared even when teardown throws, so later lifecycle calls skip the
                    // destroyed view.
                    wv = null
                }
            }
        }
    }

    // ---- Lifecycle --------------------------------------------------------------

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus gain reapplies immersive mode and locks and resumes the WebView; losing focus to a
        // dialog or system overlay pauses it, even while the activity stays resumed.
        if (hasFocus) {
            enterImmersiveMode()
            acquireLocks()
            try {
                wv?.apply {
                    onResume()
                    resumeTimers()
                    requestFocus()
                }
            } catch (_: Throwable) {}
        } else {
            try {
                wv?.apply {
                    onPause()
                    // pauseTimers is process-wide: it pauses JavaScript timers, layout and parsing
                    // for every WebView in the process, not only this one.
                    pauseTimers()
                }
            } catch (_: Throwable) {}
        }
    }

    /**
     * Takes the locks and resumes timers; onStop undoes both in reverse order before calling
     * super.
     */
    override fun onStart() {
        super.onStart()
        acquireLocks()
        try { wv?.resumeTimers() } catch (_: Throwable) {}
    }

    override fun onStop() {
        try { wv?.pauseTimers() } catch (_: Throwable) {}
        releaseLocks()
        super.onStop()
    }

    /**
     * Beyond what focus gain does, resume injects the style again, which does nothing if the
     * current document already has it, and reapplies the user agent and preraster setting.
     */
    override fun onResume() {
        super.onResume()
        enterImmersiveMode()
        acquireLocks()
        try {
            wv?.apply {
                onResume()
                resumeTimers()
                // WebView resume sonrası perf CSS ve ayar tazeleme
                injectPerformanceCSS(this, aggressive = false)
                settings.userAgentString = ua
                settings.offscreenPreRaster = false
            }
        } catch (_: Throwable) {}
    }

    /**
     * The WebView is paused before super, in the same order onStop uses.
     */
    override fun onPause() {
        try {
            wv?.apply {
                onPause()
                pauseTimers()
            }
        } catch (_: Throwable) {}
        super.onPause()
    }

    /**
     * The page hears only levels at or above TRIM_MEMORY_RUNNING_LOW, with the level in the event
     * detail. Example: TRIM_MEMORY_UI_HIDDEN (20) is above RUNNING_LOW (10), so hiding the UI both
     * sends the event and pauses timers, while RUNNING_MODERATE (5) does neither.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            evalJs("(function(){var e=new CustomEvent('native-trim-memory',{detail:{level:$level}});window.dispatchEvent(e);})();")
        }
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            try { wv?.pauseTimers() } catch (_: Throwable) {}
        }
    }

    // Geri tuşu / gamepad B / Esc → tam ekrandan çık ya da sayfaya geri olayı gönder
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Back, gamepad B and Escape are always consumed here, so the system never finishes
            // the activity on back; leaving the app is left to the page through the bridge or the
            // exit URL.
            if (keyCode == KeyEvent.KEYCODE_BACK ||
                keyCode == KeyEvent.KEYCODE_BUTTON_B || // gamepad B
                keyCode == KeyEvent.KEYCODE_ESCAPE
            ) {
                val v = wv
                if (fullscreenView != null && v != null) {
                    // While a custom fullscreen view is shown, back only leaves fullscreen. The
                    // page receives no back event for that press, and WebView is told to leave too.
                    fullscreenCallback?.onCustomViewHidden()
                    // Calls this class's own onHideCustomView directly so the view is removed and
                    // the WebView shown again in the same press.
                    v.webChromeClient?.onHideCustomView()
                    return true
                }
                if (v != null) {
                    // With no fullscreen view, the press reaches the page three ways in order: an
                    // optional window.__onAndroidBack hook, a synthetic keydown and keyup pair
                    // with key Back, and an androidback custom event; script errors are caught
                    // inside the page. If wv is null the key is still consumed.
                    v.evaluateJavascript(
                        """(function(){
  try{
    if (window.__onAndroidBack) window.__onAndroidBack();
    var evDown = new KeyboardEvent('keydown', { key:'Back', code:'Back', bubbles:true });
    var evUp   = new KeyboardEvent('keyup',   { key:'Back', code:'Back', bubbles:true });
    window.dispatchEvent(evDown);
    window.dispatchEvent(evUp);
    var cev = new CustomEvent('androidback', { detail:{source:'native'} });
    window.dispatchEvent(cev);
  }catch(e){}
})();""", null
                    )
                }
                return true
            }
        }
        // All other keys go to the default handling.
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Runs only for configuration changes the activity is declared to handle itself; it reasserts
     * landscape and hides the bars again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        enterImmersiveMode()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the WebView's back/forward list into the bundle that onCreate later reads for
        // restoreState.
        try { wv?.saveState(outState) } catch (_: Throwable) {}
    }
}
