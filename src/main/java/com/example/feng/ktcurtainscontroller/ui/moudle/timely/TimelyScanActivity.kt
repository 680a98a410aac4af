/*
 * Lists the Bluetooth devices a scan has found, swapping a progress indicator for the list once it
 * holds at least one entry, and closes with RESULT_OK if the list stays empty too long. initView
 * seeds the adapter from BleUtils.scanDeviceInfoList and starts a background loop that tracks
 * elapsed time. EventBus scan events, delivered on the main thread, rebuild or extend the adapter
 * list, and refreshProgressBar picks which view to show. startScan is shared by the loop and
 * onDestroy, and the EventBus registration made in init is removed in onDestroy.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.timely

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Toast

import com.bronze.kutil.AppManager
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.adapter.TimelyScanDeviceRecyclerAdapter
import com.example.feng.ktcurtainscontroller.base.BaseActivity
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.callback.MyBleConnectCallbackImpl
import com.example.feng.ktcurtainscontroller.event.ScanEvent
import com.example.feng.ktcurtainscontroller.service.BluetoothService

import kotlinx.android.synthetic.main.activity_timely_scan.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class TimelyScanActivity : BaseActivity() {
    companion object {
        /**
         * onActivityResult closes this screen when a result for this request code comes back as
         * RESULT_OK.
         */
        const val Guide_REQUEST = 9
    }

    var scanTime=0//已经过时间
    /**
     * Set to false by the timeout branch or by onDestroy, which ends the loop after its current
     * pass.
     */
    var startScan = true

    private val scanDeviceRecyclerAdapter by lazy{TimelyScanDeviceRecyclerAdapter(this)}

    override fun getSetLayoutId(): Int = R.layout.activity_timely_scan

    override fun init() {
        super.init()
        EventBus.getDefault().register(this)
    }

    override fun initView() {
        super.initView()
        rvScanDevice.adapter = scanDeviceRecyclerAdapter

        rlLeftButton.setOnClickListener {
            finish()
        }


        ivRight.visibility = View.GONE
        tvTitle.text = title


        scanDeviceRecyclerAdapter.dataList.addAll(BleUtils.scanDeviceInfoList)
        refreshProgressBar()
        // Give up after 15 seconds without any scanned device
        doAsync {
            // Each pass sleeps 100 ms and adds 100, and a non-empty list resets the count, so the
            // timeout needs 150 empty passes in a row (150 × 100 = 15000).
            while (startScan) {
                Thread.sleep(100)
                scanTime+=100
                if (scanDeviceRecyclerAdapter.dataList.size != 0) {
                    scanTime = 0
                }
                // A destroyed activity leaves the loop quietly, with no toast or result.
                if (isDestroyed) {
                    return@doAsync
                }
                if (startScan && scanTime >= 15000) {
                    startScan = false
                    scanTime=0
                    uiThread {
                        // Checked again because the activity can be destroyed between posting this
                        // block and running it.
                        if (isDestroyed) {
                            return@uiThread
                        }
                        Toast.makeText(this@TimelyScanActivity, getString(R.string.scan_notDevice), Toast.LENGTH_SHORT).show()
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
            }
        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            Guide_REQUEST -> {
                if (resultCode == Activity.RESULT_OK) {
                    finish()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume and is skipped when the service instance or its bleUtils is null.
        BluetoothService.instance?.bleUtils?.isOpenAndopenBle(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        startScan = false
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(scanEvent: ScanEvent) {
        // Events are dropped unless this activity is the one AppManager reports as current, so the
        // list can go stale while another screen is on top.
        if (localClassName != AppManager.getAppManager().currentActivity().localClassName)
            return
        when(scanEvent.type){
            MyBleConnectCallbackImpl.SERVICES_DISCOVERED -> {
                // Clearing before addAll replaces the list with the shared scan list instead of
                // appending duplicates.
                scanDeviceRecyclerAdapter.dataList.clear()
                scanDeviceRecyclerAdapter.dataList.addAll(BleUtils.scanDeviceInfoList)
                refreshProgressBar()
            }
            MyBleConnectCallbackImpl.START_SCAN -> {
                scanDeviceRecyclerAdapter.dataList.clear()
                scanDeviceRecyclerAdapter.dataList.addAll(BleUtils.scanDeviceInfoList)
                refreshProgressBar()
            }
            MyBleConnectCallbackImpl.SCANNING ->{
                when(scanEvent.msg){
                    "\u626b\u63cf\u5230\u8bbe\u5907" -> {
                            // Appends the single device carried by the event; bleDevice must be
                            // non-null here or the !! throws.
                            scanDeviceRecyclerAdapter.dataList.add(scanEvent.bleDevice!!)
                            refreshProgressBar()
                        }
                    }
            }
        }
    }

    private fun refreshProgressBar() {
        // The whole list is redrawn because callers change it in bulk.
        scanDeviceRecyclerAdapter.notifyDataSetChanged()
        if (scanDeviceRecyclerAdapter.dataList.size!=0){
            llProgressBar.visibility = View.GONE
            rvScanDevice.visibility = View.VISIBLE
        } else {
            llProgressBar.visibility = View.VISIBLE
            rvScanDevice.visibility = View.GONE
        }
    }
}
