package com.example.feng.ktcurtainscontroller.ble

import com.clj.fastble.data.BleDevice
import com.example.feng.ktcurtainscontroller.service.BluetoothService

object Bletools {
    /** Replaces the device with the same MAC in list, or adds it. */
    fun updateAddBleDevice(device: BleDevice, list: MutableList<BleDevice>) {
        val index = list.indexOfFirst { it.mac == device.mac }
        if (index >= 0) list[index] = device else list.add(device)
    }

    fun removeBleDevice(mac: String, list: MutableList<BleDevice>) {
        list.removeAll { it.mac == mac }
    }

    /** Closes the link to mac, if it is connected. */
    fun closeConnect(mac: String) {
        BleUtils.connectedBleList.firstOrNull { it.bleDevice.mac == mac }?.let {
            BluetoothService.getInstance()?.bleUtils?.closeConnect(it.bleDevice)
        }
    }
}
