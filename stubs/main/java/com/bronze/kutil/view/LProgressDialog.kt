/*
 * Stand-in for com.bronze.kutil.view.LProgressDialog, which no registry reachable here serves: a
 * spinning ProgressDialog that calls onCancel when the user cancels it.
 */
package com.bronze.kutil.view

import android.app.ProgressDialog
import android.content.Context

class LProgressDialog(context: Context, onCancel: () -> Unit) : ProgressDialog(context) {
    init {
        setProgressStyle(STYLE_SPINNER)
        setOnCancelListener { onCancel() }
    }
}
