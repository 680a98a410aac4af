/*
 * Holds the protocol's shared constants: the head byte, the command types that go in a frame's
 * second byte, the payload values of each command, the ack results, the device type codes, and the
 * GATT service and characteristic UUIDs that BleUtils writes to and listens on.
 */
package com.example.feng.ktcurtainscontroller.remote

/**
 * Protocol constants. A frame is 9A, type, length, payload, XOR of every byte before the check;
 * the device acks a command with 9A, type, 01, result, foot.
 */
object Contact {
    /**
     * 0x9A is above Byte's -128..127 range, so toByte stores it as -102, the same bit pattern.
     */
    const val command_Head: Byte = 0x9A.toByte()

    // 命令类型
    const val command_Head_Type_PassWord: Byte = 0x01
    const val command_Head_Type_FindSet: Byte = 0x02
    const val command_Head_Type_FrequentlySet: Byte = 0x03
    const val command_Head_Type_Limit: Byte = 0x04
    /**
     * A one-byte reply of this type is the light level, not an ack; BleSetBeanAnalysis keeps the
     * two apart by this type byte.
     */
    const val command_Head_current_Illuminance: Byte = 0x05
    const val command_Head_Type_Season: Byte = 0x07
    const val command_Head_Type_Timing: Byte = 0x08
    const val command_Head_Type_Control: Byte = 0x0A

    // 应答结果和结尾
    const val command_Notify_Content_Succese: Byte = 0x01
    const val command_Notify_Content_Failure: Byte = 0x00
    const val command_Foot_Verification_Succese: Byte = 0x55
    /**
     * Likewise 0xAA is stored as -86.
     */
    const val command_Foot_Verification_Failure: Byte = 0xAA.toByte()

    // 查询配置
    const val command_Send_Content_FindSet: Byte = 0x00

    // 限位
    const val command_Send_Content_initLimit: Byte = 0x01
    const val command_Send_Content_saveLimit: Byte = 0x02
    const val conmmand_Send_Content_exitLimit: Byte = 0x03

    // 光照查询
    const val command_Send_Content_findLightLevel: Byte = 0x01

    // 控制
    const val command_Send_Content_Control_Open: Byte = 0x01
    const val command_Send_Content_Control_Close: Byte = 0x02
    const val command_Send_Content_Control_Stop: Byte = 0x03

    // 季节光照开关状态: bit0 开开关, bit1 关开关
    const val Command_Notify_Content_Season_AllClose: Byte = 0
    const val Command_Notify_Content_Season_Open2Open_Close2Close: Byte = 1
    const val Command_Notify_Content_Season_Open2Stop_Close2Open: Byte = 2
    const val Command_Notify_Content_Season_Open2Open_Close2Open: Byte = 3

    // 设备类型
    const val baiye_TYPE = 1
    const val chuizhi_TYPE = 2
    const val fengchao_TYPE = 3
    const val xianggelila_TYPE = 4
    const val juanlian_TYPE = 5
    const val rousha_TYPE = 6
    /**
     * The list runs 1 to 6 in order, so the code of the entry at index i is i + 1.
     */
    val deviceTypeList = listOf(baiye_TYPE, chuizhi_TYPE, fengchao_TYPE, xianggelila_TYPE, juanlian_TYPE, rousha_TYPE)

    const val uuid_service = "0000ffe0-0000-1000-8000-00805f9b34fb"
    const val uuid_characteristic_write = "0000ffe1-0000-1000-8000-00805f9b34fb"
    const val uuid_characteristic_notify = "0000ffe2-0000-1000-8000-00805f9b34fb"
}
