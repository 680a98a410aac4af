/*
 * Lets the user pick one of six curtain device types from a grid and sends the choice to the
 * device. Six checkmark images and six clickable rows are paired by array index. initView tags
 * each image with the type code at the same index of Contact.deviceTypeList. A tap on a row passes
 * that code to notifySelectType, which shows only the matching checkmark and stores the code in
 * selectTag. Saving copies selectTag into bleSetNormalBean and sends the bean with
 * AgreementCommand.sendFrequentlySetCommand.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting

import android.graphics.Point
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseSettingActivity
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.remote.Contact

class SettingDeviceTypeActivity : BaseSettingActivity() {

    /**
     * Index order must match selectImageViewGroupList and Contact.deviceTypeList, since initView
     * pairs all three by position; lazy, so findViewById runs on first use inside initView rather
     * than at construction.
     */
    val selectImageViewList: Array<ImageView> by lazy {
        arrayOf(findViewById<ImageView>(R.id.ivSelectBaiye),
                findViewById<ImageView>(R.id.ivSelectChuizhi),
                findViewById<ImageView>(R.id.ivSelectFengchao),
                findViewById<ImageView>(R.id.ivSelectXianggelila),
                findViewById<ImageView>(R.id.ivSelectJuanlian),
                findViewById<ImageView>(R.id.ivSelectRousha))
    }

    val selectImageViewGroupList: Array<LinearLayout> by lazy {
        arrayOf(findViewById<LinearLayout>(R.id.llBaiye),
                findViewById<LinearLayout>(R.id.llChuizhi),
                findViewById<LinearLayout>(R.id.llFengchao),
                findViewById<LinearLayout>(R.id.llXianggelila),
                findViewById<LinearLayout>(R.id.llJuanlian),
                findViewById<LinearLayout>(R.id.llRousha))
    }

    /**
     * Type code of the checkmark now shown; it stays -1 until a code matching some tag is
     * selected.
     */
    var selectTag: Int = -1


    override fun initView() {
        super.initView()

        // Reads Contact.deviceTypeList at indices 0 to 5, so that list needs at least six entries.
        for (i in 0 until selectImageViewList.size) {
            selectImageViewList[i].tag = Contact.deviceTypeList[i]
            selectImageViewGroupList[i].setOnClickListener {
                notifySelectType(selectImageViewList[i].tag as Int)
            }
        }

        // The starting selection comes from the intent extra; a code that matches no tag hides
        // every checkmark and leaves selectTag unchanged.
        notifySelectType(intent.getParcelableExtra<BleSetNormalBean>("bleSetNormalBean").deviceType)

        val screenPoint = Point()
        windowManager.defaultDisplay.getSize(screenPoint)

        //每个类型格子宽为屏宽的一半，高为屏高减去标题栏后的三分之一
        for (x in 0..(findViewById<GridLayout>(R.id.glDeviceType).childCount - 1)) {
            val view = findViewById<GridLayout>(R.id.glDeviceType).getChildAt(x)
            val layoutParams = view.layoutParams
            layoutParams.width = screenPoint.x / 2
            // For a 1080 by 1920 screen and a 168 px toolbar view, each cell becomes 540 wide and
            // (1920 - 168) / 3 = 584 high; the !! calls throw if the toolbar fragment or its view
            // is absent.
            layoutParams.height = (screenPoint.y - supportFragmentManager.findFragmentById(R.id.toolbar)!!.view!!.measuredHeight) / 3
            view.layoutParams = layoutParams
        }

    }


    override fun initToolbar() {
        super.initToolbar()
        findViewById<ImageView>(R.id.ivRight).visibility = View.GONE

        findViewById<TextView>(R.id.tvSave).setOnClickListener {
            // Save sends without finishing; only Cancel and the left button close the screen.
            bleSetNormalBean.deviceType = selectTag
            AgreementCommand.sendFrequentlySetCommand(bleSetNormalBean)
        }

        findViewById<TextView>(R.id.tvCancel).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvTitle).text = title


        findViewById<RelativeLayout>(R.id.rlLeftButton).setOnClickListener {
            finish()
        }

    }

    private fun notifySelectType(deviceType: Int) {
        selectImageViewList.forEach {
            // tag is an Any?, so this compares with equals against the boxed Int and matches by
            // value.
            if (it.tag == deviceType) {
                it.visibility = View.VISIBLE
                selectTag = it.tag as Int
            } else {
                it.visibility = View.GONE
            }
        }
    }

    override fun getSetLayoutId(): Int = R.layout.activity_setting_device_type
}
