/*
 * A TextView that counts down before an ad may be skipped. startCountdown cancels any earlier
 * timer and removes the click listener. While it runs, the text shows the remaining whole seconds.
 * On finish it sets canSkip, shows the skip text, installs the listener stored through
 * setEnableClickListener, and runs the optional callback. The listener must be stored before the
 * countdown ends to take effect.
 */
package com.ui

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.lanvarix.R

class AdSkipView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr) {

    private var clickListener: View.OnClickListener? = null
    private var timer: CountDownTimer? = null
    /**
     * Becomes true when a countdown finishes. startCountdown does not set it back to false.
     */
    var canSkip = false

    init {
        // An empty listener makes the view clickable, so taps are consumed before any countdown
        // has run.
        setOnClickListener {
        }
    }

    @JvmOverloads
    fun startCountdown(
        millisInFuture: Long = DEFAULT_DURATION,
        interval: Long = 1000L,
        onFinish: (() -> Unit)? = null
    ) {
        timer?.cancel()
        timer = object : CountDownTimer(millisInFuture, interval) {

            override fun onTick(millisUntilFinished: Long) {
                // Integer division drops fractions. With the default 4100 ms, the first tick shows
                // 4, and 999 ms left shows 0.
                text = resources.getString(R.string.skip_ads_format,(millisUntilFinished / 1000))
            }

            override fun onFinish() {
                canSkip = true
                text = resources.getString(R.string.skip_ads)

                setOnClickListener(clickListener)
                onFinish?.invoke()
            }
        }
        timer?.start()
        // Runs after timer.start(), so a listener from an earlier countdown is removed until this
        // one finishes.
        setOnClickListener(null)
    }

    fun setEnableClickListener(listener: View.OnClickListener?) {
        clickListener = listener
    }

    fun cancelTimer() {
        timer?.cancel()
    }

    companion object {
        /**
         * 4100 ms. With the 1000 ms default interval, ticks come roughly at 4100, 3100, 2100 and
         * 1100 ms left.
         */
        private const val DEFAULT_DURATION = 4100L
    }
}
