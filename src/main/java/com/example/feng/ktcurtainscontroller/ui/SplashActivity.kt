/*
 * Shows a splash image chosen by the device language, waits two seconds, then checks the two
 * location permissions with PermissionTool.permissionBLE. When that returns true, the stored
 * "isFirst" flag decides the next step: a privacy dialog on first launch, or MainActivity
 * directly. The same check-then-route step also runs after a permission result and after any
 * activity result, so the flow can resume after the user leaves to grant access. Accepting the
 * dialog stores isFirst as false so later launches skip it; declining closes the splash.
 */
package com.example.feng.ktcurtainscontroller.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bronze.kutil.PermissionTool
import com.bronze.kutil.SPreferenceUtils
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.ui.moudle.privacy.PrivacyDialog
import com.example.feng.ktcurtainscontroller.ui.moudle.privacy.PrivacyPolicyActivity

import java.util.Locale

class SplashActivity : AppCompatActivity() {


    /**
     * Created lazily on first use in onCreate, which runs on the main thread, so its delayed task
     * runs on the main looper.
     */
    private val handler: Handler by lazy { Handler() }
    /**
     * Both coarse and fine location are passed to every permissionBLE call in this class.
     */
    private val permissionArray = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Must run before any getBoolean or put call on "isFirst", which happen later in this
        // class.
        SPreferenceUtils.init(this)
        // Only "zh" and "en" replace the image; any other language keeps whatever the layout sets
        // for ivSplash.
        when (Locale.getDefault().language) {
            "zh" -> findViewById<ImageView>(R.id.ivSplash).setImageResource(R.mipmap.back_splash_new_zh)
            "en" -> findViewById<ImageView>(R.id.ivSplash).setImageResource(R.mipmap.back_splash_new_en)
            else -> {
            }
        }

        /*延迟2s       */
        handler.postDelayed({
            // check runs only when permissionBLE returns true; otherwise the flow waits for
            // onRequestPermissionsResult or onActivityResult to try again.
            if (PermissionTool.permissionBLE(this, permissionArray)) {
                check(SPreferenceUtils.getBoolean("isFirst", true))
            }
        }, 2000)

    }


    override fun onDestroy() {
        // Passing null drops every pending callback, so the 2 s task cannot route to another
        // screen after this activity is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Only request code 333 is handled. Both branches call permissionBLE again; the
            // granted branch first calls setNotPermission(0).
            333 -> if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                PermissionTool.setNotPermission(0)
                if (PermissionTool.permissionBLE(this, permissionArray)) {
                    check(SPreferenceUtils.getBoolean("isFirst", true))
                }
            } else {
                if (PermissionTool.permissionBLE(this, permissionArray)) {
                    check(SPreferenceUtils.getBoolean("isFirst", true))
                }
            }
        }
    }

    /**
     * Runs for every request code, so returning from any started activity repeats the permission
     * check and routing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (PermissionTool.permissionBLE(this, permissionArray)) {
            check(SPreferenceUtils.getBoolean("isFirst", true))
        }
    }


    /**
     * 首次启动时显示隐私政策，否则直接进入主界面。
     */

    private fun check(isFirst: Boolean) {
        if (isFirst) {
            showPrivacy()
        } else {
            initStart()
        }
    }


    /**
     * Builds the consent text with two tappable key phrases. Each phrase opens
     * PrivacyPolicyActivity with its own "type" value. Accept and exit buttons decide whether the
     * app goes on.
     */
    private fun showPrivacy() {
        val dialog = PrivacyDialog(this)
        val privacyTextView: TextView = dialog.findViewById(R.id.tv_privacy_tips)
        val exitBtn: Button = dialog.findViewById(R.id.btn_exit)
        val enterBtn: Button = dialog.findViewById(R.id.btn_enter)
        dialog.show()

        //隐私政策描述 Spannable
        val privacyTips = resources.getString(R.string.privacy_tips)
        val termsKey = resources.getString(R.string.privacy_tips_key1)
        val policyKey = resources.getString(R.string.privacy_tips_key2)
        // These offsets place the colour, size and click spans. Each span covers exactly the key's
        // characters, from start to start + length.
        val termsStart = privacyTips.indexOf(termsKey)
        val policyStart = privacyTips.indexOf(policyKey)
        val spannableString = SpannableString(privacyTips)
        // 设置文本高亮
        spannableString.setSpan(ForegroundColorSpan(resources.getColor(R.color.colorBlue)),
                termsStart, termsStart + termsKey.length,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        spannableString.setSpan(ForegroundColorSpan(resources.getColor(R.color.colorBlue)),
                policyStart, policyStart + policyKey.length,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        // 设置文字大小
        spannableString.setSpan(AbsoluteSizeSpan(18, true),
                termsStart,
                termsStart + termsKey.length,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        spannableString.setSpan(AbsoluteSizeSpan(18, true),
                policyStart,
                policyStart + policyKey.length,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        // 设置文字点击
        spannableString.setSpan(object : ClickableSpan() {

            // Type 0 makes PrivacyPolicyActivity load the fuwu page.
            override fun onClick(view: View) {
                val intent = Intent(this@SplashActivity, PrivacyPolicyActivity::class.java)
                intent.putExtra("type", 0)
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }

        }, termsStart, termsStart + termsKey.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

        // 设置文字点击
        spannableString.setSpan(object : ClickableSpan() {

            // Type 1 makes PrivacyPolicyActivity load the yinsi page.
            override fun onClick(view: View) {
                val intent = Intent(this@SplashActivity, PrivacyPolicyActivity::class.java)
                intent.putExtra("type", 1)
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }

        }, policyStart, policyStart + policyKey.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

        privacyTextView.highlightColor = 0 // 设置点击后的颜色为透明色
        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpans.
        privacyTextView.movementMethod = LinkMovementMethod.getInstance()
        privacyTextView.text = spannableString

        val defaultDisplay = windowManager.defaultDisplay
        val attributes = dialog.window?.attributes
        // Sets the dialog to 80% of the display width. For example, 1080 px wide gives (1080 *
        // 0.8).toInt() = 864 px.
        attributes?.width = (defaultDisplay.width * 0.8).toInt()
        dialog.window?.attributes = attributes

        exitBtn.setOnClickListener {//点击取消后退出程序
            dialog.dismiss()
            finish()
        }
        enterBtn.setOnClickListener {//点击确定后
            dialog.dismiss()
            Toast.makeText(this, getString(R.string.confirmed), Toast.LENGTH_SHORT).show()
            // Persisting false means check sends later launches straight to initStart.
            SPreferenceUtils.put("isFirst", false)
            initStart()
        }

    }


    private fun initStart() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        this.finish()
    }
}
