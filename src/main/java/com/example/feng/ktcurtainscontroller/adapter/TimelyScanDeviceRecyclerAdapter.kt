/*
 * Lists the BleDevice entries the caller puts in dataList and, on a tap, starts GuidePagerActivity
 * for a result with the request code TimelyScanActivity.Guide_REQUEST, passing the device's MAC
 * and the host screen's title. On the new screen, BaseActivity.initToolbar reads that title as its
 * back label.
 */
package com.example.feng.ktcurtainscontroller.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.clj.fastble.data.BleDevice
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.ui.moudle.timely.GuidePagerActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.timely.TimelyScanActivity
import org.jetbrains.anko.startActivityForResult

/** Found devices, name and MAC; a tap opens the guide screen for that device. */
class TimelyScanDeviceRecyclerAdapter(val activity: Activity) : RecyclerView.Adapter<TimelyScanDeviceRecyclerAdapter.ViewHolder>() {
    val dataList = ArrayList<BleDevice>()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvMac: TextView = view.findViewById(R.id.tvMac)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_scan_device, parent, false))

    override fun getItemCount() = dataList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bleDevice = dataList[position]
        holder.tvName.text = bleDevice.name
        holder.tvMac.text = bleDevice.mac
        // Each bind sets a new listener, so a recycled row opens the device now at its position.
        holder.itemView.setOnClickListener {
            activity.startActivityForResult<GuidePagerActivity>(TimelyScanActivity.Guide_REQUEST,
                    "bleDeviceMac" to bleDevice.mac, "lastActivity" to activity.title)
        }
    }
}
