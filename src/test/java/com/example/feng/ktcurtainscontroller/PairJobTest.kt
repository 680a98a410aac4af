/*
 * Pairs simulated motors through the guide screen. A wrong password shows an error toast and asks
 * again. The right one logs in, saves the password under the MAC and loads the motor's frequent
 * settings into the bean. A login that gets no answer times out with a toast and closes the link.
 */
package com.example.feng.ktcurtainscontroller

import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.service.BluetoothService
import com.example.feng.ktcurtainscontroller.tool.SqlTools
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.MainSettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PairJobTest : AppTest() {
    @Test
    fun wrongPasswordAsksAgainAndTheRightOneLoadsTheSettings() {
        val motor = newMotor("8642")
        // These bytes are checked below: 0x07 and 0xD0 form the length high byte first, so 7 * 256
        // + 208 gives 2000. The last byte, 3, must leave both limit flags true.
        motor.frequent = byteArrayOf(4, 1, 0, 25, 29, 0x07, 0xD0.toByte(), 3)
        motor.advertise()
        val guide = connectFromGuide(motor)
        // The password prompt is a toast prefixed with the motor's name.
        assertEquals("${motor.name}:${app.getString(R.string.passwordTitle)}", ShadowToast.getTextOfLatestToast())
        typeInDialog("1111")
        assertEquals("${motor.name}:${app.getString(R.string.passwordErr)}", ShadowToast.getTextOfLatestToast())
        // A wrong password must not log the motor in.
        assertFalse(motor.loggedIn)
        typeInDialog("8642")
        assertTrue(motor.loggedIn)
        assertEquals("8642", SqlTools.findSaveBleDevice(app, motor.mac)!!.blePassword)
        val settings = next<MainSettingActivity>(guide)
        assertEquals(motor.mac, settings.intent.getStringExtra("bleDeviceMac"))
        val bean = BleSetNormalBean.CREATOR.findBleSerNormalBean(BleUtils.connectedBleList.single().bleDevice)
        assertEquals(listOf(4, 1, 0, 25, 29, 2000, 1), listOf(bean.deviceType, bean.direction, bean.operationSwitch,
                bean.deviceSpeed, bean.deviceDiameter, bean.deviceLength, if (bean.topLimitIsOk && bean.bottomLimitIsOk) 1 else 0))
    }

    @Test
    fun aLoginThatNeverAnswersTimesOutAndDisconnects() {
        val motor = newMotor()
        motor.advertise()
        val guide = connectFromGuide(motor)
        // The motor goes silent after connecting, so the password is written but never answered.
        motor.silent = true
        typeInDialog(motor.password)
        // The link stays up until the timeout runs out.
        assertEquals(1, BleUtils.connectedBleList.size)
        val link = motor.gatt!!
        // The looper is idled for exactly the service's connection timeout.
        idle(BluetoothService.connected_TimeOut.toLong())
        assertEquals(app.getString(R.string.progressErr), ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(link).isClosed)
    }
}
