package com.example.feng.ktcurtainscontroller

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import com.bronze.kutil.PermissionTool
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.device.CurtainMotor
import com.example.feng.ktcurtainscontroller.service.BluetoothService
import com.example.feng.ktcurtainscontroller.tool.SqlTools
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.MainSettingActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.timely.GuidePagerActivity
import com.example.feng.ktcurtainscontroller.event.BleSendRequestEvent
import com.example.feng.ktcurtainscontroller.event.ScanEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** Sets the phone up as a user would (Bluetooth on, location allowed) and drives the app's screens. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        private var macCount = 0
    }

    val app get() = RuntimeEnvironment.getApplication()

    /** A motor with a MAC no earlier test used, since the app keeps settings by MAC for the whole run. */
    fun newMotor(password: String = "1234") =
            CurtainMotor(String.format("AA:BB:CC:00:00:%02X", ++macCount), "Curtain$macCount", password)

    @Before
    fun resetPhone() {
        (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.let { shadowOf(it).setEnabled(true) }
        BluetoothService.instance = null
        BleUtils.scanDeviceInfoList.clear()
        BleUtils.connectedBleList.clear()
        SqlTools.saveBleDeviceList.clear()
        PermissionTool.setNotPermission(0)
    }

    /** What the app posts on its event bus during a test. */
    class Posted {
        val scans = ArrayList<ScanEvent>()
        val acks = ArrayList<BleSendRequestEvent>()

        @Subscribe
        fun onEvent(event: ScanEvent) { scans.add(event) }

        @Subscribe
        fun onEvent(event: BleSendRequestEvent) { acks.add(event) }
    }

    val posted = Posted()

    @Before
    fun listen() = EventBus.getDefault().register(posted)

    @After
    fun stopListening() = EventBus.getDefault().unregister(posted)

    fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    fun idle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun startService(): BluetoothService = Robolectric.setupService(BluetoothService::class.java)

    private val controllers = HashMap<Activity, org.robolectric.android.controller.ActivityController<*>>()

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T {
        val controller = Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup()
        controllers[controller.get()] = controller
        return controller.get()
    }

    /** The finished child goes away and its result reaches screen, as the system does. */
    fun returnFrom(screen: Activity, child: Activity) {
        controllers[child]!!.pause().stop().destroy()
        shadowOf(screen).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }

    /** Opens the activity that from started last, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> next(from: Activity): T {
        val intent = shadowOf(from).nextStartedActivity
        return launch(Class.forName(intent.component!!.className) as Class<T>, intent)
    }

    fun typeInDialog(text: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Taps the settings row named name and opens the screen it starts. */
    fun <T : Activity> openRow(settings: Activity, name: String): T {
        val rows = settings.findViewById<android.view.ViewGroup>(R.id.llSettingRows)
        (0 until rows.childCount).map { rows.getChildAt(it) }
                .first { it.findViewById<android.widget.TextView>(R.id.tvItemName).text == name }.performClick()
        return next(settings)
    }

    fun <T : Activity> openRow(settings: Activity, nameId: Int): T = openRow(settings, app.getString(nameId))

    fun tap(activity: Activity, id: Int) {
        activity.findViewById<android.view.View>(id).performClick()
        idle()
    }

    /** Opens the guide screen for the advertising motor and taps connect. */
    fun connectFromGuide(motor: CurtainMotor): GuidePagerActivity {
        if (BluetoothService.getInstance() == null) startService()
        idle()
        val guide = launch(GuidePagerActivity::class.java,
                Intent(app, GuidePagerActivity::class.java).putExtra("bleDeviceMac", motor.mac).putExtra("lastActivity", "Find"))
        tap(guide, R.id.tvAgree)
        return guide
    }

    /** Pairs the motor through the guide screen; returns the settings screen it opens. */
    fun pair(motor: CurtainMotor): MainSettingActivity {
        motor.advertise()
        val guide = connectFromGuide(motor)
        typeInDialog(motor.password)
        return next(guide)
    }
}
