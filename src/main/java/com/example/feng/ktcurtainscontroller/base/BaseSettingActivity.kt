/*
 * Waits, from init until onDestroy, for EventBus posts of checked device frames, and reacts only
 * to those from this screen's device that carry activitySetType as their type. A success result
 * sets RESULT_OK and finishes, a failure shows error_Hint1 and keeps the screen open, and any
 * other result is only logged.
 */
package com.example.feng.ktcurtainscontroller.base

import android.app.Activity
import android.util.Log
import android.widget.Toast
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.event.NotifyDeviceRequestEvent
import com.example.feng.ktcurtainscontroller.remote.Contact
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/** A settings screen of one device: its bean comes in the intent and the device's ack of "activitySetType" closes it. */
abstract class BaseSettingActivity : BaseActivity() {
    val bleSetNormalBean: BleSetNormalBean by lazy { intent.getParcelableExtra<BleSetNormalBean>("bleSetNormalBean")!! }

    /**
     * Without the extra it is -1, which equals none of Contact's command types.
     */
    private val activitySetType by lazy { intent.getByteExtra("activitySetType", (-1).toByte()) }

    override fun init() {
        super.init()
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(notifyDeviceRequestEvent: NotifyDeviceRequestEvent) {
        if (notifyDeviceRequestEvent.bleDevice.mac != bleSetNormalBean.bleDevice.mac) return
        // Index 1 is the frame's type and index 3 the ack's result byte, after head, type and
        // length.
        if (notifyDeviceRequestEvent.data[1] == activitySetType) {
            if (notifyDeviceRequestEvent.data[3] == Contact.command_Notify_Content_Succese) {
                setResult(Activity.RESULT_OK)
                finish()
            } else if (notifyDeviceRequestEvent.data[3] == Contact.command_Notify_Content_Failure) {
                Toast.makeText(this, getString(R.string.error_Hint1), Toast.LENGTH_SHORT).show()
            } else {
                Log.i("BaseSettingActivity", "检查notify回传的数据是否出错！")
            }
        }
    }
}
