package com.example.feng.ktcurtainscontroller.event

import com.clj.fastble.data.BleDevice

/** Scan and link state, type one of MyBleConnectCallbackImpl's constants. */
class ScanEvent(val msg: String, val type: Int, val bleDevice: BleDevice? = null, val rssi: Int = 0,
                val scanList: List<BleDevice>? = null)

/** A checked frame from the device. */
class NotifyDeviceRequestEvent(val bleDevice: BleDevice, val data: ByteArray)

/** The device's ack of a command of requestType. */
class BleSendRequestEvent(val bleDevice: BleDevice, val requestType: Int, val isOk: Boolean)

/** The device's current light level, 1..9. */
class BleIllminanceEvent(val bleDevice: BleDevice, val currentLightLevel: Int)
