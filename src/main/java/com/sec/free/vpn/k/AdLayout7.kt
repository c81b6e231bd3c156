/*
 * Ties the AdBase native ad to static layout variant 7 through getLayoutId.
 */
package com.sec.free.vpn.k

import ads.model.AdBase
import com.sec.free.vpn.R

class AdLayout7 : AdBase() {
    override fun getLayoutId(): Int {
        return R.layout.admob_result_native_static_ad_layout7
    }
}
