/*
 * Lets the user edit the weekdays of a timing record received under the "bleTimingBean" intent
 * extra. initView copies the record's dayOfWeekList into the adapter. Save writes the adapter's
 * list back into that same record and returns the record as RESULT_OK. Cancel finishes without
 * setting a result.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting.timing

import android.app.Activity
import android.content.Intent
import android.view.View
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.adapter.SettingTimingWeekOfDayRecyclerAdapter
import com.example.feng.ktcurtainscontroller.base.BaseActivity
import com.example.feng.ktcurtainscontroller.bean.BleTimingBean
import kotlinx.android.synthetic.main.activity_setting_timing_weekofday.*

//星期
class SettingTimingWeekOfDayAcivity : BaseActivity() {
    override fun getSetLayoutId(): Int {
       return R.layout.activity_setting_timing_weekofday
    }

    var bleTimingBean :BleTimingBean? =null

    val weekOfDayRecyclerAdapter by lazy { SettingTimingWeekOfDayRecyclerAdapter() }
    override fun initView() {
        super.initView()
        // The !! throws when the extra is missing, so bleTimingBean is non-null once this line
        // completes.
        bleTimingBean = intent.getParcelableExtra<BleTimingBean>("bleTimingBean")!!
        rvWeekOfDay.adapter = weekOfDayRecyclerAdapter
        // Clearing before addAll makes the adapter hold exactly the record's days, with nothing
        // left over from earlier contents.
        weekOfDayRecyclerAdapter.dataList.clear()
        bleTimingBean?.let {
            weekOfDayRecyclerAdapter.dataList.addAll(it.dayOfWeekList)
        }
    }

    override fun initToolbar() {
        super.initToolbar()
        ivRight.visibility = View.GONE
        tvCancel.setOnClickListener {
            finish()
        }
        tvSave.setOnClickListener {
            // This stores a reference to the adapter's own list in the record.
            bleTimingBean?.dayOfWeekList = weekOfDayRecyclerAdapter.dataList
            val data = Intent().putExtra("bleTimingBean",bleTimingBean)
            setResult(Activity.RESULT_OK,data)
            finish()
        }
    }
}
