/*
 * Lets the user edit the light-triggered settings of one season, summer or winter, and send them
 * over BLE. The season comes from the "seasonType" extra, and the values live in the shared
 * bleSetNormalBean. Each row in initView opens a child screen for a result. onActivityResult then
 * writes the returned hour, minute, packed light-level byte or switch flag back into the bean and
 * refreshes that row's text. The two flags openLightSwitch and closeLightSwitch are set from the
 * stored state byte by initStateChanged, and getSwitchStateByte turns them back into that byte.
 * Saving checks the packed levels, then sends an eight-byte payload taken from the bean.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting.season

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseSettingActivity
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.remote.Contact

import kotlinx.android.synthetic.main.activity_setting_season_set.*
import org.jetbrains.anko.startActivityForResult

class SettingSeasonSetActivity : BaseSettingActivity() {
    //符合条件的打开开关
    var openLightSwitch: Boolean = false
    //符合条件的关闭开关
    var closeLightSwitch: Boolean = false
    /**
     * Request codes for the child screens. Each code is also passed as the "timeMode" or
     * "lightLevelMode" extra, and onActivityResult branches on it to know which bean fields the
     * returned values belong to.
     */
    companion object {
        val Season_Start_Mode = 1 //开始时间
        val Season_End_Mode = 2 //结束时间
        val Season_Open_Mode = 3 //开光照等级
        val Season_Close_Mode = 4 //关光照等级
    }

    /**
     * Defaults to summer when the extra is absent. A value that is neither known type takes the
     * winter side of the two-way choices (title, master switch, payload) but runs neither branch
     * of the if/else-if chains.
     */
    val seasonType by lazy { intent.getIntExtra("seasonType", SettingSeasonSwitchActivity.SUMMER_TYPE) }
    /**
     * Every row layout reuses the same child ids (tvSettingState, tvItemName, switchItem), so each
     * view is looked up inside its own row. Lazy defers the lookup until first use, after the
     * layout exists.
     */
    val tvOpenLightState by lazy { rlOpenLightSwitch.findViewById<TextView>(com.feng.ktcurtainscontroller.R.id.tvSettingState) }
    val tvCloseLightState by lazy { rlCloseLightSwitch.findViewById<TextView>(com.feng.ktcurtainscontroller.R.id.tvSettingState) }
    val tvStarTimeState by lazy { rlStartTime.findViewById<TextView>(com.feng.ktcurtainscontroller.R.id.tvSettingState) }
    val tvEndTimeState by lazy { rlEndTime.findViewById<TextView>(com.feng.ktcurtainscontroller.R.id.tvSettingState) }
    val switchAllSeason by lazy { rlSeasonAllSiwtch.findViewById<Switch>(com.feng.ktcurtainscontroller.R.id.switchItem) }
    /**
     * Supplies this screen's layout id to BaseSettingActivity through the override.
     */
    override fun getSetLayoutId() = R.layout.activity_setting_season_set

    override fun initToolbar() {
        super.initToolbar()
        tvTitle.text = getString(if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) R.string.summer else R.string.winter)
        ivRight.visibility = View.GONE
        tvCancel.setOnClickListener { finish() }
        tvSave.setOnClickListener {
            //判断多少打开光照强度等级符合条件
            if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) {
                // The state byte is stored before the check below runs, so a save that is rejected
                // still leaves the new switch combination in the bean.
                bleSetNormalBean.summerLightSeasonState = getSwitchStateByte()
                // The level byte packs two 4-bit levels: the high nibble is the open level and the
                // low nibble is the close level. In summer, with both switches on, saving is
                // blocked when open >= close. For example, 0x53 gives open 5 and close 3 and is
                // refused, while 0x35 passes.
                if (((bleSetNormalBean.summerLightLevel.toInt() and 0xF0) shr 4) >= (bleSetNormalBean.summerLightLevel.toInt() and 0x0F)
                        && openLightSwitch && closeLightSwitch) {
                    Toast.makeText(this, getString(R.string.SummerLightHint), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

            } else if (seasonType == SettingSeasonSwitchActivity.WINTER_TYPE) {
                bleSetNormalBean.winterLightSeasonState = getSwitchStateByte()
                // Winter uses the opposite rule: with both switches on, saving is blocked when
                // open <= close. So 0x35 is refused and 0x53 passes.
                if (((bleSetNormalBean.winterLightLevel.toInt() and 0xF0) shr 4) <= (bleSetNormalBean.winterLightLevel.toInt() and 0x0F)
                        && openLightSwitch && closeLightSwitch) {
                    Toast.makeText(this, getString(R.string.winterLightHint), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

            }
            // Payload order is season type, master switch (1 or 0), state byte, packed levels,
            // start hour, start minute, end hour, end minute. The Int hours and minutes are
            // narrowed with toByte, which keeps 0–59 unchanged.
            AgreementCommand.sendChangeSeasonCommand(bleSetNormalBean.bleDevice ,
                    byteArrayOf(seasonType.toByte() , if (switchAllSeason.isChecked) 0x01 else 0x00
                            ,getSwitchStateByte(),if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) bleSetNormalBean.summerLightLevel else bleSetNormalBean.winterLightLevel,
                            (if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) bleSetNormalBean.summerLightStartHour else bleSetNormalBean.winterLightStartHour).toByte()
                            ,(if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) bleSetNormalBean.summerLightStartMinute else bleSetNormalBean.winterLightStartMinute).toByte()
                            ,(if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) bleSetNormalBean.summerLightEndHour else bleSetNormalBean.winterLightEndHour).toByte()
                            ,(if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) bleSetNormalBean.summerLightEndMinute else bleSetNormalBean.winterLightEndMinute).toByte()))
        }
    }

    override fun initView() {
        super.initView()
        // Runs first so the dependent rows are shown or hidden to match the stored master switch
        // before they are wired up.
        initAllSwitch()
        rlOpenLightSwitch.findViewById<TextView>(com.feng.ktcurtainscontroller.R.id.tvItemName).text = getString(R.string.season_openLevel)
        rlCloseLightSwitch.findViewById<TextView>(com.feng.ktcurtainscontroller.R.id.tvItemName).text = getString(R.string.season_closeLevel)
        rlStartTime.findViewById<TextView>(com.feng.ktcurtainscontroller.R.id.tvItemName).text = getString(R.string.start_time)
        rlEndTime.findViewById<TextView>(com.feng.ktcurtainscontroller.R.id.tvItemName).text = getString(R.string.end_time)
        rlAllTime.findViewById<TextView>(com.feng.ktcurtainscontroller.R.id.tvItemName).text = getString(R.string.all_time)
        rlAllTime.findViewById<ImageView>(R.id.ivMore).visibility = View.GONE
        // Sets the current season's window to 00:00–23:59 in the bean and redraws both time rows.
        // Nothing reaches the device until Save.
        rlAllTime.setOnClickListener {
            if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) {
                bleSetNormalBean.summerLightStartHour = 0
                bleSetNormalBean.summerLightStartMinute = 0
                bleSetNormalBean.summerLightEndHour = 23
                bleSetNormalBean.summerLightEndMinute = 59
            } else if (seasonType == SettingSeasonSwitchActivity.WINTER_TYPE) {
                bleSetNormalBean.winterLightStartHour = 0
                bleSetNormalBean.winterLightStartMinute = 0
                bleSetNormalBean.winterLightEndHour = 23
                bleSetNormalBean.winterLightEndMinute = 59
            }
            refreshTimeChanged(seasonType)
        }
        // The child gets the current flag, the mode, the season and the bean. Its answer comes
        // back through onActivityResult under Season_Open_Mode.
        rlOpenLightSwitch.setOnClickListener { startActivityForResult<SettingSeasonLightLevelActivity>(Season_Open_Mode, "lightLevelSwitch" to openLightSwitch,
                "lightLevelMode" to Season_Open_Mode,"seasonType" to seasonType,"bleSetNormalBean" to bleSetNormalBean,
                "lastActivity" to  tvTitle.text.toString()) }
        rlCloseLightSwitch.setOnClickListener { startActivityForResult<SettingSeasonLightLevelActivity>(Season_Close_Mode, "lightLevelSwitch" to closeLightSwitch,
                "lightLevelMode" to Season_Close_Mode ,"seasonType" to seasonType,"bleSetNormalBean" to bleSetNormalBean,
                "lastActivity" to  tvTitle.text.toString()) }
        rlStartTime.setOnClickListener {
            startActivityForResult<SettingSeasonTimeSetActivity>(Season_Start_Mode, "timeMode" to Season_Start_Mode,"seasonType" to seasonType,"bleSetNormalBean" to bleSetNormalBean,
                    "lastActivity" to  tvTitle.text.toString())
        }
        rlEndTime.setOnClickListener {
            startActivityForResult<SettingSeasonTimeSetActivity>(Season_End_Mode, "timeMode" to Season_End_Mode,"seasonType" to seasonType,"bleSetNormalBean" to bleSetNormalBean,
                    "lastActivity" to  tvTitle.text.toString())
        }
        // Sets the two flags from the stored state byte and fills the light rows. The time rows
        // are filled on the next line.
        if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) {
            initStateChanged(bleSetNormalBean.summerLightSeasonState)
        } else if (seasonType == SettingSeasonSwitchActivity.WINTER_TYPE) {
            initStateChanged(bleSetNormalBean.winterLightSeasonState)
        }
        refreshTimeChanged(seasonType)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK results are applied, so a cancelled child changes nothing. The data!!
        // calls below require every OK result to carry an intent.
        if (resultCode == Activity.RESULT_OK) {
            if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) {
                if (requestCode == Season_Start_Mode) {
                    // A missing hour or minute extra becomes 0.
                    bleSetNormalBean.summerLightStartHour = data!!.getIntExtra("hour", 0)
                    bleSetNormalBean.summerLightStartMinute = data.getIntExtra("minute", 0)
                    refreshTimeChanged(seasonType)
                } else if (requestCode == Season_End_Mode) {
                    bleSetNormalBean.summerLightEndHour = data!!.getIntExtra("hour", 0)
                    bleSetNormalBean.summerLightEndMinute = data.getIntExtra("minute", 0)
                    refreshTimeChanged(seasonType)
                } else if (requestCode == Season_Open_Mode) {
                    // The open and close screens both return the whole packed level byte into the
                    // same field. The default 0x11 means level 1 in both nibbles.
                    bleSetNormalBean.summerLightLevel = data!!.getByteExtra("lightLevel", 0x11.toByte())
                    openLightSwitch = data.getBooleanExtra("lightLevelSwitch", false)
                    refreshStateChanged()
                } else if (requestCode == Season_Close_Mode) {
                    bleSetNormalBean.summerLightLevel = data!!.getByteExtra("lightLevel", 0x11.toByte())
                    closeLightSwitch = data.getBooleanExtra("lightLevelSwitch", false)
                    refreshStateChanged()
                }
            } else if (seasonType == SettingSeasonSwitchActivity.WINTER_TYPE) {
                if (requestCode == Season_Start_Mode) {
                    bleSetNormalBean.winterLightStartHour = data!!.getIntExtra("hour", 0)
                    bleSetNormalBean.winterLightStartMinute = data.getIntExtra("minute", 0)
                    refreshTimeChanged(seasonType)
                } else if (requestCode == Season_End_Mode) {
                    bleSetNormalBean.winterLightEndHour = data!!.getIntExtra("hour", 0)
                    bleSetNormalBean.winterLightEndMinute = data.getIntExtra("minute", 0)
                    refreshTimeChanged(seasonType)
                } else if (requestCode == Season_Open_Mode) {
                    openLightSwitch = data!!.getBooleanExtra("lightLevelSwitch", false)
                    bleSetNormalBean.winterLightLevel = data.getByteExtra("lightLevel", 0x11.toByte())
                    refreshStateChanged()
                } else if (requestCode == Season_Close_Mode) {
                    bleSetNormalBean.winterLightLevel = data!!.getByteExtra("lightLevel", 0x11.toByte())
                    closeLightSwitch = data.getBooleanExtra("lightLevelSwitch", false)
                    refreshStateChanged()
                }
            }
        }
    }

    /**
     * The checked state is set before the listener is attached, so this initial set does not write
     * back into the bean.
     */
    fun initAllSwitch() {
        rlSeasonAllSiwtch.findViewById<TextView>(com.feng.ktcurtainscontroller.R.id.tvItemName).text = getString(R.string.isOpenSeason)
        switchAllSeason.isChecked = if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) bleSetNormalBean.summerSeasonState else bleSetNormalBean.winterSeasonState
        refreshSonView(switchAllSeason.isChecked)
        // A toggle shows or hides the dependent rows and stores the flag in the bean at once. It
        // is sent only when Save is pressed.
        switchAllSeason.setOnCheckedChangeListener { _, isChecked ->
            refreshSonView(isChecked)
            if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) {
                bleSetNormalBean.summerSeasonState = isChecked
            } else {
                bleSetNormalBean.winterSeasonState = isChecked
            }
        }
    }


    /**
     * llSeasonSonControl holds the rows that only matter while the season is on, so turning the
     * season off hides them with GONE.
     */
    fun refreshSonView(isChecked: Boolean) {
        if (isChecked) {
            llSeasonSonControl.visibility = View.VISIBLE
        } else {
            llSeasonSonControl.visibility = View.GONE
        }
    }
    @SuppressLint("SetTextI18n")
    private fun refreshStateChanged() {
        var openLevel = 0
        var closeLevel = 0
        if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) {
            openLevel = (bleSetNormalBean.summerLightLevel.toInt() and 0xF0) shr 4
            closeLevel = bleSetNormalBean.summerLightLevel.toInt() and 0x0F
        } else if (seasonType == SettingSeasonSwitchActivity.WINTER_TYPE) {
            openLevel = (bleSetNormalBean.winterLightLevel.toInt() and 0xF0) shr 4
            closeLevel = bleSetNormalBean.winterLightLevel.toInt() and 0x0F
        }
        if (openLightSwitch) {
            tvOpenLightState.text = getString(R.string.isOpen) + "(${ SettingSeasonLightLevelActivity.lightLevelArray[openLevel.coerceIn(1, 9) - 1]} lux)"
        } else {
            tvOpenLightState.text = getString(R.string.isClose)
        }
        if (closeLightSwitch) {
            tvCloseLightState.text = getString(R.string.isOpen) + "(${SettingSeasonLightLevelActivity.lightLevelArray[closeLevel.coerceIn(1, 9) - 1]} lux)"
        } else {
            tvCloseLightState.text = getString(R.string.isClose)
        }
    }

    /**
     * Maps the four known state bytes to the two flags. An unrecognised byte leaves the flags as
     * they are, which is false on first load, and the rows are then redrawn from them.
     */
    private fun initStateChanged(stateByte: Byte) {
        when (stateByte) {
            Contact.Command_Notify_Content_Season_AllClose -> {
                openLightSwitch = false
                closeLightSwitch = false
            }
            Contact.Command_Notify_Content_Season_Open2Stop_Close2Open -> {
                openLightSwitch = false
                closeLightSwitch = true
            }
            Contact.Command_Notify_Content_Season_Open2Open_Close2Close -> {
                openLightSwitch = true
                closeLightSwitch = false
            }
            Contact.Command_Notify_Content_Season_Open2Open_Close2Open -> {
                openLightSwitch = true
                closeLightSwitch = true
            }
        }
        refreshStateChanged()

    }
    /**
     * Inverse of initStateChanged: each of the four flag combinations maps to one state constant.
     */
    fun getSwitchStateByte(): Byte {
        return when {
            openLightSwitch && closeLightSwitch -> Contact.Command_Notify_Content_Season_Open2Open_Close2Open
            openLightSwitch && !closeLightSwitch -> Contact.Command_Notify_Content_Season_Open2Open_Close2Close
            !openLightSwitch && closeLightSwitch -> Contact.Command_Notify_Content_Season_Open2Stop_Close2Open
            !openLightSwitch && !closeLightSwitch -> Contact.Command_Notify_Content_Season_AllClose
            else -> Contact.Command_Notify_Content_Season_AllClose
        }
    }

    @SuppressLint("SetTextI18n")
    fun refreshTimeChanged(seasonType: Int) {
        if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) {
            tvStarTimeState.text = "${add0(bleSetNormalBean.summerLightStartHour)}:${add0(bleSetNormalBean.summerLightStartMinute)}"
            tvEndTimeState.text = "${add0(bleSetNormalBean.summerLightEndHour)}:${add0(bleSetNormalBean.summerLightEndMinute)}"
        } else if (seasonType == SettingSeasonSwitchActivity.WINTER_TYPE) {
            tvStarTimeState.text = "${add0(bleSetNormalBean.winterLightStartHour)}:${add0(bleSetNormalBean.winterLightStartMinute)}"
            tvEndTimeState.text = "${add0(bleSetNormalBean.winterLightEndHour)}:${add0(bleSetNormalBean.winterLightEndMinute)}"
        }
    }

    /**
     * Pads values below 10 with a leading zero, so 7 becomes "07" while 23 stays "23".
     */
    private fun add0(data: Int): String {
        if (data < 10) {
            return "0$data"
        }
        return "$data"
    }

}
