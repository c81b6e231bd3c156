/*
 * Ties the AdBase native ad to static layout variant 9 through getLayoutId.
 */
package com.sec.free.vpn.k

import ads.model.AdBase
import com.sec.free.vpn.R

class AdLayout9 : AdBase() {
    override fun getLayoutId(): Int {
        return R.layout.admob_result_native_static_ad_layout9
    }
}
