/*
 * Tests the purchase screens and VIP state over a billing service that reports no completed
 * payment unless a purchase is added with InAppBillingService.addPurchase. The helper open follows
 * the intent a screen started, builds that screen, and idles 100 ms so billing answers such as
 * prices arrive before views are read. Outcomes come from the recorded FirebaseAnalytics.events
 * list and from UserManager2.isVip. The last test resets static state in BillingManager and
 * BillingHelper by reflection. It then checks that a purchase flow started during setup is
 * answered at once.
 */
package com.sec.free.vpn.jobs

import android.app.Activity
import android.text.format.DateFormat
import android.view.View
import android.widget.TextView
import app.billing.purchase.BillingManager
import app.billing.purchase.PurchaseCallback
import com.android.vending.billing.InAppBillingService
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.AppHost
import com.sec.free.vpn.R
import com.sec.free.vpn.activity.HomeActivity.HomeActivity
import com.sec.free.vpn.activity.PurchaseActivity
import com.sec.free.vpn.activity.TryPurchaseActivity
import com.sec.free.vpn.activity.VIPPlanActivity
import com.sec.free.vpn.ads.AdConfig
import com.sec.free.vpn.billing.util.BillingHelper
import com.sec.free.vpn.billing.util.OperationResult
import com.sec.free.vpn.billing.util.Purchase
import com.sec.free.vpn.user.UserManager2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.math.BigDecimal

/** Job 9: billing, VIP status and the purchase screens, over the unpaid billing stand-in. */
@RunWith(RobolectricTestRunner::class)
class BillingJobTest {
    @After fun tearDown() = AppHost.down()

    /** The screen [from] started last, created and resumed, with the billing answers delivered. */
    private fun <T : Activity> open(from: Activity, cls: Class<T>): T {
        // Takes one started intent off the screen's shadow; the class check fails the test if a
        // different screen was started.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component?.className)
        // The 100 ms idle after setup lets the screen's asynchronous billing answers land before
        // the caller reads its views.
        return Robolectric.buildActivity(cls, intent).setup().get().also { AppHost.idle(100) }
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * single fails the test unless exactly one event of that name was logged; its "result"
     * parameter holds the flow's outcome.
     */
    private fun result(event: String) = FirebaseAnalytics.events.single { it.name == event }.params.getString("result")

    @Test fun trialPriceFromTheStoreAndAnUnpaidTrialMakesNoVip() {
        AppHost.up()
        val splash = AppHost.launch().get()
        splash.findViewById<View>(R.id.start_button).performClick()
        val trial = open(splash, TryPurchaseActivity::class.java)
        // The monthly price inside the trial text comes from the store's answer, $7.99 here.
        assertEquals(trial.getString(R.string.try_free_des2, "$7.99"), text(trial, R.id.price_month))

        trial.findViewById<View>(R.id.continue_button).performClick()
        AppHost.idle(100)
        // With no purchase added, the trial flow ends with result "fail" and the user stays
        // non-VIP.
        assertEquals("fail", result("try_purchase_finish"))
        assertFalse(UserManager2.isVip())

        trial.findViewById<View>(R.id.skip_button).performClick()
        // Skip opens home and finishes the trial screen.
        assertEquals(HomeActivity::class.java.name, shadowOf(trial).nextStartedActivity.component?.className)
        assertTrue(trial.isFinishing)
    }

    @Test fun purchaseScreenShowsYearlyPerMonthAndTrialPricesAndItsFlowsEndUnpaid() {
        AppHost.up()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.home_vip_text).performClick()
        val buy = open(home, PurchaseActivity::class.java)
        assertEquals("$59.99", text(buy, R.id.year_price_text))
        // 59.99 / 12 = 4.999..., HALF_UP to two places
        assertEquals(buy.getString(R.string.vip_year_des, "$5.00"), text(buy, R.id.vip_year_des))
        // The trial price shown on the purchase screen is the same $7.99 the trial screen shows.
        assertEquals(buy.getString(R.string.try_free_des, "$7.99"), text(buy, R.id.try_free_des))

        buy.findViewById<View>(R.id.year_vip_button).performClick()
        AppHost.idle(100)
        assertEquals("fail", result("purchase_finish"))
        // The yearly button buys product free_vpn_pre_year, which purchase_click logs as its
        // "key".
        assertEquals("free_vpn_pre_year", FirebaseAnalytics.events.single { it.name == "purchase_click" }.params.getString("key"))
        assertFalse(UserManager2.isVip())
    }

    @Test fun aGivenPurchaseMakesVipHidesAdsAndShowsThePlanUntilItIsGone() {
        AppHost.up()
        // The install is dated two hours back so shouldShowAd is true before the purchase; its
        // later false then comes from VIP alone.
        RemoteConfigPrefs.getInstance(AppHost.app).setFristInstallTime(System.currentTimeMillis() - 2 * 3600_000L)
        assertTrue(AdConfig.shouldShowAd())
        // Purchase time in epoch milliseconds; the renew date checked below is derived from it.
        val bought = 1_700_000_000_000L
        InAppBillingService.addPurchase("free_vpn_pre_year", bought)
        // the purchase screen re-checks purchases on resume
        Robolectric.buildActivity(PurchaseActivity::class.java).setup()
        AppHost.idle(100)
        assertTrue(UserManager2.isVip())
        assertFalse(AdConfig.shouldShowAd())

        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).performClick()
        val plan = open(home, VIPPlanActivity::class.java)
        assertEquals("12 Months premium", text(plan, R.id.vip_plan_des))
        // Renew day = purchase time + 360 × 86,400,000 ms, formatted yyyy-MM-dd, next to a "12
        // Months premium" plan text.
        assertEquals(DateFormat.format("yyyy-MM-dd", bought + 360 * 86_400_000L).toString(), text(plan, R.id.renew_day_des))

        // Removing every purchase and running checkVip again drops VIP once the looper has run.
        InAppBillingService.clearPurchases()
        UserManager2.checkVip()
        AppHost.idle()
        assertFalse(UserManager2.isVip())
    }

    @Test fun priceArithmeticResultMessagesAndNoQueueWhileSettingUp() {
        AppHost.up()
        val trial = Robolectric.buildActivity(TryPurchaseActivity::class.java).setup().get()
        val million = BigDecimal(1_000_000)
        // 9995000 / 1,000,000 = 9.995, which rounds to 10.00, while 9.994999 rounds to 9.99:
        // half-up rounding at two places.
        assertEquals(BigDecimal("10.00"), trial.divideDecimal(trial.parseDecimal("9995000"), million, 2))
        assertEquals(BigDecimal("9.99"), trial.divideDecimal(trial.parseDecimal("9994999"), million, 2))
        // A blank string parses to zero instead of throwing.
        assertEquals(BigDecimal.ZERO, trial.parseDecimal(" "))
        // A divisor of 0.00 is zero, so the division throws ArithmeticException.
        assertThrows(ArithmeticException::class.java) { trial.divideDecimal(BigDecimal.ONE, BigDecimal("0.00"), 2) }

        // A non-blank text gets " (response: code:description)" appended; blank or null text gives
        // just "code:description", and an unknown code gets "Unknown".
        assertEquals("Setup successful. (response: 0:OK)", OperationResult(0, "Setup successful.").message)
        val cancelled = OperationResult(-1005, " ")
        assertEquals("-1005:User cancelled", cancelled.message)
        // Response -1005 counts as cancelled and as a failure at once.
        assertTrue(cancelled.isCancelled && cancelled.isFailure)
        assertEquals("7:Item Already Owned", OperationResult(7, null).message)
        assertEquals("-1011:Unknown IAB Helper Error", OperationResult(-1011, "").message)
        assertEquals("9:Unknown", OperationResult(9, "").message)

        // A fresh setup: while it runs, a purchase flow is answered -1001 at once, not queued.
        BillingManager::class.java.getDeclaredField("state").apply { isAccessible = true }.setInt(null, 0)
        BillingHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        var owned: List<Purchase>? = null
        // This query starts the setup; its callback only fires once the looper runs, and an
        // onError fails the test.
        BillingManager().queryPurchases(object : PurchaseCallback {
            override fun onSuccess(purchases: ArrayList<Purchase>) { owned = purchases }
            override fun onError(message: String) { throw AssertionError(message) }
        })
        var during: OperationResult? = null
        BillingManager().launchPurchaseFlowWithType(trial, "free_vpn_pre_year", "subs", 1001,
            BillingHelper.QueryInventoryListener { r, _ -> during = r })
        // The flow started while setup is still running is answered -1001 synchronously rather
        // than queued.
        assertEquals(-1001, during?.response)
        AppHost.idle()
        // After idling, setup has finished, the query has returned an empty purchase list and the
        // manager reports ready.
        assertEquals(emptyList<Purchase>(), owned)
        assertTrue(BillingManager.isReady())
    }
}
