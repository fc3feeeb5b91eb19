// Stand-in for the sign-in button of Google's sign-in library (not served here): a button that
// shows a word.
package com.google.android.gms.common

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

/**
 * No context-only constructor here, unlike the library class.
 */
class SignInButton(context: Context, attrs: AttributeSet?) : Button(context, attrs) {
    init {
        setSize(SIZE_STANDARD)
    }

    fun setSize(size: Int) {
        text = if (size == SIZE_WIDE) "Sign in with Google" else "Sign in"
    }

    companion object {
        const val SIZE_STANDARD = 0
        const val SIZE_WIDE = 1
    }
}
