/*
 * Holds one device's settings in mutable fields, carries them between screens as a Parcelable, and
 * keeps in its companion one shared bean per MAC for the whole process. writeToParcel puts the
 * device first, then the fourteen ints as one array, the four flags as a boolean array, the four
 * byte fields as a byte array, and the timing list. The Parcel constructor reads the arrays back
 * by index in that same order, so a new field has to be added to both sides at the same position.
 */
package com.example.feng.ktcurtainscontroller.bean

import android.os.Parcel
import android.os.Parcelable
import com.clj.fastble.data.BleDevice

/**
 * Everything the app knows of one device's settings. Light levels pack the open level in the
 * high nibble and the close level in the low one; timingList[slot - 1] is the timing of a slot.
 */
class BleSetNormalBean(var bleDevice: BleDevice) : Parcelable {
    var deviceType = 0
    var direction = 0
    var operationSwitch = 0
    var deviceSpeed = 0
    var deviceDiameter = 0
    var deviceLength = 0
    var topLimitIsOk = false
    var bottomLimitIsOk = false
    var summerSeasonState = false
    var winterSeasonState = false
    var summerLightSeasonState: Byte = 0
    var winterLightSeasonState: Byte = 0
    /**
     * 0x11 puts level 1 in both nibbles, open and close.
     */
    var summerLightLevel: Byte = 0x11
    var winterLightLevel: Byte = 0x11
    var summerLightStartHour = 0
    var summerLightStartMinute = 0
    var summerLightEndHour = 0
    var summerLightEndMinute = 0
    var winterLightStartHour = 0
    var winterLightStartMinute = 0
    var winterLightEndHour = 0
    var winterLightEndMinute = 0
    var timingList: MutableList<BleTimingBean> = ArrayList()

    /**
     * A parcel from writeToParcel has the device and then arrays of 14, 4 and 4 entries, matching
     * the indexes read here.
     */
    constructor(parcel: Parcel) : this(parcel.readParcelable<BleDevice>(BleDevice::class.java.classLoader)!!) {
        val ints = parcel.createIntArray()!!
        deviceType = ints[0]; direction = ints[1]; operationSwitch = ints[2]; deviceSpeed = ints[3]
        deviceDiameter = ints[4]; deviceLength = ints[5]
        summerLightStartHour = ints[6]; summerLightStartMinute = ints[7]; summerLightEndHour = ints[8]
        summerLightEndMinute = ints[9]; winterLightStartHour = ints[10]; winterLightStartMinute = ints[11]
        winterLightEndHour = ints[12]; winterLightEndMinute = ints[13]
        val flags = parcel.createBooleanArray()!!
        topLimitIsOk = flags[0]; bottomLimitIsOk = flags[1]; summerSeasonState = flags[2]; winterSeasonState = flags[3]
        val bytes = parcel.createByteArray()!!
        summerLightSeasonState = bytes[0]; winterLightSeasonState = bytes[1]
        summerLightLevel = bytes[2]; winterLightLevel = bytes[3]
        timingList = parcel.createTypedArrayList(BleTimingBean.CREATOR)!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(bleDevice, flags)
        parcel.writeIntArray(intArrayOf(deviceType, direction, operationSwitch, deviceSpeed, deviceDiameter, deviceLength,
                summerLightStartHour, summerLightStartMinute, summerLightEndHour, summerLightEndMinute,
                winterLightStartHour, winterLightStartMinute, winterLightEndHour, winterLightEndMinute))
        parcel.writeBooleanArray(booleanArrayOf(topLimitIsOk, bottomLimitIsOk, summerSeasonState, winterSeasonState))
        parcel.writeByteArray(byteArrayOf(summerLightSeasonState, winterLightSeasonState, summerLightLevel, winterLightLevel))
        parcel.writeTypedList(timingList)
    }

    override fun describeContents() = 0

    /** Also keeps the settings of every device met since start, by MAC. */
    companion object CREATOR : Parcelable.Creator<BleSetNormalBean> {
        /**
         * Only this companion touches the list and nothing removes from it. A bean handed out by
         * findBleSerNormalBean stays the one later lookups of that MAC return, and they see any
         * change made to it, until updataBleSerNormalBean puts another in its place.
         */
        private val beanList = ArrayList<BleSetNormalBean>()

        override fun createFromParcel(parcel: Parcel) = BleSetNormalBean(parcel)

        override fun newArray(size: Int) = arrayOfNulls<BleSetNormalBean>(size)

        /** The kept settings of bleDevice, or new ones that are kept from now on. */
        fun findBleSerNormalBean(bleDevice: BleDevice): BleSetNormalBean =
                beanList.firstOrNull { it.bleDevice.mac == bleDevice.mac }
                        ?: BleSetNormalBean(bleDevice).also { beanList.add(it) }

        fun updataBleSerNormalBean(bean: BleSetNormalBean) {
            // A bean that came back through a Parcel is a new object, so it is put in place of the
            // kept one of the same MAC rather than added beside it.
            val index = beanList.indexOfFirst { it.bleDevice.mac == bean.bleDevice.mac }
            if (index >= 0) beanList[index] = bean else beanList.add(bean)
        }
    }
}
