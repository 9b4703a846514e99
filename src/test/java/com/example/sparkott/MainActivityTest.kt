/*
 * Robolectric tests that start MainActivity from the package's launch intent, then drive its
 * WebView through the clients and interfaces the activity installed on it. Results are read back
 * from Robolectric's WebView shadow: the last loaded URL, the last evaluated script, and the
 * registered clients. Each test launches a fresh activity, so no state passes between tests. Some
 * answers are posted to the main looper, such as the visual-state callback that the stub shadow
 * posts, so a check for them must come after idle().
 */
package com.example.sparkott

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    // Starts the app the way the launcher does, from the intent that the manifest declares.
    private fun launch(state: Bundle? = null): ActivityController<MainActivity> {
        // getLaunchIntentForPackage gives null when the manifest declares no launcher activity, so
        // the !! below fails every test at this point.
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).let {
            // setup() runs create, start, postCreate, resume and visible; setup(state) also
            // restores instance state from the bundle between start and postCreate.
            if (state == null) it.setup() else it.setup(state)
        }
        // Runs what the launch posted to the main looper, so the visual-ready script has already
        // been evaluated when a test starts checking.
        idle()
        return controller
    }

    /**
     * The main looper is paused under Robolectric, so posted tasks run only when this is called;
     * it runs the tasks that are due now.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The !! fails the test when the activity's view tree holds no WebView.
     */
    private fun webViewOf(activity: MainActivity): WebView = findWebView(activity.window.decorView)!!

    /**
     * Depth-first search in child order that returns the first WebView it meets; a leaf that is
     * not a WebView gives null.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    /**
     * The shadow keeps only the latest script, so each check sees just the most recent
     * evaluateJavascript call, and an earlier script can be hidden by a later one.
     */
    private fun lastScript(webView: WebView): String = shadowOf(webView).lastEvaluatedJavascript

    // Marks the script log, so that a check after it sees only what came later.
    private fun mark(webView: WebView) = webView.evaluateJavascript("0", null)

    /**
     * Calls onKeyDown directly, skipping key dispatch; the result tells whether the activity
     * consumed the key.
     */
    private fun press(activity: MainActivity, keyCode: Int) =
        activity.onKeyDown(keyCode, KeyEvent(KeyEvent.ACTION_DOWN, keyCode))

    /**
     * Every request looks like a user-started, main-frame GET with no headers, so only the URL
     * differs between the cases.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startsFullScreenOnTheWebApp() {
        val activity = launch().get()
        val webView = webViewOf(activity)

        assertEquals("https://tv.example/", shadowOf(webView).lastLoadedUrl)
        assertEquals("SparkTVAndroid", webView.settings.userAgentString)
        assertTrue(webView.settings.javaScriptEnabled)
        assertNotNull(shadowOf(webView).getJavascriptInterface("Spark"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // A result of zero means that neither the status bars nor the navigation bars are among
        // the visible types the window requested.
        assertEquals(0, activity.window.insetsController!!.requestedVisibleTypes and (WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()))
        // This is present only because launch() idled after setup, which ran the posted
        // visual-state callback.
        assertTrue(lastScript(webView).contains("native-visual-ready"))
    }

    @Test
    fun pageClosesTheApp() {
        val activity = launch().get()
        val spark = shadowOf(webViewOf(activity)).getJavascriptInterface("Spark")
        // WebView calls JavaScript interfaces on a background thread of its own.
        thread { spark.javaClass.getMethod("exitApp").invoke(spark) }.join()
        idle()
        assertTrue(activity.isFinishing)

        val other = launch().get()
        val webView = webViewOf(other)
        val client = shadowOf(webView).webViewClient
        // A spark URL other than exit must not finish the activity; the return value here is not
        // checked.
        client.shouldOverrideUrlLoading(webView, request("spark://other"))
        assertFalse(other.isFinishing)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("spark://exit")))
        assertTrue(other.isFinishing)
    }

    @Test
    fun onlyWebLinksLoadAndCertificateErrorsCancel() {
        val webView = webViewOf(launch().get())
        val client = shadowOf(webView).webViewClient
        // http and https give false, so the WebView loads them itself; any other scheme gives true
        // and is not loaded; a null request gives false.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("http://tv.example/a")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://tv.example/b")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://tv#Intent;scheme=spark;end")))
        assertFalse(client.shouldOverrideUrlLoading(webView, null as WebResourceRequest?))

        val answers = mutableListOf<String>()
        val handler = object : SslErrorHandler() {
            override fun cancel() { answers += "cancel" }
            override fun proceed() { answers += "proceed" }
        }
        // Even with a null error, the handler must be cancelled exactly once and never told to
        // proceed; a null handler below must not throw.
        client.onReceivedSslError(webView, handler, null)
        assertEquals(listOf("cancel"), answers)
        client.onReceivedSslError(webView, null, null)
    }

    @Test
    fun pageGetsPerformanceCssAndVisualReady() {
        val controller = launch()
        val webView = webViewOf(controller.get())
        val client = shadowOf(webView).webViewClient

        // Commit-visible injects the performance CSS first; the visual-ready script replaces it as
        // the last script only after idle() runs the posted callback.
        client.onPageCommitVisible(webView, "https://tv.example/")
        assertTrue(lastScript(webView).contains("__spark_perf_css"))
        idle()
        assertTrue(lastScript(webView).contains("native-visual-ready"))

        client.onPageFinished(webView, "https://tv.example/")
        assertTrue(lastScript(webView).contains("__spark_perf_css"))

        // The mark makes the next check prove that the CSS came from the resume itself and not
        // from an earlier page event.
        mark(webView)
        controller.pause().resume()
        assertTrue(lastScript(webView).contains("__spark_perf_css"))
    }

    @Test
    fun videoGoesFullScreenAndBackLeavesIt() {
        val activity = launch().get()
        val webView = webViewOf(activity)
        val chrome = shadowOf(webView).webChromeClient
        var refused = 0
        var hidden = 0

        val video = View(activity)
        // The first custom view goes into the WebView's parent with a black background, and the
        // WebView is hidden.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden++ })
        assertSame(webView.parent, video.parent)
        assertEquals(Color.BLACK, (video.background as ColorDrawable).color)
        assertEquals(View.GONE, webView.visibility)

        val second = View(activity)
        // While one custom view is showing, another is refused: its callback fires once and the
        // view is never attached.
        chrome.onShowCustomView(second, WebChromeClient.CustomViewCallback { refused++ })
        assertEquals(1, refused)
        assertNull(second.parent)

        mark(webView)
        // Back while a video shows only leaves full screen: the view is removed, its callback
        // fires once, the WebView shows again, and the page gets no script, so the mark stays
        // last.
        assertTrue(press(activity, KeyEvent.KEYCODE_BACK))
        assertNull(video.parent)
        assertEquals(1, hidden)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals("0", lastScript(webView))
    }

    @Test
    fun backKeysGoToThePage() {
        val activity = launch().get()
        val webView = webViewOf(activity)
        // Each of the three back-like keys is consumed and sends the page a back event.
        for (key in listOf(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_ESCAPE)) {
            mark(webView)
            assertTrue(press(activity, key))
            assertTrue(lastScript(webView).contains("androidback"))
        }
        mark(webView)
        // Other keys are not consumed and send nothing to the page.
        assertFalse(press(activity, KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals("0", lastScript(webView))
    }

    @Test
    fun rendererAndMemoryEventsReachThePage() {
        val activity = launch().get()
        val webView = webViewOf(activity)
        // Non-null only because the stub shadow keeps the client the activity set.
        val renderer = webView.webViewRenderProcessClient!!
        renderer.onRenderProcessUnresponsive(webView, null)
        assertTrue(lastScript(webView).contains("native-render-stall"))
        renderer.onRenderProcessResponsive(webView, null)
        assertTrue(lastScript(webView).contains("native-render-ok"))

        // The moderate level sends no page event, so the responsive event is still the last
        // script; the critical level is passed to the page as its integer value.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE)
        assertTrue(lastScript(webView).contains("native-render-ok"))
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        assertTrue(lastScript(webView).contains("'native-trim-memory',{detail:{level:15}}"))
    }

    @Test
    fun chromeClientCancelsFilesLogsConsoleAndPostersBlack() {
        val webView = webViewOf(launch().get())
        val chrome = shadowOf(webView).webChromeClient

        val answers = mutableListOf<Array<Uri>?>()
        // The chooser is claimed (true) and answered at once with null, so the page's file request
        // is cancelled.
        assertTrue(chrome.onShowFileChooser(webView, ValueCallback<Array<Uri>> { answers += it }, null))
        assertEquals(listOf<Array<Uri>?>(null), answers)

        chrome.onConsoleMessage(ConsoleMessage("hello tv", "https://tv.example/", 1, ConsoleMessage.MessageLevel.LOG))
        // Console messages are logged under the WEB-CONSOLE tag with their text unchanged.
        assertTrue(ShadowLog.getLogsForTag("WEB-CONSOLE").any { it.msg == "hello tv" })

        // The poster is a 2×2 all-black bitmap.
        val poster = chrome.defaultVideoPoster!!
        assertEquals(2, poster.width)
        assertEquals(2, poster.height)
        assertEquals(Color.BLACK, poster.getPixel(1, 1))

        // The long click is consumed, so the WebView's own long-press handling never runs.
        assertTrue(shadowOf(webView).onLongClickListener.onLongClick(webView))
    }

    @Test
    fun locksAndWebViewFollowTheLifecycle() {
        val controller = launch()
        val webView = webViewOf(controller.get())
        // The Wi-Fi shadow counts held Wi-Fi locks, and the power shadow keeps the latest wake
        // lock, so both checks follow the activity's own locks.
        val wifi = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(1, wifi.activeLockCount)

        // Stopping releases both locks and pauses the WebView; starting and resuming below take
        // them again and resume it.
        controller.pause().stop()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(0, wifi.activeLockCount)
        assertTrue(shadowOf(webView).wasOnPauseCalled())

        controller.start().resume()
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(1, wifi.activeLockCount)
        assertTrue(shadowOf(webView).wasOnResumeCalled())
    }

    @Test
    fun configurationChangeKeepsLandscape() {
        val controller = launch()
        val activity = controller.get()
        // Portrait is set first, so the check below proves that the configuration change itself
        // set landscape again.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Robolectric starts in portrait, so turning the device is a change to landscape.
        val turned = Configuration(activity.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
            // The also block runs before the assignment, so the values swap: a width of 320 and a
            // height of 470 become 470 and 320.
            screenWidthDp = screenHeightDp.also { screenHeightDp = screenWidthDp }
        }
        controller.configurationChange(turned)
        // configurationChange recreates the activity unless the manifest declares that it handles
        // the change, so the same instance shows it was kept.
        assertSame(activity, controller.get())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
    }

    @Test
    fun recreatedActivityRestoresThePage() {
        val controller = launch()
        // The pushed entry becomes the current page that goes into the saved state, so the
        // restored URL can only come from the bundle.
        shadowOf(webViewOf(controller.get())).pushEntryToHistory("https://tv.example/live")
        val state = Bundle()
        controller.saveInstanceState(state)

        val restored = webViewOf(launch(state).get())
        assertEquals("https://tv.example/live", restored.url)
        // A state that holds no page falls back to the start URL.
        assertEquals("https://tv.example/", shadowOf(webViewOf(launch(Bundle()).get())).lastLoadedUrl)
    }

    @Test
    fun destroyTearsTheWebViewDown() {
        val controller = launch()
        val activity = controller.get()
        val webView = webViewOf(activity)
        // Destroy detaches the WebView, loads a blank page and destroys it.
        controller.pause().stop().destroy()
        assertNull(webView.parent)
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).wasDestroyCalled())

        // After destroy, a memory trim sends nothing to the page, so the mark stays last.
        mark(webView)
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
        assertEquals("0", lastScript(webView))
    }
}
