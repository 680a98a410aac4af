/*
 * Edits the time of the BleTimingBean passed in as an extra. The picker starts at the bean's hour
 * and minute, and on save the picked values are written into that bean, which is then sent back as
 * the result. This screen extends BaseActivity rather than the settings base, so it needs nothing
 * besides the "bleTimingBean" extra.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting.timing

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TimePicker
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseActivity
import com.example.feng.ktcurtainscontroller.bean.BleTimingBean

/** Picks the time of a timing; returns the "bleTimingBean" extra with hour and minute set. */
class SettingTimingTimeSetActivity : BaseActivity() {
    /**
     * Because of the !!, the screen fails on first use if the extra is missing.
     */
    private val bleTimingBean by lazy { intent.getParcelableExtra<BleTimingBean>("bleTimingBean")!! }

    override fun getSetLayoutId(): Int = R.layout.activity_time_set

    override fun initView() {
        super.initView()
        val timePicker = findViewById<TimePicker>(R.id.tpTime)
        timePicker.setIs24HourView(true)
        timePicker.hour = bleTimingBean.hour
        timePicker.minute = bleTimingBean.minute
    }

    override fun initToolbar() {
        super.initToolbar()
        findViewById<View>(R.id.ivRight).visibility = View.GONE
        findViewById<View>(R.id.tvCancel).setOnClickListener { finish() }
        findViewById<View>(R.id.tvSave).setOnClickListener {
            val timePicker = findViewById<TimePicker>(R.id.tpTime)
            // The hour and minute are written into the bean before it is put in the result, so the
            // returned "bleTimingBean" carries the new time along with its other fields unchanged.
            bleTimingBean.hour = timePicker.hour
            bleTimingBean.minute = timePicker.minute
            setResult(Activity.RESULT_OK, Intent().putExtra("bleTimingBean", bleTimingBean))
            finish()
        }
    }
}
