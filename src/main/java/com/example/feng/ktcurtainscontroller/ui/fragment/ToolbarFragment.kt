package com.example.feng.ktcurtainscontroller.ui.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.example.feng.ktcurtainscontroller.R

/** The shared toolbar, for layouts that hold it as a fragment. */
class ToolbarFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.layout_toolbar, container, false)
}
