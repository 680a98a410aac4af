/*
 * Stand-in for com.bronze.kutil.AppManager, which no registry reachable here serves: the stack of
 * open activities that BaseActivity keeps.
 */
package com.bronze.kutil

import android.app.Activity

class AppManager private constructor() {
    private val activityStack = ArrayList<Activity>()

    companion object {
        private val instance = AppManager()

        fun getAppManager(): AppManager = instance
    }

    fun addActivity(activity: Activity) {
        activityStack.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activityStack.remove(activity)
    }

    /** The activity added last. */
    fun currentActivity(): Activity = activityStack.last()

    /** Finishes the activity added last. */
    fun finishActivity() {
        activityStack.lastOrNull()?.let {
            activityStack.remove(it)
            it.finish()
        }
    }
}
