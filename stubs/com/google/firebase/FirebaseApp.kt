// Stand-in for Firebase's app registry (firebase-common, not served here): it holds the app that
// the messaging stand-in keeps its token for.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        private var instance: FirebaseApp? = null

        /**
         * Repeat calls replace the app; the library's returns the first.
         */
        @JvmStatic
        fun initializeApp(context: Context) = FirebaseApp(context.applicationContext).also { instance = it }

        @JvmStatic
        fun getInstance() = instance ?: throw IllegalStateException("FirebaseApp is not initialized")
    }
}
