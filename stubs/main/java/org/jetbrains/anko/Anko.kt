/*
 * Stand-in for the few members of Anko (org.jetbrains.anko) that this app calls; no registry
 * reachable here serves Anko. Written from the callers: startActivity, startActivityForResult,
 * doAsync and uiThread.
 */
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import java.lang.ref.WeakReference

fun createIntent(context: Context, target: Class<*>, params: Array<out Pair<String, Any?>>): Intent {
    val intent = Intent(context, target)
    params.forEach { (key, value) ->
        when (value) {
            is Int -> intent.putExtra(key, value)
            is Byte -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            is String -> intent.putExtra(key, value)
            is CharSequence -> intent.putExtra(key, value)
            is Parcelable -> intent.putExtra(key, value)
            else -> throw IllegalArgumentException("Intent extra $key has unsupported type ${value?.javaClass?.name}")
        }
    }
    return intent
}

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
        startActivity(createIntent(this, T::class.java, params))

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
        startActivityForResult(createIntent(this, T::class.java, params), requestCode)

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/** Runs task on a new background thread. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Thread {
    val context = AnkoAsyncContext(WeakReference(this))
    val thread = Thread { context.task() }
    thread.isDaemon = true
    thread.start()
    return thread
}

/** Posts f to the main looper, unless the receiver has been collected. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val receiver = weakRef.get() ?: return false
    Handler(Looper.getMainLooper()).post { f(receiver) }
    return true
}
