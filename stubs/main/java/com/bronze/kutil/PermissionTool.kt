/*
 * Stand-in for com.bronze.kutil.PermissionTool, which no registry reachable here serves. Written
 * from its callers: a permission gate that asks once and then sends the user to the app's settings.
 */
package com.bronze.kutil

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

object PermissionTool {
    const val REQUEST_CODE = 333
    const val SETTINGS_REQUEST_CODE = 334

    /** How many times the user has been asked since the last reset. */
    private var notPermission = 0

    fun setNotPermission(count: Int) {
        notPermission = count
    }

    /**
     * True when every permission is granted. Otherwise the first call asks for them (code 333) and
     * later calls open the app's settings screen for result; both return false.
     */
    fun permissionBLE(activity: Activity, permissions: Array<String>): Boolean {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            return true
        }
        if (notPermission == 0) {
            notPermission++
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE)
        } else {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
            activity.startActivityForResult(intent, SETTINGS_REQUEST_CODE)
        }
        return false
    }
}
