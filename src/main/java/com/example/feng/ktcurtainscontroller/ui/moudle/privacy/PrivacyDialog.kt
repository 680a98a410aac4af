package com.example.feng.ktcurtainscontroller.ui.moudle.privacy

import android.app.Dialog
import android.content.Context
import com.example.feng.ktcurtainscontroller.R

/** The first-run privacy dialog: tv_privacy_tips, btn_exit and btn_enter, set up by its caller. */
class PrivacyDialog(context: Context) : Dialog(context) {
    init {
        setContentView(R.layout.dialog_privacy)
    }
}
