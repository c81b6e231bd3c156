/*
 * Full-screen activity that shows a loaded result_native ad from AdManager in the same layout the
 * splash native screen uses. It finishes at once if no ad is held or getView returns null.
 * bSkipViewShow decides whether the skip view is visible. A click on the skip view finishes the
 * activity, and its countdown starts with no explicit length. AdCallbacks registration happens
 * after the view is shown and is removed in onDestroy; the callbacks do nothing. Back closes the
 * screen only when resultNativeBack is set.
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

class AdmobResultNativeAdActivity : AppCompatActivity(), AdCallbacks.AdCallback {

    private var viewCache: HashMap<Int, View?>? = null

    /**
     * super.onBackPressed is never called, so back is ignored unless
     * result.adinfo.resultNativeBack is true.
     */
    override fun onBackPressed() {
        val attributionPrefs = AttributionPrefs.getInstance(
            applicationContext
        )
        val result = attributionPrefs.result
        if (result.adinfo.resultNativeBack) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // The translucent status flag is set before super.onCreate. Logging happens only after it.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        )
        super.onCreate(savedInstanceState)

        Logger.log("load", "AdmobResultNativeAdActivity")

        // This reuses the splash native layout, so R.id.ad_container must exist in it.
        setContentView(R.layout.activity_splash_native_ad)

        val ad_container: FrameLayout = findViewById(R.id.ad_container)
        val adManager = AdManager.getInstance(applicationContext)

        if (adManager.hasAd(AdIdentity("result_native"))) {
            val attributionPrefs = AttributionPrefs.getInstance(
                applicationContext
            )
            val result = attributionPrefs.result
            val adManager2 = AdManager.getInstance(applicationContext)

            val adIdentity = AdIdentity("result_native")
            adIdentity.isEnabled = true
            adIdentity.setAdUnit(result.adinfo.resultNativeUnit)

            val adView = adManager2.getView(adIdentity)
            if (adView != null) {
                ad_container.addView(adView)

                val skipView = adView.findViewById<AdSkipView>(R.id.skipView)

                val bSkipViewShow =
                    AttributionPrefs.getInstance(applicationContext).result.bSkipViewShow

                // Here bSkipViewShow controls visibility, while the home native screen uses it to
                // shorten the countdown. A hidden skip view still gets the click listener and the
                // countdown below.
                if (bSkipViewShow) {
                    skipView.visibility = View.VISIBLE
                } else {
                    skipView.visibility = View.GONE
                }
                skipView.setEnableClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        finish()
                    }
                })

                // The countdown is started without an argument, unlike the 4100 or 100 passed on
                // the home native screen.
                skipView.startCountdown()
                // Registration happens only after the ad view is attached. onDestroy removes the
                // callback even after the early finishes above.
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
     * A missing entry or a cached null makes findViewById run again, and its result, possibly
     * null, is stored under the id.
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
            intent.setClass(activity, AdmobResultNativeAdActivity::class.java)
            activity.startActivity(intent)
        }
    }
}
