/*
 * Works on frames of head, type, length, payload and check. dataIsComplete tells a caller
 * collecting notification chunks whether the last one already holds its whole frame. analysisData
 * copies a report's payload into a BleSetNormalBean and returns that same bean. The two get
 * methods turn acks and replies into EventBus posts.
 */
package com.example.feng.ktcurtainscontroller.ble

import com.clj.fastble.data.BleDevice
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.bean.BleTimingBean
import com.example.feng.ktcurtainscontroller.bean.PasswordEvent
import com.example.feng.ktcurtainscontroller.event.BleIllminanceEvent
import com.example.feng.ktcurtainscontroller.event.BleSendRequestEvent
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.season.SettingSeasonSwitchActivity
import org.greenrobot.eventbus.EventBus

/** Reads the device's frames: acks, reports and the light level. */
object BleSetBeanAnalysis {
    /** True when the last frame is as long as its length byte says. */
    fun dataIsComplete(dataList: List<ByteArray>): Boolean {
        val last = dataList.lastOrNull() ?: return false
        // Example: a chunk starting 9A 03 08 is complete at 8 + 4 = 12 bytes, the payload plus
        // head, type, length and check. The length byte is read unsigned.
        return last.size >= 3 && last.size >= (last[2].toInt() and 0xff) + 4
    }

    private fun length(packet: ByteArray) = packet[2].toInt() and 0xff

    /**
     * The light-level reply also has a one-byte payload, so it is kept out of acks.
     */
    private fun isAck(packet: ByteArray) =
            length(packet) == 1 && packet[1] != Contact.command_Head_current_Illuminance

    /** Fills bean from a report (frequent settings, season or timing); other frames leave it as it is. */
    fun analysisData(packet: ByteArray, bean: BleSetNormalBean): BleSetNormalBean {
        // p drops head, type, length and check, and holds each payload byte as 0..255.
        val p = packet.copyOfRange(3, packet.size - 1).map { it.toInt() and 0xff }
        when {
            packet[1] == Contact.command_Head_Type_FrequentlySet && p.size == 8 -> bean.apply {
                deviceType = p[0]; direction = p[1]; operationSwitch = p[2]; deviceSpeed = p[3]; deviceDiameter = p[4]
                // High byte first: 0x01, 0x2C gives 256 + 44 = 300.
                deviceLength = (p[5] shl 8) or p[6]
                topLimitIsOk = p[7] and 1 != 0
                bottomLimitIsOk = p[7] and 2 != 0
            }
            packet[1] == Contact.command_Head_Type_Season && p.size == 8 -> bean.apply {
                if (p[0] == SettingSeasonSwitchActivity.SUMMER_TYPE) {
                    summerSeasonState = p[1] == 1; summerLightSeasonState = p[2].toByte(); summerLightLevel = p[3].toByte()
                    summerLightStartHour = p[4]; summerLightStartMinute = p[5]; summerLightEndHour = p[6]; summerLightEndMinute = p[7]
                } else {
                    winterSeasonState = p[1] == 1; winterLightSeasonState = p[2].toByte(); winterLightLevel = p[3].toByte()
                    winterLightStartHour = p[4]; winterLightStartMinute = p[5]; winterLightEndHour = p[6]; winterLightEndMinute = p[7]
                }
            }
            // Slots count from 1. A slot beyond the list is appended, so slot 5 on a two-entry
            // list lands at index 2.
            packet[1] == Contact.command_Head_Type_Timing && p.size == 7 && p[0] >= 1 -> {
                val timing = BleTimingBean().apply {
                    timingState = p[2] == 1; timingDevicePosition = p[3]
                    // Bit n is weekday n, Monday first: 0x05 sets Monday and Wednesday.
                    dayOfWeekList = MutableList(7) { p[4] and (1 shl it) != 0 }
                    hour = p[5]; minute = p[6]
                }
                if (p[0] - 1 < bean.timingList.size) bean.timingList[p[0] - 1] = timing else bean.timingList.add(timing)
            }
        }
        return bean
    }

    /** Posts the result of an ack. */
    fun getSendInfoRequest(bleDevice: BleDevice, packet: ByteArray) {
        if (isAck(packet)) {
            // Any result byte other than the success value, not only the failure value, gives isOk
            // false.
            EventBus.getDefault().post(BleSendRequestEvent(bleDevice, packet[1].toInt(), packet[3] == Contact.command_Notify_Content_Succese))
        }
    }

    /** Posts the light level reply, and PasswordEvent 1 once the frequent settings report arrives. */
    fun getNotifyInfoAnalysis(bleDevice: BleDevice, packet: ByteArray) {
        when {
            packet[1] == Contact.command_Head_current_Illuminance && length(packet) == 1 ->
                EventBus.getDefault().post(BleIllminanceEvent(bleDevice, packet[3].toInt()))
            packet[1] == Contact.command_Head_Type_FrequentlySet && length(packet) == 8 ->
                EventBus.getDefault().post(PasswordEvent(bleDevice, 1))
        }
    }
}
