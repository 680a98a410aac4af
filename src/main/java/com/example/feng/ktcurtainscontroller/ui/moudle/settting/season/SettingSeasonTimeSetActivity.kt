/*
 * Presets a 24-hour time picker with one of four times stored in the inherited bean, chosen by the
 * "seasonType" and "timeMode" extras. On save it returns the picked hour and minute with
 * RESULT_OK. Cancel finishes without setting a result. The bean itself is not changed here, so the
 * caller must apply the returned time.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting.season

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TimePicker
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseSettingActivity

/** Picks the start ("timeMode" 1) or end (2) time of a season's light rule; returns "hour" and "minute". */
class SettingSeasonTimeSetActivity : BaseSettingActivity() {
    override fun getSetLayoutId(): Int = R.layout.activity_time_set

    override fun initView() {
        super.initView()
        // Missing extras default to summer and to the start time. Any other value means winter or
        // end; for example, seasonType 1 with timeMode 2 presets winterLightEndHour and
        // winterLightEndMinute.
        val summer = intent.getIntExtra("seasonType", SettingSeasonSwitchActivity.SUMMER_TYPE) == SettingSeasonSwitchActivity.SUMMER_TYPE
        val start = intent.getIntExtra("timeMode", SettingSeasonSetActivity.Season_Start_Mode) == SettingSeasonSetActivity.Season_Start_Mode
        val timePicker = findViewById<TimePicker>(R.id.tpTime)
        timePicker.setIs24HourView(true)
        bleSetNormalBean.run {
            timePicker.hour = if (summer) { if (start) summerLightStartHour else summerLightEndHour } else { if (start) winterLightStartHour else winterLightEndHour }
            timePicker.minute = if (summer) { if (start) summerLightStartMinute else summerLightEndMinute } else { if (start) winterLightStartMinute else winterLightEndMinute }
        }
    }

    override fun initToolbar() {
        super.initToolbar()
        findViewById<View>(R.id.ivRight).visibility = View.GONE
        findViewById<View>(R.id.tvCancel).setOnClickListener { finish() }
        findViewById<View>(R.id.tvSave).setOnClickListener {
            val timePicker = findViewById<TimePicker>(R.id.tpTime)
            // The caller gets the time only from these two extras, because nothing is written into
            // bleSetNormalBean here.
            setResult(Activity.RESULT_OK, Intent().putExtra("hour", timePicker.hour).putExtra("minute", timePicker.minute))
            finish()
        }
    }
}
