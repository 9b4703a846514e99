// Stand-in for the support-library glue that the Android System WebView app ships, which androidx.webkit
// finds through WebView.getWebViewClassLoader() (see ShadowSystemWebView.kt). It reports the one
// app-side feature that MainActivity uses, algorithmic darkening, and keeps that setting for each
// WebSettings as the WebView app would. Anything else it is asked is unsupported.
package org.chromium.support_lib_glue

import android.webkit.WebSettings
import java.lang.reflect.InvocationHandler
import java.util.WeakHashMap
import org.chromium.support_lib_boundary.util.Features

object SupportLibReflectionUtil {

    private val algorithmicDarkening = WeakHashMap<WebSettings, Boolean>()

    @JvmStatic
    fun createWebViewProviderFactory(): InvocationHandler = InvocationHandler { _, method, _ ->
        when (method.name) {
            "getSupportedFeatures" -> arrayOf(Features.ALGORITHMIC_DARKENING)
            "getWebkitToCompatConverter" -> InvocationHandler { _, converterMethod, args ->
                if (converterMethod.name != "convertSettings") throw UnsupportedOperationException(converterMethod.name)
                settings(args[0] as WebSettings)
            }
            else -> throw UnsupportedOperationException(method.name)
        }
    }

    private fun settings(settings: WebSettings) = InvocationHandler { _, method, args ->
        when (method.name) {
            "setAlgorithmicDarkeningAllowed" -> algorithmicDarkening[settings] = args[0] as Boolean
            "isAlgorithmicDarkeningAllowed" -> algorithmicDarkening[settings] ?: false
            else -> throw UnsupportedOperationException(method.name)
        }
    }
}
