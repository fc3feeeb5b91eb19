/*
 * Shows a modal alert dialog on the given activity with a title, a message and one button whose
 * action runs when pressed. Because the dialog is not cancelable, only that button closes it.
 */
package com.obtarel.aao1942

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class AlertManager(private val activity: AppCompatActivity) {
    /**
     * Simple alert dialog
     */
    fun alert(
        header: Int,
        message: Any,
        positiveButtonText: Int,
        positiveButtonAction: () -> Unit,
    ) {
        // A message given as an Int is treated as a string resource id and looked up; anything
        // else is shown through toString().
        val messageStr: String = if (message is Int)  {
            activity.getString(message)
        }
        else message.toString()
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setTitle(activity.getString(header))
        builder.setMessage(messageStr)
        builder.setPositiveButton(
            activity.getString(positiveButtonText)) { dialog, _ ->
            positiveButtonAction()
        }
        builder.setCancelable(false)
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }
}
