/*
 * Edits one timing entry for a BLE curtain device, either a new one or an existing slot read from
 * bleSetNormalBean.timingList. Two child screens, opened with request codes 234 (time) and 233
 * (weekdays), return their choices into bleTimingBean through onActivityResult. Save packs that
 * bean and the control fragment's current position into a seven-byte timing command. The screen
 * closes only when an EventBus NotifyDeviceRequestEvent from the same device reports success.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting.timing

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.bronze.kutil.AppManager
import com.bronze.kutil.ByteUtils
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseControlActivity
import com.example.feng.ktcurtainscontroller.bean.BleTimingBean
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.event.NotifyDeviceRequestEvent
import com.example.feng.ktcurtainscontroller.remote.Contact

import kotlinx.android.synthetic.main.activity_setting_timing_config.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivityForResult

class SettingTimingConfigActivity : BaseControlActivity() {
    companion object {
        const val DayOfWeek_Requst: Int = 233
        const val TimeSet_Request: Int = 234
    }

    /**
     * Defaults to -1 when the extra is absent, and is matched against byte 1 of device
     * notifications to pick the replies this screen handles.
     */
    private val activitySetType by lazy {
        intent.getByteExtra("activitySetType", (-1).toByte())
    }

    /**
     * One-based slot number: position 3 reads timingList[2] and sends 3 as the first payload byte.
     */
    private val timingPosition by lazy {
        intent.getIntExtra("timingPosition", 1)
    }

    /**
     * Shared state: replaced when editing, updated by child results, and read on save.
     */
    var bleTimingBean = BleTimingBean()
    private val isAdd by lazy {
        intent.getBooleanExtra("isAdd", true)
    }

    override fun getSetLayoutId(): Int {
        return R.layout.activity_setting_timing_config
    }

    @SuppressLint("SetTextI18n")
    override fun initView() {
        super.initView()
        // Registered here so replies to a save reach onEvent; the matching unregister is in
        // sonActivityOnDestroy.
        EventBus.getDefault().register(this)
        rlSetTiming.findViewById<TextView>(com.feng.ktcurtainscontroller.R.id.tvItemName).text = getString(R.string.set_timing)

        rlSetTiming.setOnClickListener {
            startActivityForResult<SettingTimingTimeSetActivity>(TimeSet_Request, "bleTimingBean" to bleTimingBean)
        }

        // A new entry starts the fragment UI at 0, while an edit shows the stored device position;
        // if bleSetNormalBean is null, the default bean stays.
        if (isAdd) {
            getControlFragment()?.notifyDeviceUi(0)
        } else {
            bleSetNormalBean?.let { bleSetNormalBean ->
                bleTimingBean = bleSetNormalBean.timingList[timingPosition - 1]
                getControlFragment()?.notifyDeviceUi(bleTimingBean.timingDevicePosition!!)
            }
        }

        rlAgain.setOnClickListener {
            startActivityForResult<SettingTimingWeekOfDayAcivity>(DayOfWeek_Requst, "bleTimingBean" to bleTimingBean)
        }

        // Checked only when every weekday flag is true; an empty list also yields true.
        acbEveryDay.isChecked = bleTimingBean.dayOfWeekList.all { it }
        rlAgain.visibility = if (acbEveryDay.isChecked) View.INVISIBLE else View.VISIBLE
        // INVISIBLE rather than GONE, so the repeat row keeps its space in the layout.
        acbEveryDay.setOnCheckedChangeListener { _, isChecked -> rlAgain.visibility = if (isChecked) View.INVISIBLE else View.VISIBLE }
        rlAgain.findViewById<TextView>(com.feng.ktcurtainscontroller.R.id.tvItemName).text = getString(R.string.again)
    }

    override fun sonActivityOnDestroy() {
        super.sonActivityOnDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun initToolbar() {
        super.initToolbar()
        ivRight.visibility = View.GONE

        tvCancel.setOnClickListener { finish() }
        tvSave.setOnClickListener {
            bleTimingBean.run {
                timingDevicePosition = getControlFragment()?.currentProgress
                // Every-day overrides individual weekday choices, so this path always passes the
                // check below.
                if (acbEveryDay.isChecked) {
                    dayOfWeekList.indices.forEach { dayOfWeekList[it] = true }
                }

                // With no weekday selected, the user gets a hint and no command is sent.
                if (!dayOfWeekList.contains(true)) {
                    Toast.makeText(this@SettingTimingConfigActivity, getString(R.string.timingAgainHint), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // payload: timing slot, 0, state, device position, weekday bits, hour, minute
                AgreementCommand.sendTimingCommand(bleSetNormalBean!!.bleDevice, byteArrayOf(timingPosition.toByte(), 0, if (timingState) 1 else 0, getControlFragment()?.currentProgress!!.toByte(), ByteUtils.boolean8BitToByte(dayOfWeekList), hour.toByte(), minute.toByte()))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are copied only on RESULT_OK, so a cancelled child screen leaves the bean
        // unchanged. A missing hour or minute throws a NullPointerException.
        when (requestCode) {
            DayOfWeek_Requst -> {
                if (resultCode == Activity.RESULT_OK) {
                    bleTimingBean.dayOfWeekList = data?.getParcelableExtra<BleTimingBean>("bleTimingBean")!!.dayOfWeekList
                }
            }
            TimeSet_Request -> {
                if (resultCode == Activity.RESULT_OK) {
                    bleTimingBean.hour = data?.getParcelableExtra<BleTimingBean>("bleTimingBean")?.hour ?: throw NullPointerException()
                    bleTimingBean.minute = data.getParcelableExtra<BleTimingBean>("bleTimingBean")?.minute
                            ?: throw NullPointerException()
                }
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(notifyDeviceRequestEvent: NotifyDeviceRequestEvent) {
        // Ignores notifications from any device whose MAC differs from the one being configured.
        if (notifyDeviceRequestEvent.bleDevice.mac != bleSetNormalBean!!.bleDevice.mac) return
        // Byte 3 carries the outcome: success sets RESULT_OK and finishes, failure shows a toast,
        // and any other value is only logged.
        if (notifyDeviceRequestEvent.data[1] == activitySetType) {
            if (notifyDeviceRequestEvent.data[3] == Contact.command_Notify_Content_Succese) {
                // The result is set before finishing, so the caller sees RESULT_OK.
                setResult(Activity.RESULT_OK)
                AppManager.getAppManager().finishActivity()
            } else if (notifyDeviceRequestEvent.data[3] == Contact.command_Notify_Content_Failure) {
                Toast.makeText(this, getString(R.string.error_Hint1), Toast.LENGTH_SHORT).show()
            } else {
                Log.i("BaseSettingActivity", "检查notify回传的数据是否出错！")
            }
        }
    }
}
