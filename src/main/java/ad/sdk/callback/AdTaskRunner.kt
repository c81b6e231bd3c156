/*
 * Runs posted tasks on the main thread through one shared Handler on the main looper. Callers get
 * the single instance from getInstance, and tryLoad posts startLoad through it.
 */
package ad.sdk.callback

import android.os.Handler
import android.os.Looper

class AdTaskRunner{
    var handler: Handler? = Handler(Looper.getMainLooper())
    fun post(run: Runnable) {
        handler!!.post(run)
    }

    fun postDelayed(run: Runnable , delayTime:Long ) {
        handler!!.postDelayed(run,delayTime)
    }
    companion object{
        private var instance : AdTaskRunner? = null

        @Synchronized
        fun getInstance(): AdTaskRunner {
            // Created lazily on first call. @Synchronized on the companion function stops two
            // threads from each creating an instance.
            if (instance == null) instance = AdTaskRunner()
            return instance!!
        }

    }

}
