package ad.sdk.callback

import java.util.LinkedList

/**
 * The ad cache: the loaded ads of each ad unit id, in a queue, oldest first.
 */
class RequestQueueRegistry {
    private val queues = HashMap<String, LinkedList<AdInfo>>()

    @Synchronized
    fun enqueue(key: String, info: AdInfo) {
        queues.getOrPut(key) { LinkedList() }.add(info)
    }

    // The oldest ad of the key, left in the queue; null when there is none.
    @Synchronized
    fun peekRequest(key: String): AdInfo? {
        return queues[key]?.peek()
    }

    // Takes the oldest ad of the key out of the queue; null when there is none.
    @Synchronized
    fun pollRequest(key: String): AdInfo? {
        return queues[key]?.poll()
    }

    @Synchronized
    fun getQueueSize(key: String): Int {
        return queues[key]?.size ?: 0
    }

    companion object {
        private var instance: RequestQueueRegistry? = null

        @Synchronized
        fun getInstance(): RequestQueueRegistry {
            if (instance == null) instance = RequestQueueRegistry()
            return instance!!
        }
    }
}
