/*
 * Opens an input dialog over the given settings activity, titled with the deviceLength string. The
 * entered text goes to a DeviceLengthInputCallback built around this listener.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting

import android.view.View

import com.bronze.kutil.view.DialogTools
import com.example.feng.ktcurtainscontroller.R

internal class DeviceLengthClickListener(val activity: SettingSpeedActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val title = activity.getString(R.string.deviceLength)
        DialogTools.showInputDialog(activity, title, DeviceLengthInputCallback(this), R.color.colorPrimaryDark)
    }
}
