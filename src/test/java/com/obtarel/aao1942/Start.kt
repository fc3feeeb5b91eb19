/*
 * Prints the view tree of a freshly started MainActivity, one line per view with its id, text or
 * URL. show walks the tree depth first, indenting each level two more spaces.
 */
package com.obtarel.aao1942

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: plays the host under Robolectric. It builds MainActivity, takes it to the resumed,
 * visible state and prints what the screen shows. Not part of the default test run:
 * `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val activity = start().get()
        // Runs what the start posted to the main looper, so the printout shows the screen after
        // that work.
        idle()
        println("Screen of ${activity.javaClass.simpleName}:")
        show(activity.findViewById(android.R.id.content), "  ")
    }

    private fun show(view: View, indent: String) {
        val id = if (view.id == View.NO_ID) "" else " #" + view.resources.getResourceEntryName(view.id)
        when {
            // A WebView is printed even when hidden, marked as such; any other hidden view is
            // skipped together with its children.
            view is WebView -> println("$indent${view.javaClass.simpleName}$id url=${view.url}" + if (view.isShown) "" else " (hidden)")
            !view.isShown -> return
            view is TextView -> println("$indent${view.javaClass.simpleName}$id \"${view.text}\"")
            else -> println("$indent${view.javaClass.simpleName}$id")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }
}
