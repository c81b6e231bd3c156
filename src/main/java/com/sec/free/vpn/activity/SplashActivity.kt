/*
 * Runs the VPN app's launch screen and then sends the user to either the home screen or a trial
 * purchase screen. On first launch, before consent is stored, it shows a start button and a
 * clickable privacy-policy link and waits for a tap. Once consent is stored, it hides those views,
 * starts a splash ad load, and navigates after a fixed delay or a 200 ms polling loop. One Handler
 * carries every delayed task, and onDestroy clears it. The activity listens for ad callbacks
 * between onCreate and onDestroy, and a closed interstitial also leads home.
 */
package com.sec.free.vpn.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.format.DateFormat
import android.text.style.ClickableSpan
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.lanvarix.AdManager
import com.lanvarix.i.Result
import com.lanvarix.prefs.AttributionPrefs
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.MyApplication
import com.sec.free.vpn.R
import com.sec.free.vpn.activity.HomeActivity.HomeActivity
import com.sec.free.vpn.ads.AdConfig
import com.sec.free.vpn.k.AdLayout7
import com.sec.free.vpn.k.AdLayout8
import com.sec.free.vpn.k.AdLayout9
import com.sec.free.vpn.k.AdLayout10
import com.sec.free.vpn.k.AdLayout11
import com.sec.free.vpn.k.AdLayout12
import com.sec.free.vpn.config.CloudConfigManager
import com.sec.free.vpn.analytics2.AnalyticsTracker
import com.sec.free.vpn.user.UserManager2
import com.sec.free.vpn.ui2.setGone
import com.sec.free.vpn.ui2.setVisible
import com.sec.free.vpn.util.Logger
import com.sec.free.vpn.util.MovementUtils
import com.sec.free.vpn.util.TimeConstants
import ad.sdk.AdCallbacks
import ads.model.AdBase
import ads.model.AdIdentity
import ads.model.NativeLoadInfo
import org.strongswan.android.logic.CharonVpnService

/**
 * Of the callback overrides, only onInterstitialAdClosed acts; the rest are empty.
 */
class SplashActivity : BaseActivity(), AdCallbacks.InterstitialCallback, AdCallbacks.AdCallback {

    /**
     * Every delayed task here is posted to this Handler, so a single
     * removeCallbacksAndMessages(null) cancels the poll, the delayed navigation and the logo
     * animation together.
     */
    val handler = Handler()
    var isReady = false
    /**
     * Counts runs of waitRunnable. With splashWaitCount 10, runs come at 200, 400 … ms; the 11th
     * run at about 2200 ms sees waitCount 10 and navigates. A limit of 0 navigates on the first
     * run, 200 ms after scheduling.
     */
    var waitCount = 0

    // Polls until the configured wait count is reached, then navigates on
    var waitRunnable: Runnable = object : Runnable {
        override fun run() {
            // The limit is read again on every run, so the loop only counts time; it does not
            // check whether the ad has loaded.
            if (waitCount >= AttributionPrefs.getInstance(applicationContext).result.splashWaitCount) {
                checkAndNavigate()
                return
            }
            Logger.log("mingzhe", "count : $waitCount")
            handler.postDelayed(this, 200)
            waitCount++
        }
    }

    /**
     * Passes the simple class name as the "source" extra and finishes, so Back from home does not
     * return to the splash.
     */
    private fun openHome(){
        // A closed interstitial may come while the wait is still polling; it must not navigate again.
        handler.removeCallbacksAndMessages(null)
        val defaultIntent = Intent(this@SplashActivity, HomeActivity::class.java)
        defaultIntent.putExtra("source", SplashActivity::class.java.getSimpleName())
        startActivity(defaultIntent)
        finish()
    }

    /**
     * Decides the next screen. VIP users always go home, even on first run, because that check
     * comes first. A stored time of 0 means the trial page was never shown, so it opens. An
     * interval of 0 turns the trial page off. Otherwise the trial page reopens only after the
     * interval has passed.
     */
    private fun checkAndNavigate() {
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // Multiplied by hourMillis below, so this remote value is taken as hours.
        val showOpenInterval = firebaseRemoteConfig.getLong("try_page_time")
        var lastShowTime = RemoteConfigPrefs.getInstance(applicationContext).getShowTryPage()
        if (UserManager2.isVip()) {
            openHome()
            return
        } else if (lastShowTime == 0L) {
            openTryPurchase()
            return
        } else if (showOpenInterval == 0L) {
            openHome()
            return
        } else {
            val now = System.currentTimeMillis()
            // With an interval of 24, a last showing 10 h ago gives 10 h < 24 h and goes home; 30
            // h ago fails the test and opens the trial page.
            if (now - lastShowTime < showOpenInterval * TimeConstants.hourMillis) {
                openHome()
            } else {
                //显示try付费页面后，需要重置lastShowTime
                openTryPurchase()
            }
        }
    }

    private fun openTryPurchase() {
        // The time is stored before starting the activity, so the next checkAndNavigate measures
        // the interval from this showing.
        RemoteConfigPrefs.getInstance(applicationContext).setShowTryPage(
            System.currentTimeMillis()
        )
        startActivity(Intent(this, TryPurchaseActivity::class.java))
        finish()
    }

    /**
     * Puts the policy title in place of the "*%1$s*" placeholder in the tips text, then makes the
     * first occurrence of the title clickable.
     */
    private fun setupPrivacyPolicy() {
        val policyHint = getResources().getString(R.string.activity_toolbar_title_policy)
        val text = getResources().getString(R.string.splash_policy_tips)
        val fullText = text.replace("*%1\$s*", policyHint)

        val spannableString = SpannableStringBuilder(fullText)
        val startIndex = fullText.indexOf(policyHint)
        val endIndex = startIndex + policyHint.length

        try {
            // If the title is not found, startIndex is -1 and nothing is set, so the view keeps
            // its layout text.
            if (startIndex >= 0 && endIndex <= spannableString.length) {
                spannableString.setSpan(object : ClickableSpan() {
                    override fun onClick(view: View) {
                        PrivacyPolicyActivity.start(this@SplashActivity, true)
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        // The link is drawn in the accent color and underlined.
                        super.updateDrawState(ds)
                        ds.color = getResources().getColor(R.color.colorAccent)
                        ds.isUnderlineText = true
                    }
                }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                findViewById<AppCompatTextView>(R.id.privacy_policy)
                    .setText(spannableString)
                // A TextView passes taps to a ClickableSpan only when a movement method is set, so
                // without this onClick never fires.
                findViewById<AppCompatTextView>(R.id.privacy_policy)
                    .setMovementMethod(MovementUtils.getMovementMethod())
            }
        } catch (e: Exception) {
            // If building the span throws, plain text is shown with no link.
            findViewById<AppCompatTextView>(R.id.privacy_policy)
                .setText(fullText)
        }

    }

    /**
     * The branch depends on whether consent was stored by an earlier start-button tap.
     */
    private fun initSplash() {
        if (RemoteConfigPrefs.getInstance(applicationContext).isSplashAgree()) {
            findViewById<AppCompatTextView>(R.id.privacy_policy)
                .setVisibility(View.INVISIBLE)
            findViewById<AppCompatTextView>(R.id.start_button)
                .setVisibility(View.INVISIBLE)
            findViewById<AppCompatTextView>(R.id.tv_slog).setVisible()

            // A started ad load gets the counted poll; otherwise navigation comes after a fixed 2
            // s.
            if (loadSplashAd()) {
                handler.postDelayed(waitRunnable, 200)
            } else {
                handler.postDelayed(Runnable { checkAndNavigate() }, 2000)
            }

            startLogoAnimation()
        } else {
            // First-launch branch: nothing navigates until the start button is tapped.
            findViewById<View>(R.id.v_bg).setGone()
            findViewById<AppCompatTextView>(R.id.tv_slog).setGone()
            startLogoAnimation()
            val params = Bundle()
            // Builds the same bundle as onCreate, plus "mix", a comma-joined string. For common
            // values "a","b", a non-VIP user at hour 09 gives "a,b,common,09,".
            var mix = ""
            for (key in AnalyticsTracker.getCommonParams()
                .keys) {
                val value =
                    AnalyticsTracker.getCommonParams()
                        .get(key)
                params.putString(key, value)
                mix = mix + value + ","
            }
            var country: String? = RemoteConfigPrefs.getInstance(MyApplication.application!!)
                .userCountry
            // A null or empty country is logged as the fallback value.
            if (TextUtils.isEmpty(country)) country = "defalut"
            params.putString("ip_country", country)
            params.putString(
                "users_type",
                if (UserManager2.isVip()) "vip" else "common"
            )
            params.putString(
                "local_time",
                DateFormat.format(
                    "HH",
                    System.currentTimeMillis()
                ).toString()
            )
            mix +=
                UserManager2.isVip().let {
                    if (!it) "common" else "vip"
                } + ","
            mix += DateFormat.format("HH", System.currentTimeMillis()).toString() + ","
            params.putString("mix", mix)
            // Analytics failures are printed and swallowed, so they cannot stop the splash.
            try {
                FirebaseAnalytics.getInstance(MyApplication.application!!)
                    .logEvent("new_splash_show", params)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            findViewById<AppCompatTextView>(R.id.start_button)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Consent is stored after navigation starts; startActivity and finish do
                        // not end this method, so the next launch takes the agreed branch.
                        checkAndNavigate()
                        RemoteConfigPrefs.getInstance(applicationContext)
                            .setSplashAgree(true)
                    }
                })
            setupPrivacyPolicy()
        }
    }

    /**
     * After a 200 ms delay, runs a 1000 ms scale animation with an overshoot tension of 1.2. It is
     * skipped if the activity is already finishing.
     */
    fun startLogoAnimation() {
        handler.postDelayed(Runnable {
            if (isFinishing()) {
                return@Runnable
            }
            val scale = AnimationUtils.loadAnimation(applicationContext, R.anim.logo_scale)
            scale.duration = 1000
            scale.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    // The logo is set visible after the animation ends, unless the activity is
                    // finishing by then.
                    if (!isFinishing()) {
                        findViewById<AppCompatImageView>(R.id.logo)
                            .setVisibility(View.VISIBLE)
                    }
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            scale.interpolator = OvershootInterpolator(1.2f)
            findViewById<AppCompatImageView>(R.id.logo).startAnimation(scale)
        }, 200)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The poll counter starts at zero for each new instance.
        waitCount = 0
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        )
        // The layout must be set before initSplash, which looks up its views.
        setContentView(R.layout.content_splash)
        supportActionBar?.setTitle("")
        initSplash()
        CloudConfigManager.getInstance().fetchCloudConfig()
        CloudConfigManager.getInstance().fetchDisallowApps()
        // Registered here and removed in onDestroy, so callbacks reach this instance only while it
        // exists.
        AdCallbacks.addInterstitialCallback(this)
        AdCallbacks.addAdCallback(this)
        val charonIntent = Intent(getApplicationContext(), CharonVpnService::class.java)
        charonIntent.setAction("org.strongswan.android.defalut.notification")
        // Starts CharonVpnService with this action through the application context.
        getApplicationContext().startService(charonIntent)
        val tip = findViewById<AppCompatTextView>(
            R.id.debug_tip
        )
        tip.setVisibility(View.GONE)

        // Same fields as the first-launch bundle in initSplash, logged on every creation as
        // "hot_start".
        val params = Bundle()
        var mix = ""
        for (key in AnalyticsTracker.getCommonParams()
            .keys) {
            val value =
                AnalyticsTracker.getCommonParams()
                    .get(key)
            params.putString(key, value)
            mix = mix + value + ","
        }
        var country: String? = RemoteConfigPrefs.getInstance(MyApplication.application!!)
            .userCountry
        if (TextUtils.isEmpty(country)) country = "defalut"
        params.putString("ip_country", country)
        params.putString(
            "users_type",
            if (UserManager2.isVip()) "vip" else "common"
        )
        params.putString(
            "local_time",
            DateFormat.format(
                "HH",
                System.currentTimeMillis()
            ).toString()
        )
        mix += UserManager2.isVip().let {
            if (!it) "common" else "vip"
        } + ","
        mix += DateFormat.format("HH", System.currentTimeMillis()).toString() + ","
        params.putString("mix", mix)
        try {
            FirebaseAnalytics.getInstance(MyApplication.application!!)
                .logEvent("hot_start", params)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The wait, the delayed navigation and the logo animation must not outlive this instance.
        handler.removeCallbacksAndMessages(null)
        AdCallbacks.removeAdCallback(this)
        AdCallbacks.removeInterstitialCallback(this)
    }

    /**
     * Not calling super keeps Back from finishing the splash while navigation is pending.
     */
    override fun onBackPressed() {
        //禁用系统返回键
    }

    /**
     * Returns false when ads are off or neither flag is set. splash_in takes precedence over
     * splash_native.
     */
    fun loadSplashAd(): Boolean {
        if (!AdConfig.shouldShowAd()) {
            return false
        }
        val config = AttributionPrefs.getInstance(applicationContext).result
        val adInfo = config.adinfo
        if (adInfo.splash_in) {
            return loadSplashInAd(config)
        } else if (adInfo.splash_native) {
            return loadSplashNativeAd(config)
        }
        return false
    }

    /**
     * Returns false when a splash_in ad is already held, so the caller falls back to the fixed 2 s
     * navigation. Otherwise it returns what loadAd reports.
     */
    fun loadSplashInAd(config: Result): Boolean {
        var result = false
        if (!AdManager.getInstance(applicationContext)
                .hasAd(AdIdentity("splash_in"))
        ) {
            val adIdentity = AdIdentity("splash_in")
            adIdentity.setAdUnit(config.adinfo.splashInUnit)
            result = AdManager.getInstance(applicationContext).loadAd(adIdentity)
        }
        return result
    }

    /**
     * Needs both config.splash_native and adinfo.splash_native. Returns true once loading starts,
     * not when it finishes.
     */
    fun loadSplashNativeAd(config: Result): Boolean {
        var result = false
        if (config.splash_native) {
            if (!AdManager.getInstance(applicationContext)
                    .hasAd(AdIdentity("splash_native"))
            ) {
                val style = config.adinfo.splashNativeStyle
                var adLayout: AdBase
                // Styles 1 to 6 pick AdLayout7 to AdLayout12; any other value, 0 included, falls
                // back to AdLayout7.
                if (style == 1) {
                    adLayout = AdLayout7()
                } else if (style == 2) {
                    adLayout = AdLayout8()
                } else if (style == 3) {
                    adLayout = AdLayout9()
                } else if (style == 4) {
                    adLayout = AdLayout10()
                } else if (style == 5) {
                    adLayout = AdLayout11()
                } else if (style == 6) {
                    adLayout = AdLayout12()
                } else {
                    adLayout = AdLayout7()
                }
                val adIdentity = AdIdentity("splash_native")
                adIdentity.setAdUnit(config.adinfo.splashNativeUnit)
                val loadInfo = NativeLoadInfo(adIdentity, adLayout)
                AdManager.getInstance(applicationContext)
                    .startLoad(loadInfo)
                Logger.log("securevpn", "load splash ad " + adLayout.javaClass.getSimpleName())
                result = true
            }
        }
        return result
    }

    override fun onAdFailedToLoad(adKey: String?, detail: String?) {}
    override fun onSuccess(adKey: String?) {}
    override fun onInterstitialAdLoaded(adKey: String?) {}
    override fun onInterstitialAdShown(adKey: String?) {}
    /**
     * adKey is not checked, so any interstitial closed while this activity is registered sends the
     * user home.
     */
    override fun onInterstitialAdClosed(adKey: String?) {
        openHome()
    }

    override fun onAdClicked(adKey: String?) {}
}
