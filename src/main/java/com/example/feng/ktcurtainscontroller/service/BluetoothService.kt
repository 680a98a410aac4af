package com.example.feng.ktcurtainscontroller.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.tool.SqlTools

/** Holds the Bluetooth layer while the app runs; started by MainActivity. */
class BluetoothService : Service() {
    companion object {
        /** How long a connection and login may take, in ms. */
        const val connected_TimeOut = 15000

        @JvmField
        var instance: BluetoothService? = null

        fun getInstance(): BluetoothService? = instance
    }

    lateinit var bleUtils: BleUtils

    override fun onCreate() {
        super.onCreate()
        instance = this
        SqlTools.loadSaveBleDeviceList(this)
        bleUtils = BleUtils(this)
        bleUtils.scan()
    }

    override fun onDestroy() {
        super.onDestroy()
        instance = null
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
