/*
 * Shows one check box per entry of dataList, labelled from R.array.week_days, and writes each
 * toggle back into dataList at the holder's current position. The caller fills the list before
 * showing it and reads the same list afterwards.
 */
package com.example.feng.ktcurtainscontroller.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import com.example.feng.ktcurtainscontroller.R

/** The seven weekdays, Monday first, each with a check box bound to its entry of dataList. */
class SettingTimingWeekOfDayRecyclerAdapter : RecyclerView.Adapter<SettingTimingWeekOfDayRecyclerAdapter.ViewHolder>() {
    val dataList = ArrayList<Boolean>()

    class ViewHolder(val checkBox: CheckBox) : RecyclerView.ViewHolder(checkBox)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_week_day, parent, false) as CheckBox)

    override fun getItemCount() = dataList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A recycled box keeps the listener of its last row. Clearing it first stops the isChecked
        // below from writing into dataList.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.text = holder.checkBox.resources.getStringArray(R.array.week_days)[position]
        holder.checkBox.isChecked = dataList[position]
        holder.checkBox.setOnCheckedChangeListener { _, isChecked -> dataList[holder.adapterPosition] = isChecked }
    }
}
