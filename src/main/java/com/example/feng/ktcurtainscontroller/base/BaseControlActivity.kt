package com.example.feng.ktcurtainscontroller.base

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.ui.fragment.ControlFragment

/** A screen with the position picker (R.id.controlFragment) for a device whose bean may come in the intent. */
abstract class BaseControlActivity : BaseActivity() {
    val bleSetNormalBean: BleSetNormalBean? by lazy { intent.getParcelableExtra<BleSetNormalBean>("bleSetNormalBean") }

    fun getControlFragment(): ControlFragment? =
            supportFragmentManager.findFragmentById(R.id.controlFragment) as ControlFragment?

    open fun sonActivityOnDestroy() {}

    override fun onDestroy() {
        super.onDestroy()
        sonActivityOnDestroy()
    }
}
