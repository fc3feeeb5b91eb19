/*
 * Serves the single-page web app from the APK's assets inside a WebView and reports navigations
 * and page loads back to the app. Requests to the app's local host are answered in
 * shouldInterceptRequest. Route paths get index.html, image requests are redirected to a folder
 * chosen by imageResolution, and the rest fall through to the WebViewAssetLoader.
 * shouldOverrideUrlLoading hands navigations on that host to loadUrlCallback, and onPageFinished
 * calls pageFinishCallback.
 */
package com.obtarel.aao1942

import android.content.res.AssetManager
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader

/**
 * imageResolution is mutable, so changing it affects every image request made afterwards without
 * recreating the client.
 */
class AAOWebViewClient(
    var imageResolution: String,
    private val assetLoader: WebViewAssetLoader,
    private val assetManager: AssetManager, private val loadUrlCallback: (url: String) -> Unit,
    private val pageFinishCallback: () -> Unit
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        // The method always returns false, so the WebView still goes on to load the URL itself
        // after the reload or callback; URLs on other hosts are left untouched.
        if (request?.url?.host == "local.webapp.example") {
            // Navigating to the page already shown reloads it, anything else is handed to the callback
            if (view!!.url == request.url.toString()) {
                view.reload()
            } else {
                val url = request.url.toString()
                loadUrlCallback(url)
            }
        }
        return false
    }

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        if (request.url.host == "local.webapp.example") {
            // App routes are all served by index.html (SPA)
            val routeRoot = request.url.pathSegments.firstOrNull()
            // Example: /game/123 has the first segment "game" and gets index.html, leaving the
            // rest of the path to the web app's own routing.
            if (routeRoot == "index.html" || routeRoot == "game" || routeRoot == "local-game" || routeRoot == "games") {
                return WebResourceResponse(
                    "text/html",
                    "utf-8",
                    assetManager.open("index.html"),
                )
            }

            val path = request.url.path
            // Only image paths under this folder are remapped, and an extension must be found so
            // that a MIME type can be looked up from it.
            if (path?.contains("/src/assets/images/html") == true) {
                val extension = MimeTypeMap.getFileExtensionFromUrl(request.url.toString())
                if (extension != null) {
                    // Strip the leading slash so the path is relative to the assets root,
                    // then pick the image folder matching the selected resolution
                    var assetPath = request.url.path!!.replace("/src", "src")
                    // Example: /src/assets/images/html/a.png at "low" becomes
                    // src/assets/images/html_25/a.png. "medium", "minimal" and "no animations"
                    // choose html_50, and any unlisted value keeps the html folder.
                    when (imageResolution) {
                         "no animations" -> {
                            assetPath = assetPath.replace("src/assets/images/html", "src/assets/images/html_50")
                        }
                     "medium" -> {
                         assetPath = assetPath.replace("src/assets/images/html", "src/assets/images/html_50")
                     }
                      "minimal medium" -> {
                         assetPath = assetPath.replace("src/assets/images/html", "src/assets/images/html_25")
                     }
                     "low" -> {
                         assetPath = assetPath.replace("src/assets/images/html", "src/assets/images/html_25")
                     }
                     "minimal" -> {
                         assetPath = assetPath.replace("src/assets/images/html", "src/assets/images/html_50")
                      }
                     "no animations medium" -> {
                         assetPath = assetPath.replace("src/assets/images/html", "src/assets/images/html_25")
                     }
                 }

                    // The encoding is left null because these responses are binary image files.
                    return WebResourceResponse(
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension),
                        null,
                        assetManager.open(assetPath)
                    )
                }
            }
        }

        // Everything not handled above, including other hosts, goes to the WebViewAssetLoader, and
        // a null result lets the WebView load the request normally.
        return assetLoader.shouldInterceptRequest(request.url)
    }

    // Notify the app once a page has finished loading
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        pageFinishCallback()
    }
}
