/*
 * Stand-in for com.bronze.kutil.view.DialogTools, which no registry reachable here serves: a
 * single-choice dialog and a number input dialog, titled in the given colour.
 */
package com.bronze.kutil.view

import android.app.AlertDialog
import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.widget.EditText
import android.widget.TextView

object DialogTools {
    private fun titleView(context: Context, title: String, colorRes: Int): TextView {
        val titleView = TextView(context)
        titleView.text = title
        titleView.textSize = 18f
        titleView.setPadding(40, 30, 40, 10)
        titleView.setTextColor(ContextCompat.getColor(context, colorRes))
        return titleView
    }

    fun showOneSelectDialog(context: Context, dataList: ArrayList<String>, title: String,
                            onSelect: (CharSequence, Int) -> Unit, colorRes: Int): AlertDialog {
        val dialog = AlertDialog.Builder(context)
                .setCustomTitle(titleView(context, title, colorRes))
                .setItems(dataList.toTypedArray()) { _, which -> onSelect(dataList[which], which) }
                .create()
        dialog.show()
        return dialog
    }

    fun showInputDialog(context: Context, title: String, onSure: (EditText) -> Unit, colorRes: Int): AlertDialog {
        val editText = EditText(context)
        editText.inputType = InputType.TYPE_CLASS_NUMBER
        val dialog = AlertDialog.Builder(context)
                .setCustomTitle(titleView(context, title, colorRes))
                .setView(editText)
                .setPositiveButton(android.R.string.ok) { _, _ -> onSure(editText) }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
        dialog.show()
        return dialog
    }
}
