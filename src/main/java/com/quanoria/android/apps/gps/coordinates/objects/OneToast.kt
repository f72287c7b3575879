/*
 * Shows one toast at a time. Each overload first cancels the last toast it showed, if that object
 * is still reachable, then shows a new one built from the application context and remembers it. If
 * there is no app context, the old toast is still cancelled but nothing new is shown. The
 * overloads differ only in taking text or a string resource id, and in taking a duration or
 * defaulting to short.
 */
package com.quanoria.android.apps.gps.coordinates.objects

import android.widget.Toast
import com.quanoria.android.apps.gps.coordinates.application.ApplicationContext
import java.lang.ref.WeakReference

object OneToast {

    /**
     * Weakly held, so a collected toast is simply not cancelled.
     */
    private var toast: WeakReference<Toast>? = null

    fun show(text: String, duration: Int) {
        toast?.get()?.cancel()
        ApplicationContext.getAppContext()?.let { context ->
            Toast.makeText(context, text, duration).apply {
                show()
                toast = WeakReference(this)
            }
        }
    }

    fun show(text: String) {
        toast?.get()?.cancel()
        ApplicationContext.getAppContext()?.let { context ->
            Toast.makeText(context, text, Toast.LENGTH_SHORT).apply {
                show()
                toast = WeakReference(this)
            }
        }
    }

    fun show(textId: Int, duration: Int) {
        toast?.get()?.cancel()
        ApplicationContext.getAppContext()?.let { context ->
            Toast.makeText(context, context.getString(textId), duration).apply {
                show()
                toast = WeakReference(this)
            }
        }
    }

    fun show(textId: Int) {
        toast?.get()?.cancel()
        ApplicationContext.getAppContext()?.let { context ->
            Toast.makeText(context, context.getString(textId), Toast.LENGTH_SHORT).apply {
                show()
                toast = WeakReference(this)
            }
        }
    }

}
