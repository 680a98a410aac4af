package com.example.feng.ktcurtainscontroller

import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.tool.SqlTools
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PairJobTest : AppTest() {
    @Test
    fun rightPasswordLoadsTheSettingsAndOpensThem() {
        val motor = newMotor("8642")
        val settings = pair(motor)
        assertTrue(motor.loggedIn)
        assertEquals("8642", SqlTools.findSaveBleDevice(app, motor.mac)!!.blePassword)
        assertEquals(motor.mac, BleUtils.connectedBleList.single().bleDevice.mac)
        assertEquals(motor.mac, settings.intent.getStringExtra("bleDeviceMac"))
    }
}
