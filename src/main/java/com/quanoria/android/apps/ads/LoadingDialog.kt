/*
 * A non-cancellable loading dialog, 90% of the display wide, that dismisses itself when its
 * TimerCoordinator fires. show measures the display first, because onCreate, which super.show
 * triggers, sizes the window from that width. The timer sets isTimeout before dismissing, so
 * dismiss listeners can tell a timeout from a normal close.
 */
package com.quanoria.android.apps.ads

import android.app.Activity
import android.app.Dialog
import android.graphics.Point
import android.os.Bundle
import android.view.Window
import com.quanoria.android.apps.gps.coordinates.helpers.TimerCoordinator

class LoadingDialog(timeOutTime: Int, private val activity: Activity)
    : Dialog(activity) {

    var isTimeout = false

    private var width: Double = 0.0
    private val timerCoordinator: TimerCoordinator = TimerCoordinator(timeOutTime) {
        isTimeout = true
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.loading_dialog)

        if (window != null) {
            val params = window?.attributes
            // For example, a display 1080 pixels wide gives 972.
            params?.width = width.toInt()
            window?.attributes = params
        }
        // Back presses and outside taps cannot close it; only the timer or dismiss can.
        setCancelable(false)
    }


    override fun show() {
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        width = size.x.toDouble()
        width *= 0.9

        if (!activity.isFinishing) {
            // A width under 1 means there is no usable display size, so neither the timer nor the
            // dialog starts.
            if (width < 1) {
                return
            }

            timerCoordinator.startCounter()
            // Exceptions from showing are printed rather than thrown. The timer has already
            // started and will still call dismiss.
            try {
                super.show()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    override fun dismiss() {
        // The timer is stopped first so that it cannot fire dismiss again after a normal close.
        timerCoordinator.stopCounter()
        try {
            super.dismiss()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
