/*
 * Covers the links in the first-run privacy dialog, the language choice of the terms and privacy
 * pages, and which devices the scan screen lists. It also covers the scan screen giving up when
 * nothing is found. The default locale is saved when each test object is built and restored after
 * each test, because one test changes it.
 */
package com.example.feng.ktcurtainscontroller

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.example.feng.ktcurtainscontroller.bean.BleSaveBean
import com.example.feng.ktcurtainscontroller.tool.SqlTools
import com.example.feng.ktcurtainscontroller.ui.SplashActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.privacy.PrivacyPolicyActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.timely.GuidePagerActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.timely.TimelyScanActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Locale

class PagesAndScanJobTest : AppTest() {
    private val locale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    /**
     * Opens PrivacyPolicyActivity for the given type and returns the URL loaded by the WebView
     * placed first in web_view_container.
     */
    private fun pageOf(type: Int): String {
        val page = launch(PrivacyPolicyActivity::class.java, Intent(app, PrivacyPolicyActivity::class.java).putExtra("type", type))
        return shadowOf(page.findViewById<FrameLayout>(R.id.web_view_container).getChildAt(0) as WebView).lastLoadedUrl
    }

    @Test
    fun termsAndPrivacyLinksOpenThePageOfTheirTypeInTheLanguage() {
        grantLocation()
        val splash = launch(SplashActivity::class.java)
        // Two seconds lets the splash screen show the privacy dialog.
        idle(2000)
        val tips = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_privacy_tips).text as Spanned
        // The span is looked up at the first character of the privacy link text.
        val privacy = tips.indexOf(app.getString(R.string.privacy_tips_key2))
        tips.getSpans(privacy, privacy + 1, ClickableSpan::class.java).single().onClick(TextView(app))
        // The privacy link starts the page with type 1.
        assertEquals(1, shadowOf(splash).nextStartedActivity.getIntExtra("type", -1))

        // Type 0 loads the fuwu page and type 1 loads the yinsi page. A Chinese locale picks the
        // _zh files, and German gets the _en files.
        Locale.setDefault(Locale.CHINESE)
        assertEquals("file:///android_asset/fuwu_zh.html", pageOf(0))
        assertEquals("file:///android_asset/yinsi_zh.html", pageOf(1))
        Locale.setDefault(Locale.GERMAN)
        assertEquals("file:///android_asset/fuwu_en.html", pageOf(0))
        assertEquals("file:///android_asset/yinsi_en.html", pageOf(1))
    }

    @Test
    fun scanListsOnlyNamedUnsavedUnconnectedDevices() {
        val fresh = newMotor()
        val saved = newMotor()
        // The saved motor is stored in the database, so the scan list must skip it.
        SqlTools.saveBleDevice(app, BleSaveBean(saved.mac, saved.name, saved.password))
        fresh.advertise()
        saved.advertise()
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // This result has no scan record and therefore no name, so it must not be listed.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(adapter.getRemoteDevice("AA:BB:CC:FF:FF:FF"), null, -80, 0L))
        startService()
        idle()
        val scan = launch(TimelyScanActivity::class.java)
        val list = scan.findViewById<RecyclerView>(R.id.rvScanDevice)
        // RecyclerView creates view holders only after measure and layout, so these calls let the
        // row below be found.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        // Only the fresh motor remains; the saved, connected and nameless devices are all
        // excluded.
        assertEquals(1, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(fresh.mac, row.findViewById<TextView>(R.id.tvMac).text)
        row.performClick()
        // The guide is opened for a result, so the check uses nextStartedActivityForResult.
        val guide = shadowOf(scan).nextStartedActivityForResult
        assertEquals(GuidePagerActivity::class.java.name, guide.intent.component!!.className)
        assertEquals(fresh.mac, guide.intent.getStringExtra("bleDeviceMac"))
        // The saved motor was connected on its own instead.
        assertTrue(saved.loggedIn)
        scan.finish()
    }

    @Test
    fun scanWithNothingFoundGivesUpAfter15Seconds() {
        // Real time is used here: each pass sleeps 100 ms, then runs the looper tasks that are
        // due, for up to 30 seconds.
        val start = System.currentTimeMillis()
        val scan = launch(TimelyScanActivity::class.java)
        while (!scan.isFinishing && System.currentTimeMillis() - start < 30000) {
            Thread.sleep(100)
            idle(0)
        }
        // At least 15 seconds must pass before the screen gives up.
        assertTrue(System.currentTimeMillis() - start >= 15000)
        assertEquals(app.getString(R.string.scan_notDevice), ShadowToast.getTextOfLatestToast())
        assertTrue(scan.isFinishing)
    }
}
