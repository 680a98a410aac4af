/*
 * Lets the user set, for one season (summer or winter) and one mode (open or close), a light level
 * step on a seek bar and whether light level control is on, then returns both to the caller. The
 * season and mode come from intent extras. The season's stored byte holds the open level in its
 * high nibble and the close level in its low nibble. initView asks the device for its current
 * illuminance, splits the stored byte, positions the seek bar and wires the switch. On OK it
 * rebuilds the byte, replacing only the active mode's nibble, and returns it with the switch state
 * as the activity result.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting.season

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.util.SparseArray
import android.view.View
import android.widget.Switch
import android.widget.TextView

import com.bronze.kutil.AppManager
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseSettingActivity
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.event.BleIllminanceEvent
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.xw.repo.BubbleSeekBar

import kotlinx.android.synthetic.main.activity_setting_season_level.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SettingSeasonLightLevelActivity : BaseSettingActivity() {
    /**
     * Seek bar step for the active mode. initSwitch reads it as lightLevelArray[currentLevel-1],
     * so it must be between 1 and 9 when the switch starts checked.
     */
    var currentLevel = 0/*当前级别*/
    val switchLight by lazy {
        findViewById<View>(R.id.rlSwtchLight).findViewById<Switch>(com.feng.ktcurtainscontroller.R.id.switchItem)
    }
    /**
     * Stored open and close nibbles of the season's byte. They are kept so that OK rewrites only
     * the active mode's half. Both stay 1 if the season type is unknown.
     */
    var initOpenLevel = 1
    var initCloseLevel = 1
    val seasonType by lazy {
        intent.getIntExtra("seasonType", SettingSeasonSwitchActivity.SUMMER_TYPE)
    }
    val lightLevelMode by lazy {
        intent.getIntExtra("lightLevelMode", SettingSeasonSetActivity.Season_Open_Mode)
    }

    companion object {
        /**
         * Lux shown for each seek bar step: step n displays lightLevelArray[n-1], so steps 1 to 9
         * map here.
         */
        val lightLevelArray = arrayOf(20,100,200,300,500,800,1000,2000,5000)
    }

    override fun getSetLayoutId(): Int{
        return R.layout.activity_setting_season_level
    }

    override fun init() {
        super.init()
    }

    override fun initView() {
        super.initView()
        // The reply arrives later through onEvent and fills tvIlluminance.
        AgreementCommand.sendBleCommand(bleSetNormalBean.bleDevice,Contact.command_Head_current_Illuminance,byteArrayOf(Contact.command_Send_Content_findLightLevel))
        // The order matters. initLevelSeekBar sets currentLevel before initSwitch uses it to build
        // the lux label.
        initLevelData(seasonType)
        initLevelSeekBar()
        initSwitch()
        tvOK.setOnClickListener {
            currentLevel = bbsLevel.progress
            // This starting value stays only when lightLevelMode matches neither branch below.
            var lightLevel: Byte =17
            when(lightLevelMode){
                SettingSeasonSetActivity.Season_Open_Mode ->{
                    // Example: open mode, progress 5, stored close nibble 3 gives (5 shl 4) or 3 =
                    // 0x53 = 83.
                    lightLevel = (currentLevel.shl(4) or initCloseLevel).toByte()
                }
                SettingSeasonSetActivity.Season_Close_Mode ->{
                    // Close mode keeps the stored open nibble in the high four bits and puts the
                    // chosen step in the low four.
                    lightLevel = (initOpenLevel.shl(4) or currentLevel).toByte()
                }
            }
            // The level byte is returned even when the switch is off; the caller receives both
            // extras.
            Intent().apply {
                putExtra("lightLevelSwitch",switchLight.isChecked)
                putExtra("lightLevel",lightLevel)
                setResult(Activity.RESULT_OK,this)
                finish()
            }
        }
    }

    override fun initToolbar() {
        super.initToolbar()
        ivRight.visibility = View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    @SuppressLint("SetTextI18n")
    private fun initLevelSeekBar() {
        when (seasonType) {
            SettingSeasonSwitchActivity.SUMMER_TYPE -> {
                // Example: a stored 0x53 splits into openLevel 5 and closeLevel 3.
                val openLevel = (bleSetNormalBean.summerLightLevel.toInt() and 0xf0).shr(4)
                val closeLevel = bleSetNormalBean.summerLightLevel.toInt() and 0x0f
                // Reads the extra again rather than using lightLevelMode; both use the same
                // default.
                when (intent.getIntExtra("lightLevelMode", SettingSeasonSetActivity.Season_Open_Mode)) {
                    SettingSeasonSetActivity.Season_Open_Mode -> {
                        currentLevel = openLevel
                    }
                    SettingSeasonSetActivity.Season_Close_Mode -> {
                        currentLevel = closeLevel
                    }
                }
            }
            SettingSeasonSwitchActivity.WINTER_TYPE -> {
                val openLevel = (bleSetNormalBean.winterLightLevel.toInt() and 0xf0).shr(4)
                val closeLevel = bleSetNormalBean.winterLightLevel.toInt() and 0x0f
                when (intent.getIntExtra("lightLevelMode", SettingSeasonSetActivity.Season_Open_Mode)) {
                    SettingSeasonSetActivity.Season_Open_Mode -> {
                        currentLevel = openLevel
                    }
                    SettingSeasonSetActivity.Season_Close_Mode -> {
                        currentLevel = closeLevel
                    }
                }
            }
        }
        bbsLevel.setProgress(currentLevel)
        // Reads the value back, so currentLevel holds what the bar reports after setProgress.
        currentLevel = bbsLevel.progress
        // Replaces the section labels with weak, soft and strong at sections 0, 2 and 4.
        bbsLevel.setCustomSectionTextArray(object :BubbleSeekBar.CustomSectionTextArray{
            override fun onCustomize(sectionCount: Int, array: SparseArray<String>): SparseArray<String> {
                array.clear()
                array.put(0,getString(R.string.weak))
                array.put(2,getString(R.string.soft))
                array.put(4,getString(R.string.strong))
                return array
            }
        })
        bbsLevel.onProgressChangedListener = object : BubbleSeekBar.OnProgressChangedListener {
            override fun getProgressOnActionUp(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float) {
            }
            override fun onProgressChanged(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {
                // Only drags by the user update the label and currentLevel. The setProgress call
                // above leaves them to initSwitch.
                if (fromUser){
                    // Example: progress 3 shows lightLevelArray[2], which is 200 lux.
                    findViewById<View>(R.id.rlSwtchLight).findViewById<TextView>(com.feng.ktcurtainscontroller.R.id.tvItemName).text = getString(R.string.lightLevel)+":${lightLevelArray[progress-1]} lux"
                    currentLevel = progress
                }
            }

            override fun getProgressOnFinally(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {

            }
        }
    }

    /**
     * Splits the season's byte the same way initLevelSeekBar does. These values are kept for
     * rebuilding the byte on OK.
     */
    fun initLevelData(seasonType :Int){
        when (seasonType) {
            SettingSeasonSwitchActivity.SUMMER_TYPE -> {
                initOpenLevel = (bleSetNormalBean.summerLightLevel.toInt() and 0xf0).shr(4)
                initCloseLevel = bleSetNormalBean.summerLightLevel.toInt() and 0x0f
            }
            SettingSeasonSwitchActivity.WINTER_TYPE -> {
                initOpenLevel = (bleSetNormalBean.winterLightLevel.toInt() and 0xf0).shr(4)
                initCloseLevel = bleSetNormalBean.winterLightLevel.toInt() and 0x0f
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun initSwitch() {
        // The caller's extra gives the starting state; without it the switch starts off and the
        // controls are hidden.
        switchLight.isChecked = intent.getBooleanExtra("lightLevelSwitch", false)
        if (!switchLight.isChecked) {
            findViewById<View>(R.id.rlSwtchLight).findViewById<TextView>(com.feng.ktcurtainscontroller.R.id.tvItemName).text = getString(R.string.lightLevel)
            bbsLevel.visibility = View.GONE
            llLevel.visibility = View.GONE
        } else {
            bbsLevel.visibility = View.VISIBLE
            findViewById<View>(R.id.rlSwtchLight).findViewById<TextView>(com.feng.ktcurtainscontroller.R.id.tvItemName).text = getString(R.string.lightLevel)+":${lightLevelArray[currentLevel-1]} lux"
            llLevel.visibility = View.VISIBLE
        }
        // Unlike the initial setup, toggling also shows or hides tvLightTitle.
        switchLight.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                findViewById<View>(R.id.rlSwtchLight).findViewById<TextView>(com.feng.ktcurtainscontroller.R.id.tvItemName).text = getString(R.string.lightLevel)+":${lightLevelArray[currentLevel-1]} lux"
                tvLightTitle.visibility = View.VISIBLE
                bbsLevel.visibility = View.VISIBLE
                llLevel.visibility = View.VISIBLE
            } else {
                findViewById<View>(R.id.rlSwtchLight).findViewById<TextView>(com.feng.ktcurtainscontroller.R.id.tvItemName).text = getString(R.string.lightLevel)
                tvLightTitle.visibility = View.GONE
                bbsLevel.visibility = View.GONE
                llLevel.visibility = View.GONE
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(bleIllminanceEvent: BleIllminanceEvent) {
        bleIllminanceEvent.let {
            // Applies only to events from this device, and only while AppManager reports this
            // activity as the current one.
            if (it.bleDevice.mac == bleSetNormalBean.bleDevice.mac&&localClassName== AppManager.getAppManager().currentActivity().localClassName){
                tvIlluminance.text = getIllminance(it.currentLightLevel)
            }
        }
    }

    /**
     * Maps steps 1–3 to weak, 4–6 to soft and 7–9 to strong. Any other value, such as 0 or 10,
     * falls back to weak.
     */
    fun getIllminance(currentLightLevel : Int):String{
        when(currentLightLevel){
            1,2,3->{
                return getString(R.string.weak)
            }
            4,5,6->{
                return getString(R.string.soft)
            }
            7,8,9->{
                return getString(R.string.strong)
            }
            else->{
                return getString(R.string.weak)
            }
        }
    }
}
