package com.example.feng.ktcurtainscontroller.bean

import com.clj.fastble.data.BleDevice

/** A connected device and the notification bytes that wait for the rest of their frame. */
class BleDeviceBean(var bleDevice: BleDevice, var tempByteData: ByteArray?)

/** A device saved with its password. */
class BleSaveBean(val bleMac: String, val bleName: String?, val blePassword: String)

/**
 * The password state of a device: 1 logged in, 2 notification failed, 3 wrong password,
 * 6 no saved password.
 */
class PasswordEvent(val bleDevice: BleDevice, val passwordState: Int)
