/*
 * Handles the diameter picked in the dialog by parsing the chosen text into the activity's
 * currentDeviceDiameter. It then shows the value with an mm suffix in the diameter row and
 * refreshes the move time from the new diameter.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting

import android.view.View
import android.widget.TextView

import com.example.feng.ktcurtainscontroller.R

internal class DiameterSelectCallback(private val listener: DiameterClickListener) : (CharSequence, Int) -> Unit {
    override fun invoke(text: CharSequence, index: Int) {
        val activity = listener.activity
        activity.currentDeviceDiameter = Integer.parseInt(text.toString())
        val tvSettingState = activity.findViewById<View>(R.id.rlDeviceDiameter)
            .findViewById<TextView>(com.feng.ktcurtainscontroller.R.id.tvSettingState)
        tvSettingState.text = "${activity.currentDeviceDiameter}mm"
        activity.refreshSpeed()
    }
}
