/*
 * Shows a seek bar whose value is echoed as a percentage in tvPosition. The host can read the bar
 * through currentProgress or move it through notifyDeviceUi. The bar exists only after
 * onCreateView, so before that both give null or do nothing.
 */
package com.example.feng.ktcurtainscontroller.ui.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import com.example.feng.ktcurtainscontroller.R

/** Picks the curtain position, 0 (open) to 100 (closed). */
class ControlFragment : Fragment() {
    private var seekBar: SeekBar? = null

    /**
     * This is null until onCreateView has run, so callers must handle a missing value.
     */
    val currentProgress: Int?
        get() = seekBar?.progress

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_control, container, false)
        val tvPosition = view.findViewById<TextView>(R.id.tvPosition)
        seekBar = view.findViewById(R.id.sbPosition)
        seekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            @SuppressLint("SetTextI18n")
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // fromUser is not checked, so a change made through notifyDeviceUi updates the
                // label too; for example, notifyDeviceUi(40) shows "40%".
                tvPosition.text = "$progress%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        return view
    }

    fun notifyDeviceUi(position: Int) {
        // Does nothing while the view has not been created yet.
        seekBar?.progress = position
    }
}
