/*
 * Starts the Bluetooth service when the screen is set up. On every resume it lists the devices
 * saved in the database, one row per device showing its name and MAC, and tapping a row opens the
 * guide screen for that MAC. The right toolbar icon asks the running service to scan again and
 * then opens the scan screen. The list is rebuilt on each resume, so devices saved on other
 * screens appear when the user comes back.
 */
package com.example.feng.ktcurtainscontroller.ui

import android.content.Intent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseActivity
import com.example.feng.ktcurtainscontroller.service.BluetoothService
import com.example.feng.ktcurtainscontroller.tool.SqlTools
import com.example.feng.ktcurtainscontroller.ui.moudle.timely.GuidePagerActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.timely.TimelyScanActivity
import org.jetbrains.anko.startActivity

/** The saved devices; ivRight scans for new ones. */
class MainActivity : BaseActivity() {
    override fun getSetLayoutId(): Int = R.layout.activity_main

    override fun init() {
        super.init()
        // The ivRight handler reaches the scanner only through this service's instance, and it
        // skips the rescan while getInstance() returns null.
        startService(Intent(this, BluetoothService::class.java))
    }

    override fun initToolbar() {
        super.initToolbar()
        findViewById<View>(R.id.rlLeftButton).visibility = View.GONE
        findViewById<View>(R.id.tvCancel).visibility = View.GONE
        findViewById<View>(R.id.tvSave).visibility = View.GONE
        findViewById<ImageView>(R.id.ivRight).setOnClickListener {
            BluetoothService.getInstance()?.bleUtils?.againScan()
            startActivity<TimelyScanActivity>("lastActivity" to title)
        }
    }

    override fun onResume() {
        super.onResume()
        // toList makes a snapshot here, so the positions in the click handler keep matching the
        // adapter's rows until the next resume rebuilds both.
        val devices = SqlTools.loadSaveBleDeviceList(this).toList()
        val lvDevice = findViewById<ListView>(R.id.lvDevice)
        lvDevice.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, devices.map { "${it.bleName}  ${it.bleMac}" })
        // position indexes devices directly, because the adapter's strings were mapped from that
        // same list in the same order.
        lvDevice.setOnItemClickListener { _, _, position, _ ->
            startActivity<GuidePagerActivity>("bleDeviceMac" to devices[position].bleMac, "lastActivity" to title)
        }
    }
}
