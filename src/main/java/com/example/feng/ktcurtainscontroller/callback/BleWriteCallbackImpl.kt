/*
 * Resends a BLE write when it fails. Each failure schedules the supplied sendCommand again after
 * 500 ms, and a successful write resets the retry count. Once the count goes past 10, it posts a
 * CONNECT_FAIL ScanEvent and closes the device's connection instead of resending.
 */
package com.example.feng.ktcurtainscontroller.callback

import android.os.Handler
import android.util.Log
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.utils.HexUtil
import com.example.feng.ktcurtainscontroller.event.ScanEvent
import com.example.feng.ktcurtainscontroller.service.BluetoothService
import org.greenrobot.eventbus.EventBus

class BleWriteCallbackImpl(var sendCommand:()->Unit, var bleDevice: BleDevice) : BleWriteCallback() {
    /**
     * 再次发送次数
     * */
    var againSendNumber = 0
    val mHandler = Handler()

    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
        // 数据发送成功
        againSendNumber = 0
        Log.i("WriteCallBackImpl","数据发送成功"+bleDevice.getName()+":"+HexUtil.formatHexString(justWrite))
    }
    override fun onWriteFailure(exception: BleException) {

        // 数据发送失败重新发定时
        Log.i("WriteCallBackImpl",bleDevice.getName() + ":数据发送失败,重新发送")
        mHandler.postDelayed({
            againSendNumber++
            if(againSendNumber>10){
                againSendNumber = 0
                EventBus.getDefault().post(ScanEvent(MyBleConnectCallbackImpl.connect_fail,MyBleConnectCallbackImpl.CONNECT_FAIL,bleDevice = bleDevice))
                Log.i("WriteCallBackImpl","多次发送失败,自动断开连接")
                BluetoothService.getInstance()?.bleUtils?.closeConnect(bleDevice)
                return@postDelayed
            }
            sendCommand()
        },500)
    }
}
