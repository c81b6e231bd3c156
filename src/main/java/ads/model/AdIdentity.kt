/*
 * Names an ad unit by id, with an enabled flag and an AdUnit. The AdUnit can be replaced only
 * through setAdUnit.
 */
package ads.model

import com.lanvarix.i.AdUnit

class AdIdentity(id: String) {
    var adUnitId = id
    var isEnabled = true
    var adUnit = AdUnit()
        private set

    fun setAdUnit(adUnit: AdUnit) {
        this.adUnit = adUnit
    }
}
