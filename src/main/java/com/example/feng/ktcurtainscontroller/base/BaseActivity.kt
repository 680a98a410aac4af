package com.example.feng.ktcurtainscontroller.base

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView
import com.bronze.kutil.AppManager
import com.example.feng.ktcurtainscontroller.R

/** Sets the layout, then calls init, initToolbar and initView in that order. */
abstract class BaseActivity : AppCompatActivity() {
    abstract fun getSetLayoutId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getSetLayoutId())
        AppManager.getAppManager().addActivity(this)
        init()
        initToolbar()
        initView()
    }

    open fun init() {}

    /** Back closes the screen and names the screen it returns to; the title is the activity's label. */
    open fun initToolbar() {
        findViewById<TextView>(R.id.tvBack)?.text = intent.getCharSequenceExtra("lastActivity")
        findViewById<TextView>(R.id.tvTitle)?.text = title
        findViewById<View>(R.id.rlLeftButton)?.setOnClickListener { finish() }
    }

    open fun initView() {}

    override fun onDestroy() {
        super.onDestroy()
        AppManager.getAppManager().removeActivity(this)
    }
}
