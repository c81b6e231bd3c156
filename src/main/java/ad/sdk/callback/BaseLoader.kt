/*
 * Decides whether a load should start, and tracks which keys are loading. tryLoad is the entry
 * point: it rejects an empty key, reports success at once if a fresh ad is cached, and holds back
 * loads for keys clicked within the no-show window. Otherwise it posts startLoad to the main
 * thread. startLoad may skip keys that are already loading, then calls the subclass's loadAd and
 * registers itself in loadingMap. The subclass clears that entry from its result callbacks.
 * loadingMap is shared by all loaders and guarded by the companion lock, while @Synchronized
 * methods lock only the instance.
 */
package ad.sdk.callback

import android.content.Context
import android.text.TextUtils
import com.sec.free.vpn.util.Logger
import com.lanvarix.prefs.AttributionPrefs
import java.util.HashMap

abstract class
/**
 * Each loader is bound to one key, which is both its registry key and its loadingMap key.
 */
BaseLoader(con: Context, id: String) {
    var loadKey: String
    var context: Context
    val dataManager: RequestQueueRegistry = RequestQueueRegistry.getInstance()
    fun unregisterLoading() {
        synchronized(lock) {
            Logger.log("BaseLoader", "removeLoaddingMap")
            loadingMap.remove(loadKey)
        }
    }

    fun registerLoading() {
        synchronized(lock) {
            Logger.log("BaseLoader", "addToLoaddingMap")
            loadingMap.put(loadKey, this)
        }
    }

    fun isLoading(key: String): Boolean {
        synchronized(lock) { return loadingMap[key] != null }
    }

    companion object {
        val lock = Any()
        /**
         * Holds one entry per key. Registering the same key again replaces the earlier loader.
         */
        var loadingMap = HashMap<String, BaseLoader>()
    }

    init {
        this.loadKey = id
        this.context = con
    }
    // Returns true only when a load was posted. Every early return gives false, including the
    // fresh-cache case that reports success.
    fun tryLoad(): Boolean {
        // An empty key is reported through notifyAdFailedToLoad with a message, and nothing loads.
        if (TextUtils.isEmpty(loadKey)) {
            AdCallbackDispatcher.instance.notifyAdFailedToLoad(loadKey,"key is null!!!")
            return false
        }

        if (isAdFresh(loadKey)) {
            AdCallbackDispatcher.instance.notifyAdSuccess(loadKey)
            return false
        }
        val alreadyClick = AttributionPrefs.getInstance(context)
            .result
            .alreadClickNoShow
        val noShowTime =
            AttributionPrefs.getInstance(context)
                .result
                .alreadyClickNoShowTime

        // Example: if the last click was 600,000 ms ago and noShowTime is 86,400,000, the load is
        // skipped. If no click was ever stored, the default of 0 makes sinceLastClick the whole
        // current epoch time.
        if (alreadyClick) {
            val sinceLastClick =
                System.currentTimeMillis() - AttributionPrefs.getInstance(
                    context
                ).getLong(loadKey, 0)
            Logger.log(AdmobNativeLoader.logTag, "last click time : $sinceLastClick")
            // The check sinceLastClick > 0 leaves out stored times that lie at or after the
            // current clock time, so those never suppress a load.
            if (sinceLastClick < noShowTime && sinceLastClick > 0) {
                Logger.log(AdmobNativeLoader.logTag, "already click in one day")

                return false
            }
        }
        AdTaskRunner.getInstance().post {
            startLoad()
        }
        return true
    }

    // True while a cached ad is fresh; an expired one is destroyed and dropped, so false asks for a load.
    @Synchronized
    fun isAdFresh(id: String): Boolean {
        val info : AdInfo? = dataManager.peekRequest(id)
        if (info!== null) {
            if (info.isExpired()) {
                // peekRequest and pollRequest are called with the same id, so the polled item is
                // taken to be the expired one just checked, and it is destroyed after removal.
                val del = dataManager.pollRequest(id)
                del!!.destroy()

                return false
            }
            return true
        }else{
            return false
        }
    }

    @Synchronized
    fun startLoad() {

        // The duplicate-load guard applies only when the inLoadingback preference is on. When it
        // is off, a key already in flight is loaded again.
        if(AttributionPrefs.getInstance(context).result.adinfo.inLoadingback&& isLoading(loadKey)){
            Logger.log("BaseLoader", "inloading return : " + loadKey)

            return
        }
        Logger.log("BaseLoader", "startLoad : " + loadKey)
        // loadAd only starts an asynchronous request, so the key is registered right after it,
        // before the result callbacks normally run.
        loadAd()
        registerLoading()
    }

    abstract fun loadAd()
}
