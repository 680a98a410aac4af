package com.example.feng.ktcurtainscontroller.ble

import com.clj.fastble.data.BleDevice
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.callback.BleWriteCallbackImpl
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.service.BluetoothService

/** Builds the protocol's frames and writes them to the device. */
object AgreementCommand {
    /** 9A, type, payload length, payload, XOR of every byte before it. */
    fun buildFrame(head: Byte, data: ByteArray): ByteArray {
        val frame = byteArrayOf(Contact.command_Head, head, data.size.toByte()) + data
        var check = 0
        frame.forEach { check = check xor it.toInt() }
        return frame + check.toByte()
    }

    /** Writes the frame; a failed write is written again, with the same callback, by BleWriteCallbackImpl. */
    fun sendBleCommand(bleDevice: BleDevice, head: Byte, data: ByteArray) {
        val bleUtils = BluetoothService.getInstance()?.bleUtils ?: return
        val frame = buildFrame(head, data)
        lateinit var callback: BleWriteCallbackImpl
        callback = BleWriteCallbackImpl({ bleUtils.write(bleDevice, frame, callback) }, bleDevice)
        bleUtils.write(bleDevice, frame, callback)
    }

    fun sendFindSetCommand(bleDevice: BleDevice) =
            sendBleCommand(bleDevice, Contact.command_Head_Type_FindSet, byteArrayOf(Contact.command_Send_Content_FindSet))

    /** Type, direction, operation switch, speed, diameter, length (high, low), limit bits (bit0 top, bit1 bottom). */
    fun sendFrequentlySetCommand(bean: BleSetNormalBean) {
        val limits = (if (bean.topLimitIsOk) 1 else 0) or (if (bean.bottomLimitIsOk) 2 else 0)
        sendBleCommand(bean.bleDevice, Contact.command_Head_Type_FrequentlySet, byteArrayOf(bean.deviceType.toByte(),
                bean.direction.toByte(), bean.operationSwitch.toByte(), bean.deviceSpeed.toByte(), bean.deviceDiameter.toByte(),
                (bean.deviceLength shr 8).toByte(), bean.deviceLength.toByte(), limits.toByte()))
    }

    /** content: init, save or exit limit setting; mode: 0 top, 1 bottom. isReset: no reset command exists, so it sends nothing else. */
    fun sendLimitStateOrResetCommand(content: Byte, mode: Int, bleDevice: BleDevice, isReset: Boolean) =
            sendBleCommand(bleDevice, Contact.command_Head_Type_Limit, byteArrayOf(content, mode.toByte()))

    fun sendControlCommand(bleDevice: BleDevice, content: Byte) =
            sendBleCommand(bleDevice, Contact.command_Head_Type_Control, byteArrayOf(content))

    fun sendChangeSeasonCommand(bleDevice: BleDevice, data: ByteArray) =
            sendBleCommand(bleDevice, Contact.command_Head_Type_Season, data)

    fun sendTimingCommand(bleDevice: BleDevice, data: ByteArray) =
            sendBleCommand(bleDevice, Contact.command_Head_Type_Timing, data)
}
