/*
 * Turns BLE scan, connect, RSSI and notify callbacks into EventBus ScanEvent or request events. A
 * scanned device whose address is saved in SqlTools is connected at once. Other named devices not
 * already connected are added to the scan list. A failed connect is retried a bounded number of
 * times before a rescan, and a disconnect rescans. Notify bytes are buffered per connected device
 * and split on 9a. When the data is complete, each checked packet either answers a password check
 * or is parsed into the stored settings bean and forwarded.
 */
package com.example.feng.ktcurtainscontroller.callback

import android.os.Handler
import android.util.Log
import com.bronze.kutil.ByteUtils
import com.clj.fastble.callback.BleRssiCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.example.feng.ktcurtainscontroller.bean.BleDeviceBean
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.bean.PasswordEvent
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.ble.BleSetBeanAnalysis
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.ble.Bletools
import com.example.feng.ktcurtainscontroller.event.NotifyDeviceRequestEvent
import com.example.feng.ktcurtainscontroller.event.ScanEvent
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.service.BluetoothService
import com.example.feng.ktcurtainscontroller.tool.SqlTools
import org.greenrobot.eventbus.EventBus

/**
 * delayHandler and againConnectFail are single fields of the instance, so every device this
 * callback serves shares one retry count and one handler.
 */
open class MyBleConnectCallbackImpl(var bleUtils: BleUtils):BleRssiCallback(),MyBleScanCallback {

    /**
     * The numeric codes go in the type field of ScanEvent so subscribers can tell events apart.
     * connect_fail and CONNECT_FAIL are also posted by BleWriteCallbackImpl.
     */
    companion object {
        const val TAG = "ConnectCallbackImpl"
        // 开始扫描
        const val START_SCAN = 880
        // 扫描设备
        const val SCANNING = 881
        // 扫描完成
        const val SCAN_COMPLETED = 882
        // 连接错误
        const val CONNECT_FAIL = 883
        // 蓝牙断开
        const val DISCONNECTED = 884
        // 服务被打开
        const val SERVICES_DISCOVERED = 885
        // 接收到RSSI信号
        const val RSSI_CONNECTED = 886

        // 扫描到未配置的蓝牙
        const val scan_one_device = "扫描到设备"
        // 扫描到已保存的蓝牙
        const val scan_is_saved = "扫描到已保存的设备"
        // 蓝牙连接断开
        const val connect_dis = "连接断开"
        // 连接错误的提示
        const val connect_fail = "连接错误,通信到一半通信失败"
        // 蓝牙配置成功
        const val connect_succese_msg = "设备连接成功"
    }
    // 推迟消息处理程序
    var delayHandler = Handler()

    /**
     * 重新连接失败次数
     * */
    var againConnectFail = 0

    /**RSSI获取
     * @param rssi 信号强度
     * */
    override fun onRssiSuccess(rssi: Int) {
        EventBus.getDefault().post(ScanEvent("获取RSSI信号", RSSI_CONNECTED, rssi = rssi))
    }

    override fun onRssiFailure(exception: BleException?) {
    }

    // 扫描开始
    override fun onStartScan() {
            Log.i(TAG,"onScanStarted: 扫描开启")
        EventBus.getDefault().post(ScanEvent("开启扫描", START_SCAN))
    }
    // 扫描到设备
    override fun onScanning(scanResult: BleDevice) {
        Log.i(TAG,"onScanning: 扫描到了一个设备")

        // The 100 ms delay runs the check later on the handler. Saved devices are connected and
        // reported as scan_is_saved. Others are reported only if filterScanDevice lets them
        // through.
        delayHandler.postDelayed({
            if (isHaveSaveBleDevice(scanResult)) {
                // 直接进行蓝牙连接
                BluetoothService.getInstance()?.bleUtils?.connect(scanResult.mac)
                EventBus.getDefault().post(ScanEvent(scan_is_saved, SCANNING, bleDevice = scanResult))
            } else {
                filterScanDevice(scanResult)?.let {
                    // 过滤
                    Bletools.updateAddBleDevice(it, BleUtils.scanDeviceInfoList)
                    EventBus.getDefault().post(ScanEvent(scan_one_device, SCANNING, bleDevice = scanResult))
                }
            }
        },100)

    }
    // 扫描结束
    override fun onScanComplete(scanResultList: List<BleDevice>) {
        Log.i(TAG,"onScanComplete: 扫描结束")
        EventBus.getDefault().post(ScanEvent("一轮扫描完成", SCAN_COMPLETED, scanList = scanResultList))
    }
    /**
     * 连接设备错误
     * @param scanResult 蓝牙设备
     * */
    override fun onConnectFail(scanResult: BleDevice) {
        Log.i(TAG,"onConnectError: 连接错误,稍后将重新扫描连接")
        BluetoothService.getInstance()?.let {
                // The service is checked before scheduling and again inside the task, so nothing
                // happens if it is gone by the end of the 100 ms wait.
                delayHandler.postDelayed({
                    BluetoothService.getInstance()?.let {
                        // Up to 5 reconnects are tried (count 0 to 4) before giving up and
                        // rescanning. The count starts again after that and after a connection.
                        if (againConnectFail > 4) {
                            againConnectFail = 0
                            setAgainScan(scanResult)
                            EventBus.getDefault().post(ScanEvent("连接失败", CONNECT_FAIL, scanResult))
                        }else {
                            againConnectFail++
                            bleUtils.connect(scanResult.mac)
                        }
                    }
                }, 100)
        }
    }

    /**
     * 蓝牙断开
     * */
    override fun onDisConnected(scanResult: BleDevice) {
        // A disconnect goes straight to a delayed rescan, with none of the reconnect attempts used
        // after a connect failure.
        setAgainScan(scanResult)
        Log.i(TAG,"onDisConnected: 连接已断开")
        EventBus.getDefault().post(ScanEvent("连接断开", DISCONNECTED, bleDevice = scanResult))
    }

    /**
     * 开启服务
     * */
    override fun onServicesDiscovered(scanResult: BleDevice) {
        // Taking the device off the scan list and clearing againConnectFail here means a later
        // connect failure gets the full set of retries.
        Bletools.removeBleDevice(scanResult.mac,BleUtils.scanDeviceInfoList)
        againConnectFail = 0
        Log.i(TAG,"onServicesDiscovered: 打开服务")

        // 防止抖动
        delayHandler.postDelayed({
            // Notify is set up 500 ms after discovery, and the success event is posted only then.
            bleUtils.setNotifyCharacteristic(scanResult)
            EventBus.getDefault().post(ScanEvent("设备连接成功", SERVICES_DISCOVERED, scanResult))
        },500)
    }

    override fun onGetNotifyDataChanged(bleDevice: BleDevice, data: ByteArray){
        // Devices are matched by MAC, and bytes from a device missing from connectedBleList are
        // dropped.
        for (t in BleUtils.connectedBleList){
            if (t.bleDevice.mac == bleDevice.mac) {
                // 更新底层传送过来的蓝牙数据，进行补包
                saveTempData(t, data)
                // 用9a分割包
                val mDataList = ByteUtils.separateTempByteArray("9a", t.tempByteData!!)!!
                // If dataIsComplete rejects the split list, tempByteData is kept so the next
                // notification is appended to it. Otherwise the buffer is cleared and each split
                // packet is processed.
                if (BleSetBeanAnalysis.dataIsComplete(mDataList)) {
                    // 清除缓存
                    t.tempByteData = null
                    // The bean is looked up once and passed through analysisData, so later packets
                    // in the batch build on earlier ones, and it is stored after each packet.
                    var mBleSetBean = BleSetNormalBean.CREATOR.findBleSerNormalBean(bleDevice)
                    // 将完整的数据逐条进行解析
                    mDataList.forEach{
                        // 数据不少于四位且校验通过才进行解析
                        if (it.size >= 4 && jiaoyan(it)) {
                            // 判断命令类型。
                            if (it[1] == Contact.command_Head_Type_PassWord) {
                                // 密码正确则查询设备的配置信息
                                if(it[3] == Contact.command_Notify_Content_Succese) {
                                    // A success code queues the settings query 100 ms later, and
                                    // anything else posts PasswordEvent with 3. return@forEach
                                    // then moves to the next packet, so password replies never
                                    // reach the settings parser.
                                    delayHandler.postDelayed({
                                        AgreementCommand.sendFindSetCommand(bleDevice)
                                    },100)
                                }else {
                                    // 通知密码错误
                                    EventBus.getDefault().post(PasswordEvent(bleDevice, 3))
                                }
                                return@forEach
                            }
                            // 解析蓝牙设置传过来的信息
                            mBleSetBean = BleSetBeanAnalysis.analysisData(it,mBleSetBean)
                            // 更新数据库的包含配置信息的和正常信息数据
                            BleSetNormalBean.CREATOR.updataBleSerNormalBean(mBleSetBean)
                            // 传递一下实体类的命令
                            BleSetBeanAnalysis.getSendInfoRequest(bleDevice, it)
                            // 传递结果数据的传输请求，如果没有要发送的请求就不传，而是直接处理反馈的json
                            BleSetBeanAnalysis.getNotifyInfoAnalysis(bleDevice, it)
                            // 传输原始传感器数据
                            EventBus.getDefault().post(NotifyDeviceRequestEvent(bleDevice, it))
                        } else Log.i(TAG, "校验不通过")
                    }
                }
            }
        }
    }

    /**校验
     * @param data 传感器数据源
     * @return 校验后返回true 不通过返回false
     * */
    private fun jiaoyan(data:ByteArray):Boolean {

        // A last byte equal to either verification-result code is accepted with no further checks.
        // Otherwise the last byte must equal the XOR of all earlier bytes, and byte 2 must equal
        // size minus 4. For example, a 6-byte packet needs data[2] == 2.
        return when(data[data.size-1]){
            Contact.command_Foot_Verification_Succese -> true
            Contact.command_Foot_Verification_Failure -> true
            else -> {
                // 对除最后的异或校验位以外的所有字节做异或
                var getXOR: Byte = 0

                for (i in 0..data.size-2)
                    getXOR = (getXOR.toInt() xor data[i].toInt()).toByte()

                if (getXOR != data[data.size-1]) {//比较异或校验是否通过
                    return false
                }

                // 校验数据长度
                if (data[2].toInt() != data.size-4)  {
                    return false
                }
                true
            }
        }
    }

    /**保存临时数据
     * @param bleDeviceBean 保存的设备信息
     * @param data 传感器传过来的数据
     *
     * @return 返回保存后的设备信息
     * */
    private fun saveTempData(bleDeviceBean: BleDeviceBean, data: ByteArray):BleDeviceBean {
        // The first chunk is stored as it is, and later chunks are combined with the buffer by
        // sysByteMerge. The buffer keeps growing until onGetNotifyDataChanged clears it.
        if (bleDeviceBean.tempByteData == null){
            bleDeviceBean.tempByteData = data
        } else {
            bleDeviceBean.tempByteData = ByteUtils.sysByteMerge(bleDeviceBean.tempByteData!!, data)
        }
        return bleDeviceBean
    }

    /**
     * 设备过滤
     * */
    private fun filterScanDevice(device: BleDevice):BleDevice? {
        // Devices with a null or blank name are dropped, and so is any device whose name matches a
        // connected device, even if its MAC differs.
        if (device.name.isNullOrBlank())
            return null
        for (t in BleUtils.connectedBleList) {
            if (device.name == t.bleDevice.name)
                return null
        }
        return device
    }

    /**判断是否存在保存过的蓝牙设备
     * @param bleDevice 设备信息
     * @return 存在一个保存过的设备，并扫描到了，返回true,否则返回false
     * */
    private fun isHaveSaveBleDevice(bleDevice: BleDevice):Boolean {
        // Matches the device address against saved MACs, but only for devices with a non-null
        // name, so an unnamed device never counts as saved.
        for (t in SqlTools.saveBleDeviceList) {
            if (bleDevice.name != null && t.bleMac == bleDevice.device.address)
                return true
        }
        return false
    }

     /**
     * 设置重新连接
     * */
    private fun setAgainScan(scanResult: BleDevice) {
        // Nothing is scheduled if the service is gone, and the check runs again after the 100 ms
        // delay before againScan is called.
        BluetoothService.getInstance()?.let {
            delayHandler.postDelayed({
                // 防止抖动
                if (BluetoothService.getInstance() != null) bleUtils.againScan()
            }, 100)
        }
    }

}
