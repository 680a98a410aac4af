/*
 * Edits the direction flag of the device held in bleSetNormalBean through a single switch row.
 * initView seeds selectTag from bleSetNormalBean.direction and sets it to 1 or 0 as the switch
 * toggles. Save writes it back and sends the whole bean with
 * AgreementCommand.sendFrequentlySetCommand, while Cancel finishes without sending.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting

import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseSettingActivity
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand

class SettingDirectionSwitchActivity : BaseSettingActivity() {


    var selectTag: Int = 0   //方向切换开关状态，选中为1，否则为0

    override fun initView() {
        super.initView()

        selectTag = bleSetNormalBean.direction
        //设置条目名称为方向切换

        findViewById<View>(R.id.rlDirectionSwitch).findViewById<TextView>(com.feng.ktcurtainscontroller.R.id.tvItemName).text = getString(R.string.directionSwitch)

        // Both lookups are scoped to the rlDirectionSwitch row, so the row's generic item ids
        // resolve inside that row only.
        val switchItem = findViewById<View>(R.id.rlDirectionSwitch).findViewById<Switch>(com.feng.ktcurtainscontroller.R.id.switchItem)
        // Only a stored value of exactly 1 shows the switch on; any other value shows it off, and
        // selectTag keeps that raw value until the switch is toggled.
        switchItem.isChecked = selectTag == 1

        switchItem.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                selectTag = 1
            } else {
                selectTag = 0
            }
        }

    }

    override fun initToolbar() {
        super.initToolbar()
        findViewById<ImageView>(R.id.ivRight).visibility = View.GONE

        findViewById<TextView>(R.id.tvCancel).setOnClickListener { finish() }

        findViewById<TextView>(R.id.tvSave).setOnClickListener {
            bleSetNormalBean.direction = selectTag
            AgreementCommand.sendFrequentlySetCommand(bleSetNormalBean)
        }

    }

    override fun getSetLayoutId(): Int = R.layout.activity_setting_direction
}
