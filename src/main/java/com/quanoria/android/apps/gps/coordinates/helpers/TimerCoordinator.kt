/*
 * Counts down seconds on a Handler. startCounter restarts at timeOutTime and ticks at once, then
 * every second. stopListenerCallback fires once, when the count hits zero (e.g. after 3 seconds
 * for 3). Ticks continue until stopCounter.
 */
package com.quanoria.android.apps.gps.coordinates.helpers

import android.os.Handler

class TimerCoordinator(private val timeOutTime: Int, private val stopListenerCallback: () -> Unit){
    private var stopCounter = -1
    private val handler: Handler =  Handler()

    fun startCounter(){
        stopCounter()
        stopCounter = timeOutTime
        handler.postDelayed(runnable, 0L)
    }

    fun stopCounter(){
        stopCounter = -1
        handler.removeCallbacks(runnable)
    }

    private var runnable: Runnable = object: Runnable {
        override fun run() {
            if (stopCounter == 0){  // countdown reached zero
                stopListenerCallback.invoke()
            }
            stopCounter--
            handler.postDelayed(this, 1000)
        }
    }
}
