/*
 * Opens a single-choice dialog offering diameters 13, 18 and 29. A DiameterSelectCallback receives
 * the pick and reaches the activity through this listener's activity property.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting

import android.view.View

import com.bronze.kutil.view.DialogTools
import com.example.feng.ktcurtainscontroller.R

internal class DiameterClickListener(val activity: SettingSpeedActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val dataList: ArrayList<String> = arrayListOf("13", "18", "29")
        val title = activity.getString(R.string.deviceDiameter)
        DialogTools.showOneSelectDialog(activity, dataList, title, DiameterSelectCallback(this), R.color.colorPrimaryDark)
    }
}
