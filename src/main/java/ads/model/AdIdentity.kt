package ads.model

import com.lanvarix.i.AdUnit

class AdIdentity(id: String) {
    /**
     * This id is the key for the ad cache, loadingMap and click times.
     */
    var adUnitId = id
    var enabled = true
    var adUnit = AdUnit()
}
