/*
 * Checks how AAOWebViewClient serves the bundled front end from the app's assets for the host
 * local.webapp.example. served builds a GET request for a path on that host and passes it to
 * shouldInterceptRequest. Each body is compared byte for byte with its asset file. Other tests
 * cover link handling, showing the WebView once a page finishes, and the image resolution setting.
 */
package com.obtarel.aao1942

import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrontEndTest {
    private val activity = start().get()
    private val client = activity.page.webViewClient as AAOWebViewClient

    /**
     * A minimal main-frame GET request; only the URL changes between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun served(path: String) =
        client.shouldInterceptRequest(activity.webView, request("https://local.webapp.example$path"))

    private fun asset(path: String) = activity.assets.open(path).readBytes()

    @Test
    fun appRoutesAnswerWithIndexHtml() {
        // A query string, and app routes that have no file of their own, must all answer with
        // index.html.
        for (route in listOf("/index.html?offline=true", "/game/42", "/local-game", "/games")) {
            val response = served(route)!!
            assertEquals("text/html", response.mimeType)
            assertArrayEquals(route, asset("index.html"), response.data.readBytes())
        }
    }

    @Test
    fun imagesComeFromTheFolderOfTheChosenResolution() {
        val image = "/src/assets/images/html/placeholder.png"
        // high maps to the html folder, medium to html_50 and low to html_25; with low, for
        // example, placeholder.png must come from src/assets/images/html_25.
        for ((resolution, folder) in listOf("high" to "html", "medium" to "html_50", "low" to "html_25")) {
            client.imageResolution = resolution
            val response = served(image)!!
            assertEquals("image/png", response.mimeType)
            assertArrayEquals(resolution, asset("src/assets/images/$folder/placeholder.png"), response.data.readBytes())
        }
    }

    @Test
    fun otherPathsOfTheHostGoToTheAssetLoaderOtherHostsToTheWebView() {
        assertNotNull("the asset loader answers for the host", served("/main.js"))
        // null lets the WebView fetch the request itself.
        assertNull(client.shouldInterceptRequest(activity.webView, request("https://example.com/main.js")))
    }

    @Test
    fun linksReloadThePageShownOrLoadAnother() {
        val shown = "https://local.webapp.example/index.html"
        activity.webView.loadUrl(shown)
        // A link to the URL already shown is not overridden and reloads the page once; a link to
        // another URL is loaded.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request(shown)))
        assertEquals(1, activity.page.reloadInvocations)
        client.shouldOverrideUrlLoading(activity.webView, request("https://local.webapp.example/game/7"))
        assertEquals("https://local.webapp.example/game/7", activity.page.lastLoadedUrl)
    }

    @Test
    fun aFinishedPageShowsTheWebView() {
        client.onPageFinished(activity.webView, "https://local.webapp.example/index.html")
        assertEquals(View.VISIBLE, activity.webView.visibility)
    }

    @Test
    fun theChosenImageResolutionIsUsedAtOnceAndAtTheNextStart() {
        activity.fromPage { setImageResolution("low") }
        // The value is read back at once from the live client, then from the client of a freshly
        // started activity, so the choice must outlive the activity.
        assertEquals("low", client.imageResolution)
        assertEquals("low", (start().get().page.webViewClient as AAOWebViewClient).imageResolution)
    }
}
