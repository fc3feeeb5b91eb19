package com.obtarel.aao

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The app's WebView, inflated from activity_main.
 */
class AAOWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs)
