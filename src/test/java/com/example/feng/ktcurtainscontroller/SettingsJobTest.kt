/*
 * Runs each basic setting screen against a simulated motor and checks the eight bytes it saves
 * into motor.frequent. By the assertions, their order is type, direction, operation switch, speed,
 * diameter, length high and low, and limits. assertSavedAndClosed taps Save and expects the screen
 * to finish with RESULT_OK, and touch sends raw press and release events for the limit screen's
 * jog buttons.
 */
package com.example.feng.ktcurtainscontroller

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.SettingDeviceTypeActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.SettingDirectionSwitchActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.SettingLimitActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.SettingOperationSwitchActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.SettingSpeedActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class SettingsJobTest : AppTest() {
    private val motor = newMotor()

    private fun assertSavedAndClosed(screen: Activity) {
        tap(screen, R.id.tvSave)
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    private fun switchIn(screen: Activity, rowId: Int) = screen.findViewById<View>(rowId).findViewById<Switch>(R.id.switchItem)

    private fun touch(view: View, action: Int) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))

    @Test
    fun deviceTypeShowsTheStoredTypeAndSavesTheChosenOne() {
        val screen = openRow<SettingDeviceTypeActivity>(pair(motor), R.string.deviceType)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ivSelectBaiye).visibility)
        tap(screen, R.id.llJuanlian)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.ivSelectBaiye).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ivSelectJuanlian).visibility)
        assertSavedAndClosed(screen)
        // Choosing llJuanlian stores 5 in byte 0.
        assertEquals(5, motor.frequent[0].toInt())
    }

    @Test
    fun directionSwitchSavesReversed() {
        val screen = openRow<SettingDirectionSwitchActivity>(pair(motor), R.string.directionSwitch)
        val switch = switchIn(screen, R.id.rlDirectionSwitch)
        assertFalse(switch.isChecked)
        switch.performClick()
        assertSavedAndClosed(screen)
        assertEquals(1, motor.frequent[1].toInt())
    }

    @Test
    fun operationSwitchShowsStoredZeroAsOnAndSavesOffAsOne() {
        val screen = openRow<SettingOperationSwitchActivity>(pair(motor), R.string.operationSwitch)
        val switch = switchIn(screen, R.id.rlOperation)
        // The switch is checked for a stored 0, so turning it off saves 1; the switch state is the
        // inverse of the byte.
        assertTrue(switch.isChecked)
        switch.performClick()
        assertSavedAndClosed(screen)
        assertEquals(1, motor.frequent[2].toInt())
    }

    @Test
    fun speedLengthAndDiameterSetTheMoveTimeAndAreSavedTogether() {
        val screen = openRow<SettingSpeedActivity>(pair(motor), R.string.speed)
        val moveTime = screen.findViewById<View>(R.id.rlMoveTime).findViewById<TextView>(R.id.tvSettingState)
        assertEquals("159.2 s", moveTime.text.toString())
        // One step up ends at speed 21 (byte 3 below), and the time falls in inverse proportion:
        // 159.2 × 20 / 21 = 151.6 s.
        tap(screen, R.id.ivSeekbarAdd)
        assertEquals("151.6 s", moveTime.text.toString())
        tap(screen, R.id.rlDeviceDiameter)
        // Item 2 of the diameter list is saved as 29, and the typed length 2400 is stored high
        // byte first as 0x09, 0x60. Together they change the move time to 75.3 s.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        tap(screen, R.id.rlDeviceLength)
        typeInDialog("2400")
        assertEquals("2400mm", screen.findViewById<View>(R.id.rlDeviceLength).findViewById<TextView>(R.id.tvSettingState).text.toString())
        assertEquals("75.3 s", moveTime.text.toString())
        assertSavedAndClosed(screen)
        assertArrayEquals(byteArrayOf(1, 0, 0, 21, 29, 0x09, 0x60, 0), motor.frequent)
    }

    @Test
    fun limitScreenEntersJogsSavesResendsAndExits() {
        // Opening the screen puts the motor into limit setting once the looper has run. The title
        // and bottomLimitIsOk show that this screen sets the bottom limit.
        val screen = openRow<SettingLimitActivity>(pair(motor), R.string.settingBottom)
        idle()
        assertTrue(motor.inLimitSetting)
        assertEquals(app.getString(R.string.settingBottom), screen.findViewById<TextView>(R.id.tvTitle).text)
        assertFalse(screen.bleSetNormalBean.bottomLimitIsOk)
        val close = screen.findViewById<View>(R.id.ivClose)
        val sent = motor.received.size
        // Pressing and releasing close sends two frames whose second byte is 0x0A and whose fourth
        // byte is 2 on press and 3 on release.
        touch(close, MotionEvent.ACTION_DOWN)
        touch(close, MotionEvent.ACTION_UP)
        idle()
        assertEquals(listOf(listOf(0x0A, 2), listOf(0x0A, 3)), motor.received.drop(sent).map { listOf(it[1].toInt(), it[3].toInt()) })
        tap(screen, R.id.tvSave)
        // Save stores 2 in byte 7, the value RulesTest reads as only the bottom limit being set.
        assertEquals(2, motor.frequent[7].toInt())

        // Refused jogs are sent again three times at most.
        motor.loggedIn = false
        val refused = motor.received.size
        touch(screen.findViewById(R.id.ivOpen), MotionEvent.ACTION_DOWN)
        idle()
        // With the motor logged out, the open jog (code 1) is refused, so four frames arrive: the
        // first send and three repeats.
        assertEquals(4, motor.received.drop(refused).count { it[1].toInt() == 0x0A && it[3].toInt() == 1 })
        motor.loggedIn = true
        // Leaving through the left button takes the motor out of limit setting and closes the
        // screen.
        tap(screen, R.id.rlLeftButton)
        assertFalse(motor.inLimitSetting)
        assertTrue(screen.isFinishing)
    }
}
