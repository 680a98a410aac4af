/*
 * Builds a password dialog and returns it unshown, so the caller decides when to show it; only the
 * OK button acts.
 */
package com.example.feng.ktcurtainscontroller.tool

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.text.InputType
import android.widget.EditText
import com.clj.fastble.data.BleDevice
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.bean.BleSaveBean

object MyDialogTool {
    /** Asks for the device's password; confirming saves it, sends it as a head command and calls onSure. */
    fun showInputPasswordInputDialog(context: Context, bleDevice: BleDevice, onSure: () -> Unit, head: Byte, cancelable: Boolean): Dialog {
        val editText = EditText(context)
        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        val dialog = AlertDialog.Builder(context)
                .setTitle(bleDevice.name + ":" + context.getString(R.string.passwordTitle))
                .setView(editText)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val password = editText.text.toString()
                    // The password is stored before the device replies, so BleUtils finds it on
                    // the next notify success; a later save for this MAC replaces it.
                    SqlTools.saveBleDevice(context, BleSaveBean(bleDevice.mac, bleDevice.name, password))
                    AgreementCommand.sendBleCommand(bleDevice, head, password.toByteArray())
                    onSure()
                }
                .create()
        // With cancelable false, back and outside taps cannot close it, and it has no cancel
        // button.
        dialog.setCancelable(cancelable)
        return dialog
    }
}
