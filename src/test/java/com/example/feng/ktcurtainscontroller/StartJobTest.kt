/*
 * Follows the splash gate. After a 2 s delay it asks for location with request code 333, then
 * shows the privacy dialog, and accepting opens MainActivity, which starts BluetoothService and
 * lists the saved devices. Later starts skip the dialog, a refusal sends the user to the app's
 * settings screen, and leaving the splash before the delay ends stops every later step.
 */
package com.example.feng.ktcurtainscontroller

import android.content.pm.PackageManager
import android.widget.Button
import com.bronze.kutil.SPreferenceUtils
import android.widget.ListView
import com.example.feng.ktcurtainscontroller.bean.BleSaveBean
import com.example.feng.ktcurtainscontroller.service.BluetoothService
import com.example.feng.ktcurtainscontroller.tool.SqlTools
import com.example.feng.ktcurtainscontroller.ui.MainActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.timely.TimelyScanActivity
import com.example.feng.ktcurtainscontroller.ui.SplashActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.privacy.PrivacyDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class StartJobTest : AppTest() {
    private val granted = intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED)

    @Test
    fun firstStartAsksLocationThenPrivacyAndAcceptingOpensMain() {
        val splash = launch(SplashActivity::class.java)
        idle(2000)
        val request = shadowOf(splash).lastRequestedPermission
        assertEquals(333, request.requestCode)
        grantLocation()
        splash.onRequestPermissionsResult(333, request.requestedPermissions, granted)
        val dialog = ShadowDialog.getLatestDialog() as PrivacyDialog
        dialog.findViewById<Button>(R.id.btn_enter).performClick()
        // Accepting shows the Confirmed toast, finishes the splash and stores isFirst as false,
        // which is what lets the second launch skip the dialog.
        assertEquals("Confirmed", ShadowToast.getTextOfLatestToast())
        assertTrue(splash.isFinishing)
        assertFalse(SPreferenceUtils.getBoolean("isFirst", true))
        // The device is saved before next() creates MainActivity, so the list shows it as name,
        // two spaces, then MAC.
        SqlTools.saveBleDevice(app, BleSaveBean("AA:BB:CC:DD:EE:01", "Bedroom", "1"))
        val main = next<MainActivity>(splash)
        assertEquals(BluetoothService::class.java.name, shadowOf(main).nextStartedService.component!!.className)
        assertEquals("Bedroom  AA:BB:CC:DD:EE:01", main.findViewById<ListView>(R.id.lvDevice).adapter.getItem(0))
        tap(main, R.id.ivRight)
        assertEquals(TimelyScanActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // Later starts skip the dialog.
        val again = launch(SplashActivity::class.java)
        idle(2000)
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun exitClosesTheSplashAndARefusalLeadsToTheSettingsScreen() {
        val splash = launch(SplashActivity::class.java)
        idle(2000)
        // Refused: the gate now sends the user to the app's settings.
        splash.onRequestPermissionsResult(333, shadowOf(splash).lastRequestedPermission.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        // After a refusal the gate starts the system's application details screen for result. Its
        // result, with location now granted, brings up the privacy dialog.
        val settings = shadowOf(splash).nextStartedActivityForResult.intent
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        grantLocation()
        shadowOf(splash).receiveResult(settings, 0, null)
        (ShadowDialog.getLatestDialog() as PrivacyDialog).findViewById<Button>(R.id.btn_exit).performClick()
        assertTrue(splash.isFinishing)
        // Drains every started activity to show that none of them is MainActivity after Exit.
        assertTrue(generateSequence { shadowOf(splash).nextStartedActivity }.none { it.component?.className == MainActivity::class.java.name })
    }

    @Test
    fun leavingWithinTwoSecondsCancelsTheDelayedStep() {
        grantLocation()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        idle()
        // Destroying the splash inside the 2 s window must cancel the delayed step, so neither the
        // dialog nor another activity appears, even with location granted.
        splash.pause().stop().destroy()
        idle(2000)
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(shadowOf(splash.get()).nextStartedActivity)
    }
}
