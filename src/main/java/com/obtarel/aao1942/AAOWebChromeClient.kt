package com.obtarel.aao1942

import android.graphics.Bitmap
import android.webkit.WebChromeClient

class AAOWebChromeClient: WebChromeClient() {
    /**
     * A non-null bitmap replaces the WebView's built-in poster shown before a video plays.
     */
    override fun getDefaultVideoPoster(): Bitmap? {
        // Use a 1x1 placeholder as the default video poster
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }
}
