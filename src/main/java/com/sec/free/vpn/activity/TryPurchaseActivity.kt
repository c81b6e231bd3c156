/*
 * Shows the offer screen for a three-day free-trial subscription and runs its purchase. On create
 * it logs an analytics event, shows a fixed placeholder price and starts an async inventory query,
 * and onInventoryLoaded later swaps in the store price. The continue button either starts the
 * billing flow or, for users already marked VIP, shows the rate dialog. onActivityResult hands the
 * billing result to BillingManager, and onPurchaseFinished stores a successful purchase and logs
 * the outcome. Skip, close and back all open the home screen and finish this one.
 */
package com.sec.free.vpn.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.billing.purchase.BillingManager
import app.billing.purchase.InventoryCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.MyApplication
import com.sec.free.vpn.R
import com.sec.free.vpn.activity.HomeActivity.HomeActivity
import com.sec.free.vpn.analytics2.AnalyticsTracker
import com.sec.free.vpn.billing.util.BillingHelper
import com.sec.free.vpn.billing.util.OperationResult
import com.sec.free.vpn.billing.util.Purchase
import com.sec.free.vpn.billing.util.PurchaseInventory
import com.sec.free.vpn.billing.util.SkuDetails
import com.sec.free.vpn.dialog.RateUsDialog2
import com.sec.free.vpn.user.UserManager2
import com.sec.free.vpn.util.Logger
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The activity itself is passed to BillingManager as the listener for both the inventory query and
 * the purchase flow, so both sets of results come back to the overrides below.
 */
class TryPurchaseActivity : BaseActivity(), BillingHelper.QueryInventoryListener,
    InventoryCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window flag is set before super.onCreate and before the layout is attached.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_try_purchase)
        findViewById<AppCompatTextView>(R.id.skip_button).setOnClickListener {
            goHome()
        }
        findViewById<AppCompatButton>(R.id.continue_button).setOnClickListener {
            // The purchase is started before the analytics bundle is built, so the click event is
            // logged whichever branch startPurchase takes.
            startPurchase()
            val bundle = Bundle()
            var tp = ""
            // Each common param goes into the bundle on its own and is also appended to tp with a
            // trailing comma, so the values a and b give "a,b,".
            for (key in AnalyticsTracker.getCommonParams().keys) {
                bundle.putString(key, AnalyticsTracker.getCommonParams().get(key))
                tp += AnalyticsTracker.getCommonParams().get(key) + ","
            }
            // A null or empty stored country is reported as the same fallback text.
            val country = RemoteConfigPrefs.getInstance(MyApplication.application!!).userCountry
                ?: "defalut"
            bundle.putString("ip_country", if (TextUtils.isEmpty(country)) "defalut" else country)
            bundle.putString(
                "users_type",
                if (UserManager2.isVip) ("vip") else ("common")
            )
            bundle.putString(
                "local_time",
                DateFormat.format("HH", System.currentTimeMillis()).toString()
            )
            // mix joins the common values, the user type and the hour. For a non-VIP user at 14:00
            // with values a and b it is "a,b,common,14,".
            bundle.putString(
                "mix", tp + (if (!UserManager2
                        .isVip
                ) "common" else "vip") + "," + (DateFormat.format(
                    "HH",
                    System.currentTimeMillis()
                )) + ","
            )
            // A failure inside analytics is caught here, so it never escapes the click handler.
            try {
                FirebaseAnalytics.getInstance(MyApplication.application!!)
                    .logEvent("try_free_click", bundle)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        findViewById<AppCompatImageView>(R.id.close_button).setOnClickListener {
            goHome()
        }

        // The query is async, and its result arrives in onInventoryLoaded.
        queryTrialSku()
        Logger.log("PurchaseActivity", "onCreate")
        val bundle = Bundle()
        var tp = ""
        for (key in AnalyticsTracker.getCommonParams().keys) {
            bundle.putString(key, AnalyticsTracker.getCommonParams().get(key))
            tp += AnalyticsTracker.getCommonParams().get(key) + ","
        }
        val country = RemoteConfigPrefs.getInstance(MyApplication.application!!).userCountry
            ?: "defalut"
        bundle.putString("ip_country", if (TextUtils.isEmpty(country)) "defalut" else country)
        bundle.putString(
            "users_type",
            if (UserManager2.isVip) ("vip") else ("common")
        )
        bundle.putString(
            "local_time",
            DateFormat.format("HH", System.currentTimeMillis()).toString()
        )
        bundle.putString(
            "mix", tp + (if (!UserManager2
                    .isVip
            ) "common" else "vip") + "," + (DateFormat.format(
                "HH",
                System.currentTimeMillis()
            )) + ","
        )
        // This screen-open event is named after the activity, and the click event above uses the
        // name try_free_click.
        try {
            FirebaseAnalytics.getInstance(MyApplication.application!!)
                .logEvent("TryPurchaseActivity", bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A fixed placeholder price is shown until onInventoryLoaded replaces it with the store
        // price.
        findViewById<AppCompatTextView>(R.id.price_month).text =
            getString(R.string.try_free_des2, "$9.99")

    }

    /**
     * Builds the label from the currency text left in price plus the micros amount in major units.
     * It returns an empty string when the SKU, the micros or the price is missing.
     */
    private fun formatPrice(skuDetails: SkuDetails?): String {
        var formattedPrice = ""
        if (skuDetails != null) {
            // The pattern matches a run that starts and ends with a digit and has no whitespace
            // between, so it removes the number and leaves the currency symbol.
            val digitRunPattern = "\\d\\S+\\d"
            val microPrice = skuDetails.priceAmountMicros
            val price = skuDetails.price
            if (!TextUtils.isEmpty(microPrice) && !TextUtils.isEmpty(price)) {
                val million = BigDecimal(1000000)
                val micros = parseDecimal(microPrice)
                // 4990000 micros divided by 1000000 at scale 2 gives 4.99, and a price of "$4.99"
                // then yields "$4.99".
                val result = divideDecimal(micros, (million), 2)
                formattedPrice = "${price.replace(digitRunPattern.toRegex(),"")}${result.toString()}"
            }
        }
        return formattedPrice
    }

    // Parses the value unless it is null or blank, in which case zero is returned.
    fun parseDecimal(value: String?): BigDecimal {
        if (value == null) {
            return BigDecimal.ZERO
        }
        // Walks inward from both ends, treating any char at or below a space as blank, until start
        // and end point at the first and last non-blank chars.
        var end = value.length - 1
        var start = 0
        var isBlankChar: Boolean
        var startFound = false
        while (start <= end) {
            isBlankChar = value[if (!startFound) start else end] <= ' '
            if (!startFound) {
                if (!isBlankChar) {
                    startFound = true
                } else {
                    start++
                }
            } else {
                if (!isBlankChar) {
                    break
                }
                end--
            }
        }

        // Only the trimmed range decides between zero and parsing. An all-blank value leaves an
        // empty range and returns zero.
        return if (("" != value.subSequence(start, end + 1).toString()))
            BigDecimal(value)
        else
            BigDecimal.ZERO
    }

    fun divideDecimal(valA: BigDecimal, valB: BigDecimal, scale: Int): BigDecimal {
        // compareTo is used so that zero at any scale, such as 0.00, is rejected before the
        // divide.
        if (valB.compareTo(BigDecimal.ZERO) == 0) {
            throw ArithmeticException("")
        }

        // HALF_UP at the given scale, so 4.995 at scale 2 becomes 5.00.
        return valA.divide(valB, scale, RoundingMode.HALF_UP)
    }

    /**
     * The source extra tells the home screen where the user came from. finish removes this screen
     * so back does not return to it.
     */
    private fun goHome() {
        val intent = Intent(this, HomeActivity::class.java)
        intent.putExtra("source", TryPurchaseActivity::class.java.simpleName)
        startActivity(intent)
        finish()
        Logger.log("PurchaseActivity", "finish")
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.log("PurchaseActivity", "destory")
    }

    /**
     * Only the single trial product id is queried.
     */
    private fun queryTrialSku() {
        val list = ArrayList<String>()
        list.add("free_vpn_try_free_3_days")
        val bm = BillingManager()
        bm.queryInventoryAsync(list, this)
    }

    override fun onInventoryLoaded(inv: PurchaseInventory) {
        // The user may have skipped or closed the screen before the async query returned, so the
        // views are not updated then.
        if (isFinishing) {
            return
        }

        // If the inventory lacks this SKU, formatPrice returns an empty string and the text is
        // shown without a price.
        val skuDetails = inv.getSkuDetails("free_vpn_try_free_3_days")
        findViewById<AppCompatTextView>(R.id.price_month).text =
            getString(R.string.try_free_des2, formatPrice(skuDetails))
    }

    /**
     * Back behaves like the skip and close buttons.
     */
    override fun onBackPressed() {
        goHome()
    }

    private fun startPurchase() {
        // VIP users never reach the billing flow and see the rate dialog instead.
        if (UserManager2.isVip) {
            RateUsDialog2.showDialog(this, RateUsDialog2.getTrySource())
        } else {
            // Launches a "subs" purchase with request code 1001. The activity result is forwarded
            // through onActivityResult to BillingManager.
            BillingManager().launchPurchaseFlowWithType(
                this,
                "free_vpn_try_free_3_days", "subs",
                1001, this
            )
        }
    }

    override fun onPurchaseFinished(result: OperationResult?, purchase: Purchase?) {
        Logger.log("PurchaseActivity", "onIabPurchaseFinished")
        val eventMap = HashMap<String, String?>()
        // The VIP check comes first, so a user already marked VIP is logged as success whatever
        // the result is. Otherwise both result and purchase must be non-null, or the outcome is
        // fail.
        if (UserManager2.isVip) {
            RateUsDialog2.showDialog(this, RateUsDialog2.getTrySource())
            eventMap["result"] = "success"
        } else if (result != null && purchase != null) {
            if (result.isFailure) {
                Logger.log("PurchaseActivity", "onIabPurchaseFinished : failure")
                Toast.makeText(
                    applicationContext,
                    R.string.pay_failed,
                    Toast.LENGTH_SHORT
                ).show()
                eventMap["result"] = "fail"
            } else {
                Logger.log("PurchaseActivity", "onIabPurchaseFinished : success")
                val orderId = purchase.orderId
                // The purchase and its order id are saved before the dialog is shown.
                UserManager2.saveVipPurchase(purchase)
                RemoteConfigPrefs.getInstance(applicationContext).setPayOrderId(orderId)
                RateUsDialog2.showDialog(this, RateUsDialog2.getTrySource())
                eventMap["result"] = "success"

            }
        } else {
            eventMap["result"] = "fail"
        }


        val bundle = Bundle()
        var tp = ""
        for (key in AnalyticsTracker.getCommonParams().keys) {
            bundle.putString(key, AnalyticsTracker.getCommonParams().get(key))
            tp += AnalyticsTracker.getCommonParams().get(key) + ","
        }
        // eventMap holds only the result key. Its value follows the common values in tp, so mix
        // reads, for example, "a,b,success,vip,14,".
        for (key in eventMap.keys) {
            bundle.putString(key, eventMap.get(key))
            tp += eventMap.get(key) + ","
        }
        val country = RemoteConfigPrefs.getInstance(MyApplication.application!!).userCountry
            ?: "defalut"
        bundle.putString("ip_country", if (TextUtils.isEmpty(country)) "defalut" else country)
        bundle.putString(
            "users_type",
            if (UserManager2.isVip) ("vip") else ("common")
        )
        bundle.putString(
            "local_time",
            DateFormat.format("HH", System.currentTimeMillis()).toString()
        )
        bundle.putString(
            "mix", tp + (if (!UserManager2
                    .isVip
            ) "common" else "vip") + "," + (DateFormat.format(
                "HH",
                System.currentTimeMillis()
            )) + ","
        )
        Logger.log("try_purchase_finish", bundle.toString())
        // An analytics failure is caught so it never escapes the purchase callback.
        try {
            FirebaseAnalytics.getInstance(MyApplication.application!!)
                .logEvent("try_purchase_finish", bundle)
        } catch (e: Exception) {

            e.printStackTrace()
        }

    }

    // Billing errors are not handled on this screen.
    override fun onError(message: String) {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without this forwarding, BillingManager would not receive the result of the purchase
        // flow started with code 1001.
        BillingManager.handleActivityResult(requestCode, resultCode, data)
    }
}
