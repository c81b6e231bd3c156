/*
 * Holds the cached ad's key and its creation time on the elapsed-realtime clock, which keeps
 * counting through sleep, and decides expiry from it. Subclasses supply destroy to release the
 * underlying ad.
 */
package ad.sdk.callback

import android.os.SystemClock

abstract class AdInfo(
    var adKey: String

) {
    var createdAt: Long = 0


    fun isExpired(): Boolean {
        // With longIntervalMs at 60000 * 30 = 1,800,000 ms, an ad created at elapsed time
        // 1,000,000 is expired from 2,800,000 onward.
        return SystemClock.elapsedRealtime() - createdAt >= longIntervalMs
    }

    abstract fun destroy()

    override fun toString(): String {
        return "AdInfo{" +
                "adKey=" + adKey +
                ", lastCreateTime=" + createdAt +
                '}'
    }

    init {
        createdAt = SystemClock.elapsedRealtime()
    }

    companion object {
        var shortIntervalMs:Long = 60000
            private set
        /**
         * Computed once from shortIntervalMs when the companion initializes, so changing
         * shortIntervalMs later inside this class does not change it.
         */
        var longIntervalMs:Long = shortIntervalMs*30
            private set
    }
}
