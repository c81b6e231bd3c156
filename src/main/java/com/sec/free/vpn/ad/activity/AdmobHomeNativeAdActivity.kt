/*
 * Full-screen activity that shows a loaded splash_native ad from AdManager inside ad_container. It
 * finishes at once if no ad or no view is available. Once the view is added, its skip view
 * finishes the activity on click and starts a countdown, and the activity registers with
 * AdCallbacks; all the callbacks are empty. Back closes the screen only when splashNativeBack is
 * set.
 */
package com.sec.free.vpn.ad.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.lanvarix.AdManager
import com.lanvarix.prefs.AttributionPrefs
import com.sec.free.vpn.R
import com.sec.free.vpn.util.Logger
import com.ui.AdSkipView
import ad.sdk.AdCallbacks
import ads.model.AdIdentity

class AdmobHomeNativeAdActivity : AppCompatActivity(), AdCallbacks.AdCallback {

    private var viewCache: HashMap<Int, View?>? = null

    /**
     * super.onBackPressed is never called, so back does nothing unless
     * result.adinfo.splashNativeBack is true.
     */
    override fun onBackPressed() {
        val attributionPrefs = AttributionPrefs.getInstance(
            applicationContext
        )
        val result = attributionPrefs.result
        if (result.adinfo.splashNativeBack) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.log("load", "AdmobHomeNativeAdActivity")
        // These flags are set before super.onCreate and setContentView, so the window starts with
        // a translucent status bar.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_native_ad)

        val ad_container: FrameLayout = findViewById(R.id.ad_container)
        val adManager = AdManager.getInstance(applicationContext)
        if (adManager.hasAd(AdIdentity("splash_native"))) {
            val attributionPrefs = AttributionPrefs.getInstance(
                applicationContext
            )
            val result = attributionPrefs.result
            val adManager2 = AdManager.getInstance(applicationContext)

            val adIdentity = AdIdentity("splash_native")
            adIdentity.isEnabled = true
            adIdentity.setAdUnit(result.adinfo.splashNativeUnit)

            val adView = adManager2.getView(adIdentity)

            if (adView != null) {
                ad_container.addView(adView)
                // The ad view's layout must contain R.id.skipView. Otherwise findViewById returns
                // null and the next call throws.
                val skipView = adView.findViewById<AdSkipView>(R.id.skipView)

                skipView.setEnableClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        finish()
                    }
                })

                // The default countdown is 4100. When bSkipViewShow is true it is 100 instead.
                var countdownMs = 4100L
                val bSkipViewShow =
                    AttributionPrefs.getInstance(applicationContext).result.bSkipViewShow

                if (bSkipViewShow) {
                    countdownMs = 100
                }
                skipView.startCountdown(countdownMs)
                // Registration happens only on this success path. onDestroy still calls
                // removeAdCallback after the early finishes.
                AdCallbacks.addAdCallback(this)
            } else {
                finish()
            }
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        AdCallbacks.removeAdCallback(this)
    }

    override fun onSuccess(adKey: String?) {
    }

    override fun onAdClicked(adKey: String?) {
    }

    override fun onAdFailedToLoad(adKey: String?, detail: String?) {
    }

    fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    /**
     * Uses a lazily created map. A missing entry or a cached null runs findViewById again and
     * stores the new result. clearViewCache empties the map but keeps it allocated.
     */
    fun getCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap<Int, View?>()
        }
        val view = viewCache!![id]
        if (view == null) {
            val view1 = findViewById<View?>(id)
            viewCache!![id] = view1
            return view1
        }
        return view
    }

    companion object {
        fun start(activity: AppCompatActivity) {
            val intent = Intent()
            intent.setClass(activity, AdmobHomeNativeAdActivity::class.java)
            activity.startActivity(intent)
        }
    }
}
