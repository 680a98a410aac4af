/*
 * Wraps the BleManager singleton, initialised with the application on construction, and hands
 * every scan, connect and notify callback on to connectCallback. connectedBleList is shared
 * app-wide: each connect adds a BleDeviceBean with an empty buffer and each disconnect removes it.
 * Replies come only as notification chunks, so setNotifyCharacteristic has to run on a connected
 * device before any reply to a write can reach the app. Those chunks are passed on raw, and
 * framing is left to connectCallback.
 */
package com.example.feng.ktcurtainscontroller.ble

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.Intent
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.example.feng.ktcurtainscontroller.bean.BleDeviceBean
import com.example.feng.ktcurtainscontroller.bean.PasswordEvent
import com.example.feng.ktcurtainscontroller.callback.MyBleConnectCallbackImpl
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.tool.SqlTools
import org.greenrobot.eventbus.EventBus

/** Bridges BleManager to MyBleConnectCallbackImpl. */
class BleUtils(val context: Context) {
    companion object {
        /**
         * The activity given to isOpenAndopenBle gets the user's answer in onActivityResult under
         * this code.
         */
        const val REQUEST_ENABLE_BT = 335
        /** Named devices found by scans that are neither saved nor connected. */
        val scanDeviceInfoList: MutableList<BleDevice> = ArrayList()
        val connectedBleList: MutableList<BleDeviceBean> = ArrayList()
    }

    val connectCallback = MyBleConnectCallbackImpl(this)

    init {
        BleManager.getInstance().init(context.applicationContext as Application)
    }

    fun scan() {
        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
                // Only a scan that actually started is reported as started.
                if (success) connectCallback.onStartScan()
            }

            override fun onScanning(bleDevice: BleDevice) = connectCallback.onScanning(bleDevice)

            override fun onScanFinished(scanResultList: List<BleDevice>) = connectCallback.onScanComplete(scanResultList)
        })
    }

    /** Scans again unless a scan is running. */
    fun againScan() {
        if (!BleManager.getInstance().isScanning) scan()
    }

    fun connect(mac: String) {
        BleManager.getInstance().connect(mac, object : BleGattCallback() {
            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) = connectCallback.onConnectFail(bleDevice)

            override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                // Removing by MAC first means a reconnect replaces the entry and its buffer
                // instead of adding a duplicate.
                connectedBleList.removeAll { it.bleDevice.mac == bleDevice.mac }
                connectedBleList.add(BleDeviceBean(bleDevice, null))
                connectCallback.onServicesDiscovered(bleDevice)
                // connectCallback also serves as the RSSI callback, so the signal strength read
                // after each connect reaches it too.
                BleManager.getInstance().readRssi(bleDevice, connectCallback)
            }

            override fun onDisConnected(isActiveDisConnected: Boolean, device: BleDevice, gatt: BluetoothGatt, status: Int) {
                // The entry is dropped on every disconnect, whether the app or the device closed
                // the link, which also discards any partial frame buffered for it.
                connectedBleList.removeAll { it.bleDevice.mac == device.mac }
                connectCallback.onDisConnected(device)
            }
        })
    }

    /** Turns notification on, then logs in with the saved password or asks for one (state 6). */
    fun setNotifyCharacteristic(bleDevice: BleDevice) {
        BleManager.getInstance().notify(bleDevice, Contact.uuid_service, Contact.uuid_characteristic_notify, object : BleNotifyCallback() {
            override fun onNotifySuccess() {
                // The table is queried each time, not the in-memory saveBleDeviceList.
                val saved = SqlTools.findSaveBleDevice(context, bleDevice.mac)
                if (saved != null) {
                    // toByteArray encodes the password as UTF-8.
                    AgreementCommand.sendBleCommand(bleDevice, Contact.command_Head_Type_PassWord, saved.blePassword.toByteArray())
                } else {
                    EventBus.getDefault().post(PasswordEvent(bleDevice, 6))
                }
            }

            // Without notification no login reply can arrive, so state 2 is posted instead of
            // sending the password.
            override fun onNotifyFailure(exception: BleException) = EventBus.getDefault().post(PasswordEvent(bleDevice, 2))

            override fun onCharacteristicChanged(data: ByteArray) = connectCallback.onGetNotifyDataChanged(bleDevice, data)
        })
    }

    fun write(bleDevice: BleDevice, data: ByteArray, callback: BleWriteCallback) {
        BleManager.getInstance().write(bleDevice, Contact.uuid_service, Contact.uuid_characteristic_write, data, callback)
    }

    fun closeConnect(bleDevice: BleDevice) = BleManager.getInstance().disconnect(bleDevice)

    /** Asks the user to switch Bluetooth on when it is off. */
    fun isOpenAndopenBle(activity: Activity): Boolean {
        if (BleManager.getInstance().isBlueEnable) return true
        // The false return only means Bluetooth is off now; the user's answer comes later through
        // onActivityResult.
        activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT)
        return false
    }
}
