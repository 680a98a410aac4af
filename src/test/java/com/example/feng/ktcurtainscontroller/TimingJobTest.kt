/*
 * Adds and edits timings on a simulated motor's timing config screen and checks the seven bytes
 * stored per slot: slot, a 0 byte, on state, position, weekday bits, hour and minute. setTime goes
 * through the time picker screen and returns its result.
 */
package com.example.feng.ktcurtainscontroller

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.TimePicker
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.timing.SettingTimingConfigActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.timing.SettingTimingTimeSetActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.timing.SettingTimingWeekOfDayAcivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class TimingJobTest : AppTest() {
    private val motor = newMotor()

    private fun setTime(screen: Activity, hour: Int, minute: Int) {
        tap(screen, R.id.rlSetTiming)
        val time = next<SettingTimingTimeSetActivity>(screen)
        time.findViewById<TimePicker>(R.id.tpTime).apply { this.hour = hour; this.minute = minute }
        tap(time, R.id.tvSave)
        returnFrom(screen, time)
    }

    @Test
    fun addingATimingNeedsAWeekdayAndClosesOnlyOnTheDevicesAck() {
        val screen = openRow<SettingTimingConfigActivity>(pair(motor), R.string.add_timing)
        tap(screen, R.id.tvSave)
        assertEquals(app.getString(R.string.timingAgainHint), ShadowToast.getTextOfLatestToast())
        assertTrue(motor.timings.isEmpty())

        tap(screen, R.id.rlAgain)
        val days = next<SettingTimingWeekOfDayAcivity>(screen)
        val list = days.findViewById<RecyclerView>(R.id.rvWeekOfDay)
        // Robolectric does not lay out the list by itself, so it is measured and laid out here to
        // create view holders for positions 0 and 2.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        listOf(0, 2).forEach { list.findViewHolderForAdapterPosition(it)!!.itemView.performClick() }
        tap(days, R.id.tvSave)
        returnFrom(screen, days)
        setTime(screen, 6, 45)
        // Sets the position to 60, the fourth stored byte.
        screen.getControlFragment()!!.notifyDeviceUi(60)

        // With the motor logged out, Save shows error_Hint1 and the screen stays open; it closes
        // only after the device has answered.
        motor.loggedIn = false
        tap(screen, R.id.tvSave)
        assertEquals(app.getString(R.string.error_Hint1), ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        motor.loggedIn = true
        tap(screen, R.id.tvSave)
        // Weekday positions 0 and 2 become bits 0 and 2, giving 0x05.
        assertArrayEquals(byteArrayOf(1, 0, 1, 60, 0x05, 6, 45), motor.timings[1])
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aSundayOnlyTimingIsNotShownAsEveryDayAndEveryDaySetsAllSeven() {
        // 0x40 sets bit 6 alone, so every day is unchecked and the day row stays visible. Checking
        // every day then stores 0x7F, all seven bits.
        motor.timings[1] = byteArrayOf(1, 0, 1, 30, 0x40, 22, 0)
        val settings = pair(motor)
        val screen = openRow<SettingTimingConfigActivity>(settings, app.getString(R.string.timing) + " 1")
        val everyDay = screen.findViewById<CheckBox>(R.id.acbEveryDay)
        assertFalse(everyDay.isChecked)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.rlAgain).visibility)
        assertEquals(30, screen.getControlFragment()!!.currentProgress)
        everyDay.performClick()
        setTime(screen, 21, 15)
        tap(screen, R.id.tvSave)
        assertArrayEquals(byteArrayOf(1, 0, 1, 30, 0x7F, 21, 15), motor.timings[1])
    }
}
