/*
 * Stand-in for the curtain motor, a Bluetooth LE device (test scope). It drives Robolectric's
 * Bluetooth shadows: it advertises with a name and MAC, accepts GATT connections, and answers every
 * write by the protocol (frames 9A type len payload XOR; acks 9A type 01 result foot), computed
 * from its own state: password, frequent settings, limits, season rules, timings and light level.
 */
package com.example.feng.ktcurtainscontroller.device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class CurtainMotor(val mac: String, val name: String, var password: String) {
    companion object {
        val SERVICE: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        val WRITE: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
        val NOTIFY: UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb")
        val CCC: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val MTU_PAYLOAD = 20
    }

    var loggedIn = false
    /** deviceType, direction, operationSwitch, speed, diameter, length hi, length lo, limit bits. */
    var frequent = byteArrayOf(1, 0, 0, 20, 18, 0x0B, 0xB8.toByte(), 0)
    var inLimitSetting = false
    /** By season type (0 summer, 1 winter): type, all-season flag, switch state, levels, start h, m, end h, m. */
    val seasons = arrayOf(byteArrayOf(0, 0, 0, 0x11, 8, 0, 18, 0), byteArrayOf(1, 0, 0, 0x11, 9, 0, 17, 0))
    /** By slot: slot, 0, state, position, weekday bits, hour, minute. */
    val timings = sortedMapOf<Int, ByteArray>()
    var lightLevel = 5
    /** Every frame written to the motor, in order. */
    val received = ArrayList<ByteArray>()
    /** Connection attempts to refuse, and writes to fail, before working again. */
    var refuseConnections = 0
    var failWrites = 0
    /** While silent the motor takes writes but answers none. */
    var silent = false
    var rssi = -60
    var gatt: BluetoothGatt? = null
    private var notifyTo: ((ByteArray) -> Unit)? = null

    private val adapter: BluetoothAdapter
        get() = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    val lastCommand: ByteArray? get() = received.lastOrNull()

    /** Makes the motor visible to scans (start the scan after this) and ready for connections. */
    fun advertise() {
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, rssi, 0L))
    }

    /** Notifies raw bytes on the link, as one notification. */
    fun send(bytes: ByteArray) = notifyTo!!(bytes)

    /** Drops the link as if the motor went out of range. */
    fun dropLink() {
        gatt?.let { shadowOf(it).notifyDisconnection(mac) }
    }

    private fun accept(gatt: BluetoothGatt) {
        val app = shadowOf(gatt).gattCallback
        if (refuseConnections > 0) {
            refuseConnections--
            app.onConnectionStateChange(gatt, 133, BluetoothGatt.STATE_DISCONNECTED)
            return
        }
        this.gatt = gatt
        loggedIn = false
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val write = BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val notify = BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        notify.addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(notify)
        shadowOf(gatt).setRssi(rssi)
        notifyTo = { app.onCharacteristicChanged(gatt, notify, it) }
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
            override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(g, rssi, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                if (failWrites > 0) {
                    failWrites--
                    app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_FAILURE)
                    return
                }
                app.onCharacteristicWrite(g, c, status)
                val reply = answer(c.value)
                if (!silent) reply.asList().chunked(MTU_PAYLOAD).forEach { send(it.toByteArray()) }
            }
        })
        shadowOf(gatt).notifyConnection(mac)
    }

    private fun frame(type: Byte, payload: ByteArray): ByteArray {
        val bytes = byteArrayOf(0x9A.toByte(), type, payload.size.toByte()) + payload
        return bytes + bytes.fold(0) { x, b -> x xor b.toInt() }.toByte()
    }

    private fun ack(type: Byte, ok: Boolean) =
            byteArrayOf(0x9A.toByte(), type, 1, if (ok) 1 else 0, if (ok) 0x55 else 0xAA.toByte())

    /** The bytes the motor notifies in reply to one written frame. */
    fun answer(command: ByteArray): ByteArray {
        received.add(command)
        if (command.size < 4 || command[0] != 0x9A.toByte() || command[2].toInt() != command.size - 4 ||
                frame(command[1], command.copyOfRange(3, command.size - 1)).last() != command.last()) {
            return ack(command.getOrElse(1) { 0 }, false)
        }
        val type = command[1]
        val payload = command.copyOfRange(3, command.size - 1)
        if (type.toInt() == 0x01) {
            loggedIn = String(payload) == password
            return ack(type, loggedIn)
        }
        if (!loggedIn) return ack(type, false)
        return when (type.toInt()) {
            0x02 -> frame(0x03, frequent) + frame(0x07, seasons[0]) + frame(0x07, seasons[1]) +
                    timings.values.fold(ByteArray(0)) { all, t -> all + frame(0x08, t) }
            0x03 -> { frequent = payload; ack(type, true) }
            0x04 -> {
                when (payload[0].toInt()) {
                    1 -> inLimitSetting = true
                    2 -> frequent[7] = (frequent[7].toInt() or (1 shl payload[1].toInt())).toByte()
                    3 -> inLimitSetting = false
                }
                ack(type, true)
            }
            0x05 -> frame(0x05, byteArrayOf(lightLevel.toByte()))
            0x07 -> { seasons[payload[0].toInt()] = payload; ack(type, true) }
            0x08 -> { timings[payload[0].toInt()] = payload; ack(type, true) }
            0x0A -> ack(type, true)
            else -> ack(type, false)
        }
    }
}
