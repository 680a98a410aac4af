/*
 * Applies the text typed for the device length to the SettingSpeedActivity reached through the
 * listener. It stores the value, shows it with an mm suffix in the length row, and recomputes the
 * displayed move time.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting

import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.example.feng.ktcurtainscontroller.R

internal class DeviceLengthInputCallback(private val listener: DeviceLengthClickListener) : (EditText) -> Unit {
    override fun invoke(editText: EditText) {
        val activity = listener.activity
        // An empty field is stored as a length of 0 rather than being parsed.
        if (editText.text.toString().isEmpty()) {
            activity.currentDeviceLength = 0
        } else {
            activity.currentDeviceLength = Integer.parseInt(editText.text.toString())
        }
        val tvSettingState = activity.findViewById<View>(R.id.rlDeviceLength)
            .findViewById<TextView>(com.feng.ktcurtainscontroller.R.id.tvSettingState)
        tvSettingState.text = "${activity.currentDeviceLength}mm"
        activity.refreshSpeed()
    }
}
