/*
 * Finds the device named by the "bleDeviceMac" extra among the connected devices and asks it for
 * its settings on each resume. It then rebuilds a column of rows: one per settings screen, one per
 * stored timing, and a final row for adding a timing. The screen listens on the event bus from
 * init until onDestroy and redraws the rows when a NotifyDeviceRequestEvent arrives for the same
 * MAC. Every row passes the same BleSetNormalBean, with the activity title as "lastActivity".
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseActivity
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.event.NotifyDeviceRequestEvent
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.season.SettingSeasonSwitchActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.timing.SettingTimingConfigActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

/** The settings of the connected device "bleDeviceMac": a row a settings screen and a row a timing. */
class MainSettingActivity : BaseActivity() {
    private val bleDeviceMac by lazy { intent.getStringExtra("bleDeviceMac") }

    /**
     * The lookup runs once, on first use. If the device is not connected at that moment, this
     * stays null for the life of the screen, so no query is sent and no rows are drawn.
     */
    private val bleSetNormalBean: BleSetNormalBean? by lazy {
        BleUtils.connectedBleList.firstOrNull { it.bleDevice.mac == bleDeviceMac }?.let {
            BleSetNormalBean.CREATOR.findBleSerNormalBean(it.bleDevice)
        }
    }

    override fun getSetLayoutId(): Int = R.layout.activity_main_setting

    override fun init() {
        super.init()
        // Registration is what lets onEvent receive anything, and it is paired with the unregister
        // call in onDestroy.
        EventBus.getDefault().register(this)
    }

    override fun initToolbar() {
        super.initToolbar()
        findViewById<View>(R.id.ivRight).visibility = View.GONE
        findViewById<View>(R.id.tvCancel).visibility = View.GONE
        findViewById<View>(R.id.tvSave).visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // The device's reply arrives later as a NotifyDeviceRequestEvent, which redraws the rows
        // through onEvent.
        bleSetNormalBean?.let { AgreementCommand.sendFindSetCommand(it.bleDevice) }
        // These rows show what the bean holds now; they are drawn again once the query's answer
        // comes in.
        refreshRows()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /** Reports from the device change the timings, so the rows are built again. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(notifyDeviceRequestEvent: NotifyDeviceRequestEvent) {
        // Events from other connected devices are ignored.
        if (notifyDeviceRequestEvent.bleDevice.mac == bleDeviceMac) refreshRows()
    }

    private fun refreshRows() {
        val llSettingRows = findViewById<LinearLayout>(R.id.llSettingRows)
        // The old rows are cleared first so that each refresh does not append duplicates. The
        // clearing happens before the null check, so a missing bean leaves the list empty.
        llSettingRows.removeAllViews()
        val bean = bleSetNormalBean ?: return
        // Inflates one row with the given label, wires the tap to open, and appends it to the
        // list.
        fun row(name: String, open: () -> Unit) {
            val row = LayoutInflater.from(this).inflate(R.layout.item_setting_more, llSettingRows, false)
            row.findViewById<TextView>(R.id.tvItemName).text = name
            row.setOnClickListener { open() }
            llSettingRows.addView(row)
        }
        val frequently = Contact.command_Head_Type_FrequentlySet
        row(getString(R.string.deviceType)) { startActivity<SettingDeviceTypeActivity>("bleSetNormalBean" to bean, "lastActivity" to title, "activitySetType" to frequently) }
        row(getString(R.string.directionSwitch)) { startActivity<SettingDirectionSwitchActivity>("bleSetNormalBean" to bean, "lastActivity" to title, "activitySetType" to frequently) }
        row(getString(R.string.settingTop)) { startActivity<SettingLimitActivity>("bleSetNormalBean" to bean, "lastActivity" to title, "limitMode" to SettingLimitActivity.top) }
        row(getString(R.string.settingBottom)) { startActivity<SettingLimitActivity>("bleSetNormalBean" to bean, "lastActivity" to title, "limitMode" to SettingLimitActivity.bottom) }
        row(getString(R.string.operationSwitch)) { startActivity<SettingOperationSwitchActivity>("bleSetNormalBean" to bean, "lastActivity" to title, "activitySetType" to frequently) }
        row(getString(R.string.speed)) { startActivity<SettingSpeedActivity>("bleSetNormalBean" to bean, "lastActivity" to title, "activitySetType" to frequently) }
        row(getString(R.string.season)) { startActivity<SettingSeasonSwitchActivity>("bleSetNormalBean" to bean, "lastActivity" to title) }
        // Slots are numbered from 1. With two timings, the rows read timing 1 and timing 2, and
        // the add row below passes timingPosition 3.
        for (slot in 1..bean.timingList.size) {
            row(getString(R.string.timing) + " $slot") {
                // isAdd false tells the config screen that it edits an existing slot rather than
                // appending one.
                startActivity<SettingTimingConfigActivity>("bleSetNormalBean" to bean, "lastActivity" to title, "isAdd" to false,
                        "timingPosition" to slot, "activitySetType" to Contact.command_Head_Type_Timing)
            }
        }
        row(getString(R.string.add_timing)) {
            startActivity<SettingTimingConfigActivity>("bleSetNormalBean" to bean, "lastActivity" to title, "isAdd" to true,
                    "timingPosition" to bean.timingList.size + 1, "activitySetType" to Contact.command_Head_Type_Timing)
        }
    }
}
