/*
 * Parcels one timing as the weekday flags, the nullable position, the on/off state as one byte,
 * and then hour and minute. The Parcel constructor reads the same five parts in the same order.
 */
package com.example.feng.ktcurtainscontroller.bean

import android.os.Parcel
import android.os.Parcelable

/** One timing of the device: weekdays (Monday first), the position to move to, and when. */
class BleTimingBean() : Parcelable {
    var dayOfWeekList: MutableList<Boolean> = MutableList(7) { false }
    /**
     * Null means no position. writeValue and readValue carry that null through the parcel, which
     * writeInt could not.
     */
    var timingDevicePosition: Int? = null
    var timingState = true
    var hour = 0
    var minute = 0

    constructor(parcel: Parcel) : this() {
        dayOfWeekList = parcel.createBooleanArray()!!.toMutableList()
        timingDevicePosition = parcel.readValue(Int::class.java.classLoader) as Int?
        timingState = parcel.readByte() != 0.toByte()
        hour = parcel.readInt()
        minute = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeBooleanArray(dayOfWeekList.toBooleanArray())
        parcel.writeValue(timingDevicePosition)
        parcel.writeByte(if (timingState) 1 else 0)
        parcel.writeInt(hour)
        parcel.writeInt(minute)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<BleTimingBean> {
        override fun createFromParcel(parcel: Parcel) = BleTimingBean(parcel)

        override fun newArray(size: Int) = arrayOfNulls<BleTimingBean>(size)
    }
}
