// Stand-in for Google Play services tasks (Play services is a host app that cannot run here):
// a task that is already complete, with a result or an exception. Listeners run on the main
// thread after the call returns, as they do with the real client.
package com.google.android.gms.tasks

import android.app.Activity
import android.os.Handler
import android.os.Looper

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

class Task<T>(private val result: T?, val exception: Exception? = null) {

    val isSuccessful: Boolean get() = exception == null

    fun getResult(): T? = exception?.let { throw RuntimeException(it) } ?: result

    fun <X : Throwable> getResult(exceptionType: Class<X>): T? {
        if (exceptionType.isInstance(exception)) throw exceptionType.cast(exception)!!
        return getResult()
    }

    fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<T>): Task<T> {
        post { if (!activity.isDestroyed) listener.onComplete(this) }
        return this
    }

    fun addOnSuccessListener(listener: OnSuccessListener<T?>): Task<T> {
        post { if (isSuccessful) listener.onSuccess(result) }
        return this
    }

    private fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }
}
