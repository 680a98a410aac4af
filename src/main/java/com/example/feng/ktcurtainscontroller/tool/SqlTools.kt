/*
 * Keeps saved devices in one SQLite table keyed by MAC, opening a new helper for each call and
 * closing the database when the call returns. saveBleDevice reloads saveBleDeviceList after each
 * write, so once loaded the list follows the table.
 */
package com.example.feng.ktcurtainscontroller.tool

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.example.feng.ktcurtainscontroller.bean.BleSaveBean

/** The devices saved with their passwords, in SQLite and, once loaded, in saveBleDeviceList. */
object SqlTools {
    private const val TABLE = "save_device"

    val saveBleDeviceList: MutableList<BleSaveBean> = ArrayList()

    private class Helper(context: Context) : SQLiteOpenHelper(context, "curtains.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // The MAC primary key is what makes CONFLICT_REPLACE in saveBleDevice overwrite a
            // device's row rather than add a second.
            db.execSQL("CREATE TABLE $TABLE (mac TEXT PRIMARY KEY, name TEXT, password TEXT NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    private fun query(context: Context, selection: String?, args: Array<String>?): List<BleSaveBean> {
        // The return leaves both use blocks, which close the cursor and then the database before
        // the list is handed back.
        Helper(context.applicationContext).readableDatabase.use { db ->
            db.query(TABLE, arrayOf("mac", "name", "password"), selection, args, null, null, null).use { cursor ->
                val list = ArrayList<BleSaveBean>()
                while (cursor.moveToNext()) list.add(BleSaveBean(cursor.getString(0), cursor.getString(1), cursor.getString(2)))
                return list
            }
        }
    }

    fun loadSaveBleDeviceList(context: Context): MutableList<BleSaveBean> {
        saveBleDeviceList.clear()
        saveBleDeviceList.addAll(query(context, null, null))
        return saveBleDeviceList
    }

    /**
     * Null when no row has this MAC; it reads the table, not saveBleDeviceList.
     */
    fun findSaveBleDevice(context: Context, mac: String): BleSaveBean? = query(context, "mac = ?", arrayOf(mac)).firstOrNull()

    /** Saves or replaces the device of the same MAC. */
    fun saveBleDevice(context: Context, bean: BleSaveBean) {
        val values = ContentValues()
        values.put("mac", bean.bleMac)
        values.put("name", bean.bleName)
        values.put("password", bean.blePassword)
        Helper(context.applicationContext).writableDatabase.use {
            it.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
        loadSaveBleDeviceList(context)
    }
}
