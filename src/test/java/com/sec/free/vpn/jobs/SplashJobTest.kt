/*
 * Tests the app's launch screen: its consent step, where it goes next and when, and the privacy
 * policy link. setUp brings the host up and keeps its CloudServer, and launch waits until that
 * server has received the cloud config request. Where the screen goes depends on the saved consent
 * flag, VIP state, and the time saved by setShowTryPage compared with the try_page_time remote
 * setting, counted in hours. The shadow's next started Intent shows where each path went.
 */
package com.sec.free.vpn.jobs

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.android.vending.billing.InAppBillingService
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.AppHost
import com.sec.free.vpn.R
import com.sec.free.vpn.activity.HomeActivity.HomeActivity
import com.sec.free.vpn.activity.PrivacyPolicyActivity
import com.sec.free.vpn.activity.TryPurchaseActivity
import com.sec.free.vpn.user.UserManager2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.strongswan.android.logic.CharonVpnService
import server.CloudServer

/** Job 6: the app's start, the splash consent and its navigation, the privacy policy. */
@RunWith(RobolectricTestRunner::class)
class SplashJobTest {
    private lateinit var server: CloudServer
    /**
     * One hour in milliseconds.
     */
    private val hour = 3600_000L

    /**
     * The same server is kept so launch can wait on its received request bodies.
     */
    @Before fun setUp() { server = AppHost.up() }
    @After fun tearDown() = AppHost.down()

    private val prefs get() = RemoteConfigPrefs.getInstance(AppHost.app)

    /** The launcher's splash, once its cloud config request reached the stand-in server. */
    private fun launch(): Activity {
        val splash = AppHost.launch().get()
        AppHost.until("the cloud config request") { server.verifyBodies().isNotEmpty() }
        return splash
    }

    private fun tapStart(splash: Activity) {
        splash.findViewById<View>(R.id.start_button).performClick()
        // The idle lets the click's posted work start the next screen before it is read.
        AppHost.idle()
    }

    /**
     * Returns null when the splash started nothing.
     */
    private fun next(splash: Activity): String? = shadowOf(splash).nextStartedActivity?.component?.className

    @Test fun firstLaunchShowsConsentAndStartOpensTryPage() {
        val splash = launch()
        // For a first launch, new_users must be logged before cool_start.
        assertEquals(listOf("new_users", "cool_start"), FirebaseAnalytics.events.map { it.name }.filter { it == "new_users" || it == "cool_start" })
        assertTrue(FirebaseAnalytics.events.any { it.name == "new_splash_show" })
        assertTrue(FirebaseAnalytics.events.any { it.name == "hot_start" })
        // Started services are drained until none is left, and one must be CharonVpnService with
        // this action.
        assertTrue(generateSequence { shadowOf(AppHost.app).nextStartedService }
            .any { it.component?.className == CharonVpnService::class.java.name && it.action == "org.strongswan.android.defalut.notification" })
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.privacy_policy).visibility)
        assertEquals(View.GONE, splash.findViewById<View>(R.id.tv_slog).visibility)
        // Five seconds pass with nothing started, so without consent there is no timed move on.
        // Back does not close the screen either.
        AppHost.idle(5000)
        assertNull("nothing moves on before Start", shadowOf(splash).peekNextStartedActivity())
        splash.onBackPressed()
        assertFalse(splash.isFinishing)
        tapStart(splash)
        assertEquals(TryPurchaseActivity::class.java.name, next(splash))
        assertTrue(splash.isFinishing)
        assertTrue(prefs.isSplashAgree())
        // Start saves consent and records the try page as shown within the last minute.
        assertTrue(System.currentTimeMillis() - prefs.getShowTryPage() < 60_000)
    }

    @Test fun agreedLaunchHidesConsentAndGoesHomeAfterTwoSeconds() {
        prefs.setSplashAgree(true)
        // Consent is given, and the try page was shown an hour ago, so this launch is expected to
        // go home.
        prefs.setShowTryPage(System.currentTimeMillis() - hour)
        val splash = launch()
        assertEquals(View.INVISIBLE, splash.findViewById<View>(R.id.privacy_policy).visibility)
        assertEquals(View.INVISIBLE, splash.findViewById<View>(R.id.start_button).visibility)
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.tv_slog).visibility)
        assertFalse(FirebaseAnalytics.events.any { it.name == "new_splash_show" })
        // Nothing starts by 1.8 s, and home has started by 2.5 s. The delay therefore falls
        // between the two.
        AppHost.idle(1800)
        assertNull(shadowOf(splash).peekNextStartedActivity())
        AppHost.idle(700)
        assertEquals(HomeActivity::class.java.name, next(splash))
        assertTrue(splash.isFinishing)
    }

    @Test fun aSplashDestroyedBeforeItsDelayOpensNothing() {
        prefs.setSplashAgree(true)
        prefs.setShowTryPage(System.currentTimeMillis() - hour)
        val splash = AppHost.launch()
        // Destroying the splash before its delay must cancel the move to home.
        splash.pause().stop().destroy()
        AppHost.idle(2500)
        assertNull(shadowOf(splash.get()).peekNextStartedActivity())
    }

    @Test fun vipGoesHomeBeforeTheTryPage() {
        InAppBillingService.addPurchase("free_vpn_per_month", System.currentTimeMillis())
        UserManager2.checkVip()
        AppHost.idle()
        assertTrue(UserManager2.isVip())
        val splash = launch()
        tapStart(splash)
        assertEquals(HomeActivity::class.java.name, next(splash))
        // On the VIP path the try page time stays 0, so it was never recorded.
        assertEquals(0L, prefs.getShowTryPage())
    }

    @Test fun tryPageTimeRuleInHours() {
        // The rule is set to 24 hours. A page shown 5 hours ago leads home, and one shown 25 hours
        // ago leads to the try page.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("try_page_time" to 24))
        prefs.setSplashAgree(true)
        prefs.setShowTryPage(System.currentTimeMillis() - 5 * hour)
        val recent = launch()
        AppHost.idle(2500)
        assertEquals(HomeActivity::class.java.name, next(recent))

        val before = System.currentTimeMillis() - 25 * hour
        prefs.setShowTryPage(before)
        val old = AppHost.launch().get()
        AppHost.idle(2500)
        assertEquals(TryPurchaseActivity::class.java.name, next(old))
        // The saved time is refreshed to now, which is later than 25 hours ago plus 24, that is,
        // within the last hour.
        assertTrue(prefs.getShowTryPage() > before + 24 * hour)
    }

    @Test fun policyLinkOpensThePolicyPage() {
        val splash = launch()
        val text = splash.findViewById<TextView>(R.id.privacy_policy).text as Spanned
        val title = splash.getString(R.string.activity_toolbar_title_policy)
        // The text must hold exactly one clickable span, and it must cover exactly the policy
        // title.
        val span = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        assertEquals(title, text.substring(text.getSpanStart(span), text.getSpanEnd(span)))
        span.onClick(splash.findViewById(R.id.privacy_policy))
        val intent: Intent = shadowOf(splash).nextStartedActivity
        assertEquals(PrivacyPolicyActivity::class.java.name, intent.component!!.className)

        val policy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, intent).setup().get()
        val web = policy.findViewById<WebView>(R.id.policy_webview)
        assertEquals("https://docs.example/privacy-policy.html", shadowOf(web).lastLoadedUrl)
        assertEquals(title, policy.supportActionBar!!.title.toString())
        // Two history entries let the WebView go back. Back must then be handled by the page, with
        // a single goBack call, instead of closing the screen.
        shadowOf(web).pushEntryToHistory(shadowOf(web).lastLoadedUrl)
        shadowOf(web).pushEntryToHistory("https://docs.example/other.html")
        assertTrue(policy.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(policy.isFinishing)
    }
}
