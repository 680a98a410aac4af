/*
 * BleUtils calls these from the library's callbacks: scan start, each device seen, the finished
 * list, connect failure, disconnect, connect success and each raw notification chunk.
 */
package com.example.feng.ktcurtainscontroller.callback

import com.clj.fastble.data.BleDevice

/** What BleUtils reports of scans and links. */
interface MyBleScanCallback {
    fun onStartScan()
    fun onScanning(scanResult: BleDevice)
    fun onScanComplete(scanResultList: List<BleDevice>)
    fun onConnectFail(scanResult: BleDevice)
    fun onDisConnected(scanResult: BleDevice)
    fun onServicesDiscovered(scanResult: BleDevice)
    fun onGetNotifyDataChanged(bleDevice: BleDevice, data: ByteArray)
}
