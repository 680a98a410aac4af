/*
 * Drives the season screens against a simulated motor. seasonScreen pairs the motor, opens the
 * season row and picks summer or winter, and chooseLevel goes through the light level screen and
 * hands its result back. The tests check what the rows show, which level orders Save refuses, and
 * the eight bytes stored for each season.
 */
package com.example.feng.ktcurtainscontroller

import android.app.Activity
import android.view.View
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.season.SettingSeasonLightLevelActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.season.SettingSeasonSetActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.season.SettingSeasonSwitchActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.season.SettingSeasonTimeSetActivity
import com.xw.repo.BubbleSeekBar
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SeasonJobTest : AppTest() {
    private val motor = newMotor()

    private fun seasonScreen(rowId: Int): SettingSeasonSetActivity {
        val switchScreen = openRow<SettingSeasonSwitchActivity>(pair(motor), R.string.season)
        tap(switchScreen, rowId)
        return next(switchScreen)
    }

    private fun state(screen: Activity, rowId: Int) =
            screen.findViewById<View>(rowId).findViewById<TextView>(R.id.tvSettingState).text.toString()

    /**
     * performClick toggles the switch, so it is clicked only when it is off. returnFrom then
     * delivers the level screen's result to screen, which updates the row text.
     */
    private fun chooseLevel(screen: Activity, rowId: Int, level: Int): SettingSeasonLightLevelActivity {
        tap(screen, rowId)
        val levelScreen = next<SettingSeasonLightLevelActivity>(screen)
        val lightSwitch = levelScreen.findViewById<View>(R.id.rlSwtchLight).findViewById<Switch>(R.id.switchItem)
        if (!lightSwitch.isChecked) lightSwitch.performClick()
        levelScreen.findViewById<BubbleSeekBar>(R.id.bbsLevel).progress = level
        tap(levelScreen, R.id.tvOK)
        returnFrom(screen, levelScreen)
        return levelScreen
    }

    @Test
    fun summerRuleWithLevelsTimesAndAllDayIsSavedAndAWrongOrderRefused() {
        motor.lightLevel = 5
        val screen = seasonScreen(R.id.rlSummer)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.llSeasonSonControl).visibility)
        screen.findViewById<View>(R.id.rlSeasonAllSiwtch).findViewById<Switch>(R.id.switchItem).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.llSeasonSonControl).visibility)
        assertEquals("08:00", state(screen, R.id.rlStartTime))

        // Levels map to the lux shown on the row: 7 gives 1000 lux and 3 gives 200 lux, and the
        // zero-level test below shows level 1 as 20 lux.
        val levelScreen = chooseLevel(screen, R.id.rlOpenLightSwitch, 7)
        assertEquals(app.getString(R.string.soft), levelScreen.findViewById<TextView>(R.id.tvIlluminance).text)
        assertEquals("On(1000 lux)", state(screen, R.id.rlOpenLightSwitch))
        chooseLevel(screen, R.id.rlCloseLightSwitch, 3)
        assertEquals("On(200 lux)", state(screen, R.id.rlCloseLightSwitch))
        // Summer refuses open level 7 with close level 3 and shows a hint. The unchanged count
        // shows that nothing was sent to the motor.
        val sent = motor.received.size
        tap(screen, R.id.tvSave)
        assertEquals(app.getString(R.string.SummerLightHint), ShadowToast.getTextOfLatestToast())
        assertEquals(sent, motor.received.size)

        chooseLevel(screen, R.id.rlCloseLightSwitch, 9)
        tap(screen, R.id.rlStartTime)
        val time = next<SettingSeasonTimeSetActivity>(screen)
        time.findViewById<TimePicker>(R.id.tpTime).apply { hour = 7; minute = 30 }
        tap(time, R.id.tvSave)
        returnFrom(screen, time)
        assertEquals("07:30", state(screen, R.id.rlStartTime))
        assertEquals("18:00", state(screen, R.id.rlEndTime))
        // All day moves the start to 00:00 and makes the saved end 23:59, as the stored bytes
        // show.
        tap(screen, R.id.rlAllTime)
        assertEquals("00:00", state(screen, R.id.rlStartTime))
        tap(screen, R.id.tvSave)
        // Byte 0 is the season (0 for summer). Byte 3 packs open level 7 in its high nibble and
        // close level 9 in its low nibble as 0x79, and the last four bytes are the start and end
        // hour and minute.
        assertArrayEquals(byteArrayOf(0, 1, 3, 0x79, 0, 0, 23, 59), motor.seasons[0])
        assertTrue(screen.isFinishing)
    }

    @Test
    fun winterRefusesAnOpenLevelNotAboveTheCloseLevel() {
        // Stored winter levels 0x44 mean open 4 and close 4. Save refuses these because winter
        // needs the open level above the close one, and raising open to 6 stores 0x64.
        motor.seasons[1] = byteArrayOf(1, 1, 3, 0x44, 9, 0, 17, 0)
        val screen = seasonScreen(R.id.rlWinter)
        assertEquals(app.getString(R.string.winter), screen.findViewById<TextView>(R.id.tvTitle).text)
        tap(screen, R.id.tvSave)
        assertEquals(app.getString(R.string.winterLightHint), ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        chooseLevel(screen, R.id.rlOpenLightSwitch, 6)
        tap(screen, R.id.tvSave)
        assertArrayEquals(byteArrayOf(1, 1, 3, 0x64, 9, 0, 17, 0), motor.seasons[1])
    }

    @Test
    fun aStoredLevelOfZeroShowsAsLevelOne() {
        // The high nibble 0 is the stored open level; both the row and the level screen show it as
        // level 1, 20 lux.
        motor.seasons[0] = byteArrayOf(0, 1, 1, 0x01, 8, 0, 18, 0)
        val screen = seasonScreen(R.id.rlSummer)
        assertEquals("On(20 lux)", state(screen, R.id.rlOpenLightSwitch))
        tap(screen, R.id.rlOpenLightSwitch)
        val levelScreen = next<SettingSeasonLightLevelActivity>(screen)
        assertEquals(app.getString(R.string.lightLevel) + ":20 lux",
                levelScreen.findViewById<View>(R.id.rlSwtchLight).findViewById<TextView>(R.id.tvItemName).text.toString())
    }
}
