/*
 * Checks protocol rules without any screens: when received frames form a complete stream, how each
 * report type fills a BleSetNormalBean, and that a zero diameter or speed gives a zero move time.
 */
package com.example.feng.ktcurtainscontroller

import com.clj.fastble.data.BleDevice
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.ble.BleSetBeanAnalysis
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.tool.MyTimeSetTool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest : AppTest() {
    @Test
    fun aStreamIsCompleteOnlyWhenItsLastFrameIsAsLongAsItsLengthSays() {
        val frame = AgreementCommand.buildFrame(Contact.command_Head_Type_Control, byteArrayOf(1))
        assertTrue(BleSetBeanAnalysis.dataIsComplete(listOf(frame, frame)))
        // A last frame cut to 4 bytes leaves the stream incomplete even after a whole frame, and a
        // lone 2-byte piece or an empty list is incomplete too.
        assertFalse(BleSetBeanAnalysis.dataIsComplete(listOf(frame, frame.copyOf(4))))
        assertFalse(BleSetBeanAnalysis.dataIsComplete(listOf(frame.copyOf(2))))
        assertFalse(BleSetBeanAnalysis.dataIsComplete(emptyList()))
    }

    @Test
    fun reportsFillTheBeanAndATimingReplacesItsSlot() {
        val bean = BleSetNormalBean(BleDevice(null, 0))
        fun report(type: Byte, vararg payload: Int) =
                BleSetBeanAnalysis.analysisData(AgreementCommand.buildFrame(type, ByteArray(payload.size) { payload[it].toByte() }), bean)
        // The payload gives type 2, direction 1, operation switch 1, speed 30 and diameter 13. The
        // bytes 0x12, 0x34 are the length, high byte first (4660), and a last byte of 2 sets only
        // the bottom limit.
        report(Contact.command_Head_Type_FrequentlySet, 2, 1, 1, 30, 13, 0x12, 0x34, 2)
        assertEquals(listOf(2, 1, 1, 30, 13, 0x1234), bean.run { listOf(deviceType, direction, operationSwitch, deviceSpeed, deviceDiameter, deviceLength) })
        assertEquals(false to true, bean.topLimitIsOk to bean.bottomLimitIsOk)
        // A first byte of 0 selects summer: state 0 reads as false, then switch 1, level 0x25, and
        // 06:05 to 21:50. The winter level stays at 0x11.
        report(Contact.command_Head_Type_Season, 0, 0, 1, 0x25, 6, 5, 21, 50)
        assertEquals(listOf(false, 1, 0x25, 6, 5, 21, 50), bean.run { listOf(summerSeasonState, summerLightSeasonState.toInt(),
                summerLightLevel.toInt(), summerLightStartHour, summerLightStartMinute, summerLightEndHour, summerLightEndMinute) })
        assertEquals(0x11, bean.winterLightLevel.toInt())
        // The first byte is the slot, so the third report replaces slot 1 (position 20, hour 9).
        // Slot 2 stays second, and its state byte 0 reads as false.
        report(Contact.command_Head_Type_Timing, 1, 0, 1, 10, 0x01, 7, 0)
        report(Contact.command_Head_Type_Timing, 2, 0, 0, 90, 0x60, 8, 0)
        report(Contact.command_Head_Type_Timing, 1, 0, 1, 20, 0x1F, 9, 0)
        assertEquals(listOf(20 to 9, 90 to 8), bean.timingList.map { it.timingDevicePosition to it.hour })
        assertFalse(bean.timingList[1].timingState)
        // An ack leaves the bean as it is.
        report(Contact.command_Head_Type_FrequentlySet, 1)
        assertEquals(2, bean.deviceType)
    }

    @Test
    fun moveTimeIsZeroWithoutDiameterOrSpeed() {
        assertEquals(0.0, MyTimeSetTool.calculationSpeedTime(3000, 0, 20), 0.0)
        assertEquals(0.0, MyTimeSetTool.calculationSpeedTime(3000, 18, 0), 0.0)
    }
}
