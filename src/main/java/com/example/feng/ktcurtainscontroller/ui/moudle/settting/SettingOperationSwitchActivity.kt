/*
 * Edits the operation switch setting held in bleSetNormalBean. initView copies the stored value
 * into selectTag and mirrors it on the switch, and toggling only changes selectTag. The toolbar's
 * Save button writes selectTag back into the bean and passes the bean to
 * AgreementCommand.sendFrequentlySetCommand. Cancel finishes the activity without touching the
 * bean.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting

import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseSettingActivity
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand

class SettingOperationSwitchActivity : BaseSettingActivity() {
    /**
     * Pending value: 0 while the switch is on and 1 while it is off. It reaches the bean only when
     * Save is tapped.
     */
    var selectTag = 0

    override fun initView() {
        super.initView()
        selectTag = bleSetNormalBean.operationSwitch
        val rlOperation = findViewById<View>(R.id.rlOperation)
        val tvItemName = rlOperation.findViewById<TextView>(com.feng.ktcurtainscontroller.R.id.tvItemName)
        tvItemName.text = getString(R.string.operationSwitch)
        val switchItem = rlOperation.findViewById<Switch>(com.feng.ktcurtainscontroller.R.id.switchItem)
        switchItem.isChecked = selectTag == 0
        switchItem.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                selectTag = 0
            } else {
                selectTag = 1
            }
        }
    }

    override fun getSetLayoutId(): Int = R.layout.activity_setting_operation_switch

    override fun initToolbar() {
        super.initToolbar()
        findViewById<ImageView>(R.id.ivRight).visibility = View.GONE
        findViewById<TextView>(R.id.tvCancel).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvSave).setOnClickListener {
            bleSetNormalBean.operationSwitch = selectTag
            AgreementCommand.sendFrequentlySetCommand(bleSetNormalBean)
        }
    }

}
