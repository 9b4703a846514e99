// Stand-in for the support-library glue that the Android System WebView app ships, which androidx.webkit
// finds through WebView.getWebViewClassLoader() (see ShadowSystemWebView.kt). It reports the one
// app-side feature that MainActivity uses, algorithmic darkening, and takes that setting; darkening
// only changes how pages are drawn, and nothing is drawn here. Anything else it is asked is unsupported.
package org.chromium.support_lib_glue

import java.lang.reflect.InvocationHandler
import org.chromium.support_lib_boundary.util.Features

object SupportLibReflectionUtil {

    @JvmStatic
    fun createWebViewProviderFactory(): InvocationHandler = InvocationHandler { _, method, _ ->
        when (method.name) {
            "getSupportedFeatures" -> arrayOf(Features.ALGORITHMIC_DARKENING)
            "getWebkitToCompatConverter" -> InvocationHandler { _, converterMethod, _ ->
                if (converterMethod.name != "convertSettings") throw UnsupportedOperationException(converterMethod.name)
                settings
            }
            else -> throw UnsupportedOperationException(method.name)
        }
    }

    private val settings = InvocationHandler { _, method, _ ->
        if (method.name != "setAlgorithmicDarkeningAllowed") throw UnsupportedOperationException(method.name)
        // The setting is dropped here; the WebView app applies it to the WebView's settings.
        null
    }
}
