package ru.fenviro.wifiscan.customviews

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.ProgressBar

/**
 * The wait dialog: a spinning progress bar without a title. The caller decides whether it can be
 * cancelled, and shows and dismisses it.
 */
object ProgressStatus {
    fun progressStatus(context: Context): Dialog {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(ProgressBar(context))
        return dialog
    }
}
