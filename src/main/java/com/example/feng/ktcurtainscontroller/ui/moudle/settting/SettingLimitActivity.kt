/*
 * Drives the curtain motor while the user sets its upper or lower travel limit. The mode, top (0)
 * or bottom (1), comes from the "limitMode" intent extra. Entering sends an initLimit command for
 * that mode, Save marks the matching limit as set and sends saveLimit, and the back path sends
 * exitLimit. The stop, close and open buttons send control bytes on touch. onEvent resends the
 * last byte when a control send fails, so the touch handler and onEvent share tempSendByte and
 * againSendNumber.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseSettingActivity
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.event.BleSendRequestEvent
import com.example.feng.ktcurtainscontroller.remote.Contact

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SettingLimitActivity : BaseSettingActivity() {

    companion object {
        const val top = 0   //当前是上限位
        const val bottom = 1  //当前是下限位操作。
    }

    /**
     * This default is replaced in init, where a missing extra yields top rather than bottom.
     */
    var mode = bottom

    /**
     * Counts resends since the last successful control send; only a success resets it.
     */
    var againSendNumber: Int = 0    //重新发送次数。

    var beginTime: Long = 0L    //长按系列控制动作的开始时间

    var endTime: Long = 0L  //长按系列控制动作的结束时间

    /**
     * Written on every ACTION_DOWN and read by onEvent for resends; 0xFF is the value used when
     * the touched view is none of the three buttons.
     */
    private var tempSendByte: Byte = 0xFF.toByte() //记录一下当前需要发送的是什么内容方便再次发送

    override fun init() {
        super.init()
        mode = intent.getIntExtra("limitMode", top)
    }

    override fun initView() {
        super.initView()

        // Any unlisted device type falls back to the baiye image.
        val imageResId = when (bleSetNormalBean.deviceType) {
            Contact.baiye_TYPE -> R.mipmap.device_type_baiye
            Contact.chuizhi_TYPE -> R.mipmap.device_type_chuizhi
            Contact.fengchao_TYPE -> R.mipmap.device_type_fengchao
            Contact.xianggelila_TYPE -> R.mipmap.device_type_xianggelila
            Contact.juanlian_TYPE -> R.mipmap.device_type_juanlian
            Contact.rousha_TYPE -> R.mipmap.device_type_rousha
            else -> R.mipmap.device_type_baiye
        }

        findViewById<ImageView>(R.id.ivDeviceType).setImageResource(imageResId)

        onControlViewTouch(listOf(findViewById<ImageView>(R.id.ivStop), findViewById<ImageView>(R.id.ivClose), findViewById<ImageView>(R.id.ivOpen)))

        //发送进入设置标记的指令
        AgreementCommand.sendLimitStateOrResetCommand(Contact.command_Send_Content_initLimit, mode, bleSetNormalBean.bleDevice, false)

    }

    override fun initToolbar() {
        super.initToolbar()
        findViewById<ImageView>(R.id.ivRight).visibility = View.GONE

        findViewById<TextView>(R.id.tvCancel).setOnClickListener { finish() }

        when (mode) {

            top -> {
                findViewById<TextView>(R.id.tvTitle).text = getString(R.string.settingTop)  //上限位模式
            }
            bottom -> {
                findViewById<TextView>(R.id.tvTitle).text = getString(R.string.settingBottom)  //下限位模式
            }
        }

        findViewById<TextView>(R.id.tvSave).setOnClickListener {
            when(mode){
                // Only the flag for the current mode is set, and Save does not close the screen;
                // leaving through the left button still sends exitLimit afterwards.
                top -> bleSetNormalBean.topLimitIsOk = true
                bottom -> bleSetNormalBean.bottomLimitIsOk = true
            }
            AgreementCommand.sendLimitStateOrResetCommand(Contact.command_Send_Content_saveLimit, mode, bleSetNormalBean.bleDevice, false)
        }


        findViewById<RelativeLayout>(R.id.rlLeftButton).setOnClickListener {
            onBackPressed()
        }

    }

    override fun onBackPressed() {
        // Sent with mode top whatever the mode is. rlLeftButton routes through here, but tvCancel
        // calls finish directly and sends no exit command.
        AgreementCommand.sendLimitStateOrResetCommand(Contact.conmmand_Send_Content_exitLimit, top, bleSetNormalBean.bleDevice, false)
        super.onBackPressed()
    }

    private fun onControlViewTouch(viewList: List<View>) {
        viewList.forEach { view ->
            view.setOnTouchListener { _, motionEvent ->
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        beginTime = System.currentTimeMillis()
                        tempSendByte = when (view.id) {
                            com.feng.ktcurtainscontroller.R.id.ivClose -> Contact.command_Send_Content_Control_Close
                            com.feng.ktcurtainscontroller.R.id.ivOpen -> Contact.command_Send_Content_Control_Open
                            com.feng.ktcurtainscontroller.R.id.ivStop -> Contact.command_Send_Content_Control_Stop
                            else -> 0xFF.toByte()
                        }
                        AgreementCommand.sendControlCommand(bleSetNormalBean.bleDevice, tempSendByte)
                    }

                    MotionEvent.ACTION_UP -> {
                        endTime = System.currentTimeMillis()
                        // Down at t=0 and up at t=800 ms gives 800 <= 1500, so close or open is
                        // followed by a stop and the curtain moves only briefly; held to t=2000
                        // ms, no stop is sent and the motor keeps running.
                        if (endTime - beginTime > 1500) {
                            false
                        } else {
                            // Stop needs no follow-up, so only close and open get a stop after a
                            // short press.
                            when (view.id) {
                                com.feng.ktcurtainscontroller.R.id.ivClose, com.feng.ktcurtainscontroller.R.id.ivOpen -> {
                                    AgreementCommand.sendControlCommand(bleSetNormalBean.bleDevice, Contact.command_Send_Content_Control_Stop)
                                }
                            }
                        }
                    }
                    else -> {}
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                false
            }
        }
    }

    /**
     * Called on the main thread for each BleSendRequestEvent; events for another device, compared
     * by MAC, and requests that are not control requests are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(bleSendRequestEvent: BleSendRequestEvent) {
        if (bleSetNormalBean.bleDevice.mac != bleSendRequestEvent.bleDevice.mac) return
        //发送失败时重发控制指令，最多3次
        if (bleSendRequestEvent.requestType == Contact.command_Head_Type_Control.toInt()) {
            if (bleSendRequestEvent.isOk) {
                againSendNumber = 0
            } else {
                // Over repeated failures the counter goes 1, 2, 3, each with one resend of
                // tempSendByte; a fourth failure in a row is dropped, so at most three resends
                // follow a success.
                if (againSendNumber >= 3) return
                againSendNumber++
                AgreementCommand.sendControlCommand(bleSetNormalBean.bleDevice, tempSendByte)
            }
        }

    }
    override fun getSetLayoutId(): Int = R.layout.activity_setting_limit
}
