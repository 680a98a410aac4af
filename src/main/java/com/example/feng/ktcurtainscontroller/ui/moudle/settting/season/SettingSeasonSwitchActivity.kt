/*
 * Shows two rows, summer and winter. Each row is labelled open or closed from the state of that
 * season in the inherited bleSetNormalBean. A tap opens SettingSeasonSetActivity with the matching
 * seasonType and the season command type. The state text is set only in initView, so it reflects
 * the bean as it was when the screen was built.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting.season

import android.view.View
import android.widget.TextView
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseSettingActivity
import com.example.feng.ktcurtainscontroller.remote.Contact
import org.jetbrains.anko.startActivity

/** Chooses the summer or the winter light rule. */
class SettingSeasonSwitchActivity : BaseSettingActivity() {
    companion object {
        /**
         * These values are passed as the seasonType extra. SettingSeasonTimeSetActivity treats any
         * value other than SUMMER_TYPE as winter.
         */
        const val SUMMER_TYPE = 0
        const val WINTER_TYPE = 1
    }

    override fun getSetLayoutId(): Int = R.layout.activity_setting_season_switch

    override fun initToolbar() {
        super.initToolbar()
        findViewById<View>(R.id.ivRight).visibility = View.GONE
        findViewById<View>(R.id.tvCancel).visibility = View.GONE
        findViewById<View>(R.id.tvSave).visibility = View.GONE
    }

    override fun initView() {
        super.initView()
        seasonRow(R.id.rlSummer, R.string.summer, SUMMER_TYPE, bleSetNormalBean.summerSeasonState)
        seasonRow(R.id.rlWinter, R.string.winter, WINTER_TYPE, bleSetNormalBean.winterSeasonState)
    }

    private fun seasonRow(rowId: Int, nameId: Int, seasonType: Int, isOpen: Boolean) {
        val row = findViewById<View>(rowId)
        row.findViewById<TextView>(R.id.tvItemName).text = getString(nameId)
        // isOpen is read once per row, at setup.
        row.findViewById<TextView>(R.id.tvSettingState).text = getString(if (isOpen) R.string.isOpen else R.string.isClose)
        row.setOnClickListener {
            startActivity<SettingSeasonSetActivity>("seasonType" to seasonType, "bleSetNormalBean" to bleSetNormalBean,
                    "lastActivity" to title, "activitySetType" to Contact.command_Head_Type_Season)
        }
    }
}
