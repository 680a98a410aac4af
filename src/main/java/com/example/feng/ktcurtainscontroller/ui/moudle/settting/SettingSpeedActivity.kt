/*
 * Edits device length, diameter and speed, and shows the move time they give. initView loads the
 * three current* fields from bleSetNormalBean. The length and diameter rows get listeners built
 * around this activity, and their callbacks write back into these fields. The seek bar and the +/-
 * buttons change the speed. Every change ends in refreshSpeed. Save copies the fields into the
 * bean and sends it, and Cancel finishes without saving.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseSettingActivity
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.tool.MyTimeSetTool
import com.xw.repo.BubbleSeekBar

class SettingSpeedActivity : BaseSettingActivity(), BubbleSeekBar.OnProgressChangedListener {
    /**
     * These pending values are public so the dialog callbacks can set them. They reach
     * bleSetNormalBean only on Save.
     */
    var currentDeviceLength: Int = 0
    var currentDeviceDiameter: Int = 0
    var currentDeviceSpeed: Int = 0

    /**
     * Value view of the rlMoveTime row. It is null until initView assigns it, so refreshSpeed
     * changes nothing before then.
     */
    var moveTimeTextView: TextView? = null

    @SuppressLint("SetTextI18n")
    override fun initView() {
        super.initView()
        currentDeviceLength = bleSetNormalBean.deviceLength
        currentDeviceDiameter = bleSetNormalBean.deviceDiameter
        currentDeviceSpeed = bleSetNormalBean.deviceSpeed

        val rlDeviceLength = findViewById<View>(R.id.rlDeviceLength)
        var tvItemName: TextView = rlDeviceLength.findViewById(com.feng.ktcurtainscontroller.R.id.tvItemName)
        tvItemName.text = getString(R.string.deviceLength)

        var tvSettingState: TextView = rlDeviceLength.findViewById(com.feng.ktcurtainscontroller.R.id.tvSettingState)
        tvSettingState.text = "$currentDeviceLength mm"
        rlDeviceLength.setOnClickListener(DeviceLengthClickListener(this)) //设置设备长度

        val rlDeviceDiameter = findViewById<View>(R.id.rlDeviceDiameter)
        tvItemName = rlDeviceDiameter.findViewById(com.feng.ktcurtainscontroller.R.id.tvItemName)
        tvItemName.text = getString(R.string.deviceDiameter)
        tvSettingState = rlDeviceDiameter.findViewById(com.feng.ktcurtainscontroller.R.id.tvSettingState)
        tvSettingState.text = "$currentDeviceDiameter mm"
        rlDeviceDiameter.setOnClickListener(DiameterClickListener(this)) //设置设备直径

        val rlMoveTime = findViewById<View>(R.id.rlMoveTime)
        tvItemName = rlMoveTime.findViewById(com.feng.ktcurtainscontroller.R.id.tvItemName)
        tvItemName.text = getString(R.string.moveTime)
        moveTimeTextView = rlMoveTime.findViewById(com.feng.ktcurtainscontroller.R.id.tvSettingState)
        moveTimeTextView?.textSize = 16f

        // Called after moveTimeTextView is assigned, otherwise the initial move time would not
        // appear.
        refreshSpeed()

        val bbsSpeed = findViewById<BubbleSeekBar>(R.id.bbsSpeed)
        bbsSpeed.setOnProgressChangedListener(this) //设置速度的监听
        bbsSpeed.setProgress(currentDeviceSpeed)
        findViewById<ImageView>(R.id.ivSeekbarAdd).setOnClickListener {
            // The + button stops at 40 and the - button at 0. For example, at progress 40 a tap
            // returns before changing anything.
            if (bbsSpeed.progress >= 40) return@setOnClickListener
            bbsSpeed.setProgress(bbsSpeed.progress + 1) //速度上升
            // The speed is read back from the bar after setProgress, so the field matches whatever
            // value the bar actually holds.
            currentDeviceSpeed = bbsSpeed.progress
            refreshSpeed()
        }
        findViewById<ImageView>(R.id.ivSeekbarReduce).setOnClickListener {
            if (bbsSpeed.progress <= 0) return@setOnClickListener
            bbsSpeed.setProgress(bbsSpeed.progress - 1)//速度下降
            currentDeviceSpeed = bbsSpeed.progress
            refreshSpeed()
        }
    }

    @SuppressLint("SetTextI18n")
    fun refreshSpeed() {
        // The time is recomputed from all three pending fields, so this must run after any of them
        // changes. The text is the returned time, a space, and the localized seconds string.
        moveTimeTextView?.text = "${MyTimeSetTool.calculationSpeedTime(currentDeviceLength, currentDeviceDiameter, currentDeviceSpeed)} ${getString(R.string.second)}"
    }

    override fun getSetLayoutId(): Int = R.layout.activity_setting_speed

    override fun initToolbar() {
        super.initToolbar()
        findViewById<ImageView>(R.id.ivRight).visibility = View.GONE
        findViewById<TextView>(R.id.tvCancel).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvSave).setOnClickListener {
            // Only Save writes the pending values into the shared bean. The activity stays open
            // after sending.
            bleSetNormalBean.deviceSpeed = currentDeviceSpeed
            bleSetNormalBean.deviceDiameter = currentDeviceDiameter
            bleSetNormalBean.deviceLength = currentDeviceLength
            AgreementCommand.sendFrequentlySetCommand(bleSetNormalBean)
        }
    }

    override fun onProgressChanged(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {
        // fromUser is not checked, so drags and programmatic setProgress calls both update the
        // speed and the move time.
        currentDeviceSpeed = progress
        refreshSpeed()
    }

    override fun getProgressOnFinally(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {
    }

    override fun getProgressOnActionUp(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float) {
    }
}
