package com.example.feng.ktcurtainscontroller

import android.content.pm.PackageManager
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.ui.MainActivity
import com.example.feng.ktcurtainscontroller.ui.SplashActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.privacy.PrivacyDialog
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app under Robolectric and prints the main screen (README: the start command). It does
 * the host's part only: a curtain motor advertises, the user allows location and accepts the
 * privacy dialog, and the system creates the service that MainActivity starts.
 */
class StartApp : AppTest() {
    @Test
    fun start() {
        newMotor().advertise()
        val splash = launch(SplashActivity::class.java)
        idle(2000)
        val request = shadowOf(splash).lastRequestedPermission
        grantLocation()
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        (ShadowDialog.getLatestDialog() as PrivacyDialog).findViewById<Button>(R.id.btn_enter).performClick()
        val main = next<MainActivity>(splash)
        if (shadowOf(main).nextStartedService != null) startService()
        idle(1000)
        val devices = main.findViewById<ListView>(R.id.lvDevice)
        println("== ${main.findViewById<TextView>(R.id.tvTitle).text} ==")
        println("saved devices: ${devices.adapter.count}")
        (0 until devices.adapter.count).forEach { println("  ${devices.adapter.getItem(it)}") }
        println("found nearby (tap the scan button to pair): " + BleUtils.scanDeviceInfoList.joinToString { "${it.name} ${it.mac}" })
    }
}
