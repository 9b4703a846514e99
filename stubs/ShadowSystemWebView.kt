// Stand-in for the Android System WebView app behind android.webkit.WebView (Chromium, a renderer
// that is not rebuilt here). Robolectric's ShadowWebView already keeps loads, scripts, clients and
// state; this adds what the WebView app does and that shadow drops: a posted visual-state callback
// completes on the main looper, the render-process client is kept, and the app's class loader is the
// one that holds its support-library glue (SupportLibReflectionUtil.kt). Registered for every run in
// src/test/resources/robolectric.properties.
package stubs

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewRenderProcessClient
import java.util.concurrent.Executor
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowSystemWebView : ShadowWebView() {

    private var renderProcessClient: WebViewRenderProcessClient? = null

    // Chromium answers once the current DOM state has been drawn; nothing is drawn here, so the
    // answer comes on the next turn of the main looper.
    @Implementation
    protected fun postVisualStateCallback(requestId: Long, callback: WebView.VisualStateCallback) {
        Handler(Looper.getMainLooper()).post { callback.onComplete(requestId) }
    }

    @Implementation
    protected fun setWebViewRenderProcessClient(executor: Executor, client: WebViewRenderProcessClient?) {
        // The executor is ignored here, while Android's WebView runs the client's callbacks on it.
        renderProcessClient = client
    }

    @Implementation
    protected fun getWebViewRenderProcessClient(): WebViewRenderProcessClient? = renderProcessClient

    companion object {
        @JvmStatic
        @Implementation
        fun getWebViewClassLoader(): ClassLoader = SupportLibReflectionUtil::class.java.classLoader
    }
}
