/*
 * Drives a simulated motor through the Bluetooth link: split and packed notifications,
 * acknowledgements, failed writes, refused connections and a dropped link. Each test makes a new
 * motor and pairs it or makes it advertise, then runs the main looper with idle. It then checks
 * the parsed settings bean, the bytes the motor received, and the ScanEvent and
 * BleSendRequestEvent objects collected from the event bus.
 */
package com.example.feng.ktcurtainscontroller

import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.callback.MyBleConnectCallbackImpl
import com.example.feng.ktcurtainscontroller.remote.Contact
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LinkJobTest : AppTest() {
    /**
     * single() requires exactly one connected device, which holds after one pair call.
     */
    private fun bean() = BleSetNormalBean.CREATOR.findBleSerNormalBean(BleUtils.connectedBleList.single().bleDevice)

    @Test
    fun notificationsAreSplitReassembledAndChecked() {
        val motor = newMotor()
        pair(motor)
        val winter = AgreementCommand.buildFrame(Contact.command_Head_Type_Season, byteArrayOf(1, 1, 3, 0x72, 6, 30, 20, 15))
        // Only the first six bytes are sent, which is half a frame.
        motor.send(winter.copyOfRange(0, 6))
        idle()
        // A half frame must change nothing, so the start hour still reads 9.
        assertEquals(9, bean().winterLightStartHour)
        motor.send(winter.copyOfRange(6, winter.size))
        idle()
        // Once the rest arrives, the whole frame applies. The checked values match the payload
        // from its second byte on: 1 is read as true, then 3, 0x72, and times of 6:30 and 20:15.
        assertEquals(listOf(true, 3, 0x72, 6, 30, 20, 15), bean().run { listOf(winterSeasonState, winterLightSeasonState.toInt(),
                winterLightLevel.toInt(), winterLightStartHour, winterLightStartMinute, winterLightEndHour, winterLightEndMinute) })

        // Two timings in one notification, the second with a bad check: only the first counts.
        val first = AgreementCommand.buildFrame(Contact.command_Head_Type_Timing, byteArrayOf(1, 0, 1, 40, 0x41, 7, 5))
        val second = AgreementCommand.buildFrame(Contact.command_Head_Type_Timing, byteArrayOf(2, 0, 1, 60, 0x7F, 8, 0))
        // Bumping the last byte breaks the check on the second frame only.
        second[second.size - 1] = (second.last() + 1).toByte()
        // Both frames arrive concatenated in one notification.
        motor.send(first + second)
        idle()
        val timing = bean().timingList.single()
        // The payload byte 0x41 sets bits 0 and 6, which gives the first and the seventh day.
        assertEquals(listOf(true, false, false, false, false, false, true), timing.dayOfWeekList)
        // These come from the payload bytes 40, 7 and 5, in that order.
        assertEquals(listOf(40, 7, 5), listOf(timing.timingDevicePosition, timing.hour, timing.minute))

        // Acks pass on their foot byte alone.
        motor.send(byteArrayOf(0x9A.toByte(), 0x0A, 1, 0, 0xAA.toByte()) + byteArrayOf(0x9A.toByte(), 0x03, 1, 1, 0x55))
        // The first ack, type 0x0A ending in 0xAA, must post isOk false. The second, type 3 ending
        // in 0x55, must post isOk true.
        idle()
        assertEquals(listOf(10 to false, 3 to true), posted.acks.map { it.requestType to it.isOk })
    }

    @Test
    fun aFailedWriteIsSentAgainTenTimesThenTheLinkIsDropped() {
        val motor = newMotor()
        pair(motor)
        val device = BleUtils.connectedBleList.single().bleDevice
        val received = motor.received.size
        // With ten writes failing, the eleventh attempt gets through, so the motor records the
        // command exactly once.
        motor.failWrites = 10
        AgreementCommand.sendControlCommand(device, Contact.command_Send_Content_Control_Open)
        // Six seconds leave room for all the resends.
        idle(6000)
        assertEquals(received + 1, motor.received.size)
        assertArrayEquals(byteArrayOf(0x9A.toByte(), 0x0A, 1, 1, 0x90.toByte()), motor.lastCommand)

        // The link is taken now, because the app is expected to close it below.
        val link = motor.gatt!!
        // Eleven failures are one more than the resends allow, so nothing arrives, CONNECT_FAIL is
        // posted and the link is closed.
        motor.failWrites = 11
        AgreementCommand.sendControlCommand(device, Contact.command_Send_Content_Control_Stop)
        idle(6000)
        assertEquals(received + 1, motor.received.size)
        assertTrue(posted.scans.any { it.type == MyBleConnectCallbackImpl.CONNECT_FAIL && it.bleDevice!!.mac == motor.mac })
        assertTrue(shadowOf(link).isClosed)
    }

    @Test
    fun aRefusedConnectionIsTriedFiveTimesMoreThenScanningStartsAgain() {
        val motor = newMotor()
        // The motor refuses the first attempt and all five retries.
        motor.refuseConnections = 6
        motor.advertise()
        startService()
        // The service runs for 11 seconds before the recorded events are cleared, so only events
        // from the guide's connect are checked.
        idle(11000)
        posted.scans.clear()
        connectFromGuide(motor)
        // Six attempts in all: a seventh would have been accepted.
        assertEquals(0, motor.refuseConnections)
        // No link may remain after the last refusal.
        assertTrue(BleUtils.connectedBleList.isEmpty())
        assertEquals(listOf(MyBleConnectCallbackImpl.CONNECT_FAIL, MyBleConnectCallbackImpl.START_SCAN), posted.scans.map { it.type }.take(2))
    }

    @Test
    fun aDroppedLinkRescansAndTheSavedMotorLogsInAgainAndRssiIsReported() {
        val motor = newMotor()
        // This value must come back in an RSSI_CONNECTED event once the motor is paired.
        motor.rssi = -42
        pair(motor)
        assertTrue(posted.scans.any { it.type == MyBleConnectCallbackImpl.RSSI_CONNECTED && it.rssi == -42 })
        idle(11000)
        posted.scans.clear()
        motor.dropLink()
        // Resetting the login flag means the check at the end proves that the app logged in again
        // by itself after reconnecting.
        motor.loggedIn = false
        idle()
        assertEquals(listOf(MyBleConnectCallbackImpl.DISCONNECTED, MyBleConnectCallbackImpl.START_SCAN),
                posted.scans.map { it.type }.filter { it != MyBleConnectCallbackImpl.SCANNING }.take(2))
        assertTrue(motor.loggedIn)
    }
}
