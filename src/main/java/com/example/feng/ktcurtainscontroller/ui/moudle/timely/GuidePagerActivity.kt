/*
 * Shows a guide image for the device language. When the user agrees, it reconnects to the device
 * whose MAC came in the intent and shows a progress dialog with a timeout. Password results arrive
 * as EventBus PasswordEvents on the main thread. A matching event dismisses the dialog and cancels
 * the timeout, then opens MainSettingActivity (state 1) or asks for the password again (states 3
 * and 6). If the dialog is still showing when the delayed message reaches handleMessage, the
 * connection is closed and a failure toast appears. Registration in init is paired with unregister
 * in onDestroy.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.timely

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.Toast
import com.bronze.kutil.AppManager
import com.bronze.kutil.view.LProgressDialog
import com.clj.fastble.data.BleDevice
import com.davemorrissey.labs.subscaleview.ImageSource
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseActivity
import com.example.feng.ktcurtainscontroller.bean.BleSaveBean
import com.example.feng.ktcurtainscontroller.bean.PasswordEvent
import com.example.feng.ktcurtainscontroller.ble.Bletools
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.service.BluetoothService
import com.example.feng.ktcurtainscontroller.tool.MyDialogTool
import com.example.feng.ktcurtainscontroller.tool.SqlTools
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.MainSettingActivity
import kotlinx.android.synthetic.main.activity_guide.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import java.util.Locale

//引导密码页面
class GuidePagerActivity:BaseActivity(),Handler.Callback {

    override fun getSetLayoutId(): Int {
       return R.layout.activity_guide
    }
    private var bleSaveBean:BleSaveBean? = null

    /**
     * This message code marks the pending timeout. showProgressBar posts it,
     * progressDismissAndRemoveMessage cancels it, and handleMessage acts on it.
     */
    val ProgressDialog_Dismiss = 1

    /**
     * The activity is the Handler.Callback, so delayed messages are delivered to handleMessage.
     */
    val handler by lazy { Handler(this) }

    val progressbar by lazy { LProgressDialog(this, {}) }

    val bleDeviceMac by lazy { intent.getStringExtra("bleDeviceMac") }

    override fun init() {
        super.init()
        //注册事件
        EventBus.getDefault().register(this)
    }

    //显示进度条
    fun showProgressBar(mac:String){
        progressbar.show()
        //通知进度条取消
        val msg = Message.obtain()
        msg.what = ProgressDialog_Dismiss
        msg.obj = mac
        // Only the latest attempt keeps a timeout. A second tap restarts the countdown, so the
        // first attempt's timer cannot end the second attempt early.
        handler.removeMessages(ProgressDialog_Dismiss)
        // The delay is BluetoothService.connected_TimeOut milliseconds, and the MAC travels in
        // msg.obj.
        handler.sendMessageDelayed(msg, BluetoothService.connected_TimeOut.toLong())
    }

    override fun initView() {
        super.initView()

        // Only the language code is compared. Any language not listed falls back to the English
        // image.
        when(Locale.getDefault().language){
            Locale.CHINESE.language -> ivGuide.setImage(ImageSource.asset("back_guide_zh.png"))
            Locale.ENGLISH.language -> ivGuide.setImage(ImageSource.asset("back_guide_en.png"))
            Locale.GERMAN.language -> ivGuide.setImage(ImageSource.asset("back_guide_de.png"))
            Locale("es").language -> ivGuide.setImage(ImageSource.asset("back_guide_es.png"))
            else -> ivGuide.setImage(ImageSource.asset("back_guide_en.png"))
        }
        tvTitle.text = title.toString()
        ivRight.visibility = View.GONE
        rlLeftButton.setOnClickListener {
            this@GuidePagerActivity.finish()
        }

        // The dialog cannot be cancelled by the user, so it closes only through a password event
        // or the timeout.
        progressbar.setCancelable(false)
        progressbar.setMessage(getString(R.string.connecting))
        tvAgree.setOnClickListener {
            // The dialog and timer start before connecting. Any existing connection to this MAC is
            // closed first. If the service instance or its bleUtils is null, connect is skipped,
            // but the timeout still ends the dialog.
            showProgressBar(bleDeviceMac)
            Bletools.closeConnect(bleDeviceMac)
            BluetoothService.instance?.bleUtils?.connect(bleDeviceMac)
        }

        bleSaveBean = SqlTools.findSaveBleDevice(applicationContext, bleDeviceMac)
    }

    //关闭进度条
    override fun onDestroy() {
        super.onDestroy()
        // Pending handler messages are not removed here. handleMessage checks isDestroyed instead.
        if(progressbar.isShowing){
            progressbar.dismiss()
        }
        EventBus.getDefault().unregister(this)
    }

    //ble连接密码事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(passwordEvent: PasswordEvent){

        // Events for other devices are ignored.
        if(bleDeviceMac == passwordEvent.bleDevice.mac){
            // The when runs only while this activity is AppManager's current activity, so a
            // background instance does not react.
            if(localClassName == AppManager.getAppManager().currentActivity().localClassName)
            when(passwordEvent.passwordState){
                1->{//密码正确
                    progressDismissAndRemoveMessage()
                    startActivity<MainSettingActivity>("lastActivity" to title,"bleDeviceMac" to bleDeviceMac)
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                // State 2 only closes the dialog and cancels the timeout, with no message shown.
                2->{
                    progressDismissAndRemoveMessage()
                }

                3->{//密码错误
                    progressDismissAndRemoveMessage()
                    Toast.makeText(this, passwordEvent.bleDevice.name+":"+getString(R.string.passwordErr), Toast.LENGTH_SHORT).show()
                    // The dialog's confirm callback restarts the progress dialog and timeout for
                    // this device.
                    showPasswordDialog(this,passwordEvent.bleDevice)

                }

                6->{
                    progressDismissAndRemoveMessage()
                    Toast.makeText(this, passwordEvent.bleDevice.name+":"+getString(R.string.passwordTitle), Toast.LENGTH_SHORT).show()
                    showPasswordDialog(this,passwordEvent.bleDevice)

                }
            }//when
        }

    }

    //进度条关闭和消除消息
    private fun progressDismissAndRemoveMessage(){
        // Each handled event uses this so that a later timeout cannot close the connection that
        // has just succeeded or failed.
        progressbar.dismiss()
        handler.removeMessages(ProgressDialog_Dismiss)
    }

    private fun showPasswordDialog(context: Context,bleDevice: BleDevice){
        // The password command header and false are passed on to MyDialogTool. Confirming shows
        // progress again with a fresh timeout.
        MyDialogTool.showInputPasswordInputDialog(context,bleDevice, {
            showProgressBar(bleDevice.mac)
        },Contact.command_Head_Type_PassWord,false).show()
    }

    override fun handleMessage(msg: Message?): Boolean {

        if(msg != null) {

            when(msg.what){
                ProgressDialog_Dismiss->{
                    // This guards against a timeout arriving after onDestroy.
                    if(isDestroyed) return false
                    val mac = msg.obj as String
                    // If an event has already dismissed the dialog, the timeout does nothing.
                    if(progressbar.isShowing){
                        Bletools.closeConnect(mac)
                        Log.i("GuideActivity","连接超时,自动断开连接")
                        progressbar.dismiss()
                        Toast.makeText(this, getString(R.string.progressErr), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // The result is always false, including for null or unknown messages.
        return false
    }
}
