/*
 * Tracks connected time in milliseconds by running a Runnable on a Handler every second. Each tick
 * adds 1000 to the LiveData value, so after three ticks it reads 3000.
 */
package com.sec.free.vpn.activity.result

import android.os.Handler
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class ConnectTimer : ViewModel() {
    var connectTime: MutableLiveData<Long> = MutableLiveData<Long>().apply { value = 0L }

    /**
     * Handler() binds to the looper of the thread that builds this view model.
     */
    var handler: Handler = Handler()
    var tickRunnable: Runnable = object : Runnable {
        override fun run() {
            val newConnectTime: Long = connectTime.value!! + 1000
            Log.e("time", "time : $newConnectTime")
            connectTime.postValue(newConnectTime)
            scheduleTick()
        }
    }

    fun scheduleTick() {
        handler.postDelayed(tickRunnable, 1000)
    }

    /**
     * This starts counting. It cancels pending ticks first, so two chains never run at once, and
     * sets the value directly, which needs the main thread.
     */
    fun resetTimer() {
        handler.removeCallbacksAndMessages(null)
        connectTime.value = 0L
        scheduleTick()
    }

    fun stopTimer() {
        handler.removeCallbacksAndMessages(null)
    }

    override fun onCleared() {
        stopTimer()
    }
}
