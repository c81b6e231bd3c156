/*
 * Drives ad loading across screens under Robolectric. Most tests first run a full first launch so
 * the consent splash stores the served Result, then back-date the install past that Result's
 * noAdTime, then launch the splash or home. Results are read from two places: the per-key queues
 * in RequestQueueRegistry, and the interstitial notices a recorder receives through AdCallbacks.
 * Those callback lists are static and shared between tests, so tearDown empties them before
 * AppHost.down. Failures are injected through AdRequest.failingAdUnitIds and VIP through
 * InAppBillingService purchases. One test stops the server so an edited stored Result is kept.
 */
package com.sec.free.vpn.jobs

import ad.sdk.AdCallbacks
import ad.sdk.callback.AdInfo
import ad.sdk.callback.InterstitialInfo
import ad.sdk.callback.RequestQueueRegistry
import ads.model.AdIdentity
import android.view.View
import android.view.ViewGroup
import com.android.vending.billing.InAppBillingService
import com.google.android.gms.ads.AdRequest
import com.lanvarix.AdManager
import com.lanvarix.prefs.AttributionPrefs
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.AppHost
import com.sec.free.vpn.R
import com.sec.free.vpn.activity.HomeActivity.HomeActivity
import com.sec.free.vpn.activity.ResultActivity
import com.sec.free.vpn.ad.activity.AdmobHomeNativeAdActivity
import com.sec.free.vpn.user.UserManager2
import com.ui.AdSkipView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Job 11: the splash loads an ad while it waits, home shows it; VIP users and new installs get none. */
@RunWith(RobolectricTestRunner::class)
class AdsJobTest {
    /**
     * The five ad keys whose queue sizes the young-install and VIP test checks; their order fixes
     * the order of the expected lists of zeros.
     */
    private val keys = listOf("splash_in", "splash_native", "result_in", "result_native", "result_card_native")

    @Before fun setUp() { AppHost.up() }

    /** Screens left open here, and the recorder, are forgotten as a new process would. */
    @After fun tearDown() {
        // Callbacks added with addInterstitialCallback stay in these static lists, so without the
        // clears a recorder from one test would keep collecting notices in the next.
        AdCallbacks.adCallbacks.clear()
        AdCallbacks.interstitialCallbacks.clear()
        AppHost.down()
    }

    /** A new user's first launch: the consent splash gets the served Result; Start agrees. */
    private fun firstLaunch() {
        val splash = AppHost.launch()
        // Waits until the consent splash has stored the served Result, recognised by its noAdTime
        // of 3600; pressing Start before that would run without it.
        AppHost.until("the served Result") { AttributionPrefs.getInstance(AppHost.app).result.noAdTime == 3600L }
        splash.get().findViewById<View>(R.id.start_button).performClick()
        splash.pause().stop().destroy()
    }

    /** The served noAdTime is 3600 s: the install is made older than that. */
    private fun installedHoursAgo() =
        RemoteConfigPrefs.getInstance(AppHost.app).setFristInstallTime(System.currentTimeMillis() - 2 * 3_600_000L)

    /** A later launch: the splash waits its splashWaitCount ticks of 200 ms, then opens home. */
    private fun launchToHome(): ActivityController<HomeActivity> {
        val splash = AppHost.launch()
        // Advances 200 ms × 22 = 4400 ms of looper time, the splash's full wait as this test
        // counts it, before reading the intent the splash started.
        AppHost.idle(200L * 22)
        val intent = shadowOf(splash.get()).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, intent.component!!.className)
        splash.pause().stop().destroy()
        // Home is built from the exact intent the splash started, so it gets the same extras the
        // app would pass.
        return Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
    }

    /** Records the interstitial notices the app's loaders send. */
    private fun recorder(events: MutableList<String>) = object : AdCallbacks.InterstitialCallback {
        // Each notice is stored as "<kind> <adKey>", the form the assertions compare against.
        override fun onInterstitialAdLoaded(adKey: String?) { events.add("loaded $adKey") }
        override fun onInterstitialAdShown(adKey: String?) { events.add("shown $adKey") }
        override fun onInterstitialAdClosed(adKey: String?) { events.add("closed $adKey") }
    }

    /**
     * Number of ads waiting in the registry queue for the key; 0 means nothing is cached for it.
     */
    private fun cached(key: String) = RequestQueueRegistry.getInstance().getQueueSize(key)

    @Test fun splashInterstitialLoadedAtSplashIsShownOnHomeAndCloses() {
        firstLaunch()
        installedHoursAgo()
        val events = ArrayList<String>()
        AdCallbacks.addInterstitialCallback(recorder(events))
        val home = launchToHome().get()
        AppHost.idle(100)
        // The ad loaded during the splash must be loaded, shown and closed in that order, and
        // showing it leaves its queue empty.
        assertEquals(listOf("loaded splash_in", "shown splash_in", "closed splash_in"), events)
        assertEquals(0, cached("splash_in"))
        // homeBannerShow: the home banner is loaded too.
        assertEquals(listOf("Ad stand-in/home-banner"), AppHost.texts(home.findViewById(R.id.ad_view_container)))
    }

    @Test fun idsAreTriedInPriorityOrderAfterAFailure() {
        // Makes unit splash-in-3 fail, so the loader has to move on; the test expects the ad that
        // ends up cached to come from splash-in-2.
        AdRequest.failingAdUnitIds.add("stand-in/splash-in-3")
        firstLaunch()
        installedHoursAgo()
        AppHost.launch()
        AppHost.idle(100)
        val info = RequestQueueRegistry.getInstance().peekRequest("splash_in") as InterstitialInfo
        assertEquals("stand-in/splash-in-2", info.interstitialAd.adUnitId)
        assertEquals(1, cached("splash_in"))
    }

    @Test fun aFreshCachedAdIsKeptAndAnExpiredOneReplaced() {
        firstLaunch()
        installedHoursAgo()
        AppHost.launch()
        AppHost.idle(100)
        val first = RequestQueueRegistry.getInstance().peekRequest("splash_in")!!
        val id = AdIdentity("splash_in").apply { setAdUnit(AttributionPrefs.getInstance(AppHost.app).result.adinfo.splashInUnit) }
        // With a fresh ad already queued for this unit, loadAd returns false and requests nothing.
        assertFalse(AdManager.getInstance(AppHost.app).loadAd(id))
        // Moving createdAt back by longIntervalMs makes the queued ad count as expired, so loadAd
        // returns true and the queue again holds exactly one ad, a new object.
        first.createdAt -= AdInfo.longIntervalMs
        assertTrue(AdManager.getInstance(AppHost.app).loadAd(id))
        AppHost.idle(100)
        assertEquals(1, cached("splash_in"))
        assertTrue(RequestQueueRegistry.getInstance().peekRequest("splash_in") !== first)
    }

    @Test fun cachedSplashNativeOpensHomeNativeScreenWithHeadlineAndSkipCountdown() {
        firstLaunch()
        installedHoursAgo()
        // The served Result loads the splash interstitial and has the top-level splash_native off;
        // this user's stored Result asks for the splash native, and stays while the server is away.
        val result = AttributionPrefs.getInstance(AppHost.app).result
        // These edits go to the stored Result; stopping the server right after keeps a new fetch
        // from replacing them before home reads them.
        result.adinfo.splash_in = false
        result.splash_native = true
        result.adinfo.splashNativeBack = false
        AppHost.server!!.stop()
        val home = launchToHome()
        val intent = shadowOf(home.get()).nextStartedActivity
        assertEquals(AdmobHomeNativeAdActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(AdmobHomeNativeAdActivity::class.java, intent).setup().get()
        val container = screen.findViewById<ViewGroup>(R.id.ad_container)
        assertTrue(AppHost.texts(container).toString(), "Ad stand-in/splash-native-1" in AppHost.texts(container))
        assertEquals(0, cached("splash_native"))
        val skip = container.findViewById<AdSkipView>(R.id.skipView)
        // The skip view starts its countdown at 4; while it counts, both a click on it and Back
        // leave the screen open.
        assertEquals(screen.getString(R.string.skip_ads_format, 4), skip.text.toString())
        skip.performClick()
        screen.onBackPressed()
        assertFalse(screen.isFinishing)
        // 4200 ms is past the 4-second countdown, so the view now shows the plain skip text and a
        // click closes the screen.
        AppHost.idle(4200)
        assertEquals(screen.getString(R.string.skip_ads), skip.text.toString())
        // The user clicks the ad, then closes it.
        container.findViewById<View>(R.id.native_ad_title).performClick()
        skip.performClick()
        assertTrue(screen.isFinishing)
        // Back home, the second resume finds nothing cached and starts the splash loads again: a
        // unit clicked within alreadyClickNoShowTime is not reloaded.
        home.pause().resume().pause().resume()
        AppHost.idle(100)
        assertEquals(0, cached("splash_native"))
    }

    @Test fun connectPreloadsResultAdsForTheResultScreenAndHome() {
        firstLaunch()
        installedHoursAgo()
        val events = ArrayList<String>()
        AdCallbacks.addInterstitialCallback(recorder(events))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.state_view).performClick()
        // 1600 ms lets the connect finish and the result interstitial load, show and close;
        // containsAll is used because other notices may be recorded alongside.
        AppHost.idle(1600)
        assertTrue(events.toString(), events.containsAll(listOf("loaded result_in", "shown result_in", "closed result_in")))
        // Pulls started intents until the result screen's appears; any other started screens
        // before it are skipped.
        val started = generateSequence { shadowOf(home).nextStartedActivity }.first { it.component!!.className == ResultActivity::class.java.name }
        val result = Robolectric.buildActivity(ResultActivity::class.java, started).setup().get()
        assertTrue("Ad stand-in/result-card-native-1" in AppHost.texts(result.findViewById(R.id.result_ad_container)))
    }

    @Test fun noAdLoadForAYoungInstallNorForAVipUser() {
        firstLaunch()
        launchToHome()
        // Before installedHoursAgo the install is younger than noAdTime, so every key's queue is
        // still empty.
        assertEquals(listOf(0, 0, 0, 0, 0), keys.map { cached(it) })

        installedHoursAgo()
        InAppBillingService.addPurchase("free_vpn_per_month", System.currentTimeMillis())
        UserManager2.checkVip()
        // The VIP check is awaited on the looper before home is launched, so home already sees a
        // VIP user.
        AppHost.until("the purchase") { UserManager2.isVip() }
        val home = launchToHome().get()
        AppHost.idle(1000)
        assertEquals(listOf(0, 0, 0, 0, 0), keys.map { cached(it) })
        // A VIP user also gets no home banner: its container has no children.
        assertEquals(0, home.findViewById<ViewGroup>(R.id.ad_view_container).childCount)
    }
}
