/*
 * Shows a subscription paywall. When created, it asks BillingManager for three subscription
 * products, and onInventoryLoaded fills the price texts from the returned SkuDetails. The trial
 * and yearly buttons start a purchase flow with this activity as listener. onActivityResult
 * forwards results to BillingManager, and onPurchaseFinished handles the outcome. Users whom
 * UserManager2 already reports as VIP get RateUsDialog2 instead of a purchase. Opening the screen,
 * clicking a purchase button and finishing a purchase each log a Firebase event, and all three
 * build their parameters the same way.
 */
package com.sec.free.vpn.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.View
import android.view.WindowManager
import android.widget.TextView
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
import java.util.ArrayList
import java.util.HashMap

/**
 * Acts as both the inventory callback and the purchase listener that BillingManager is handed, so
 * billing results come back to this instance.
 */
class PurchaseActivity : BaseActivity(), InventoryCallback, BillingHelper.QueryInventoryListener {
    override fun onError(message: String) {

    }

    /**
     * Builds the full price of one billing period by dividing the micros by 1,000,000 to two
     * places and prefixing whatever is left of price once its digit run is removed. For price
     * "$4.99" with micros "4990000", the regex strips "4.99" and leaves "$", giving "$4.99".
     * Returns an empty string when either field is empty.
     */
    private fun formatMonthlyPrice(sku: SkuDetails): String {
        var formattedPrice = ""
        val microPrice = sku.priceAmountMicros
        val price = sku.price
        if (!TextUtils.isEmpty(microPrice) && !TextUtils.isEmpty(price)) {
            val decimal = divideDecimal(
                parseDecimal(microPrice),
                parseDecimal(1000000.toString()),
                2
            )
            val priceNum =  "\\d\\S+\\d".toRegex().replace(price, "")//去掉数字
            formattedPrice = priceNum + decimal.toString()
        }
        return formattedPrice
    }

    /*年费订阅为一年的费用直接除以12*/
    private fun formatYearlyPrice(sku: SkuDetails, months: Int): String {
        var formattedPrice = ""
        val microPrice = sku.priceAmountMicros
        val price = sku.price
        if (!TextUtils.isEmpty(microPrice) && !TextUtils.isEmpty(price)) {
            val decimal = divideDecimal(
                parseDecimal(microPrice),
                parseDecimal((12 * 1000000).toString()),
                2
            )
            val priceNum =  "\\d\\S+\\d".toRegex().replace(price, "")
            formattedPrice = priceNum + decimal.toString()
        }
        return formattedPrice
    }

    /**
     * Requests details of the three subscription ids asynchronously, with this activity as
     * callback, so the results arrive in onInventoryLoaded.
     */
    private fun querySkus() {
        val skuList = ArrayList<String>()
        skuList.add("free_vpn_per_month")
        skuList.add("free_vpn_pre_year")
        skuList.add("free_vpn_try_free_3_days")
        BillingManager().queryInventoryAsync(skuList, this)
    }


    /**
     * Writes price divided by month into textView, using scale 2, HALF_UP rounding and the same
     * currency-prefix step. If micros or price is empty, the view keeps its current text. A month
     * of 0 makes divideDecimal throw.
     */
    private fun setPriceText(
        textView: TextView,
        skuDetail: SkuDetails,
        month: Int
    ) {
        val microPrice = skuDetail.priceAmountMicros
        val price = skuDetail.price
        var formattedPrice: String
        if (!TextUtils.isEmpty(microPrice) && !TextUtils.isEmpty(price)) {
            val devideDecimal = divideDecimal(
                parseDecimal(microPrice),
                parseDecimal((month * 1000000).toString()),
                2
            )
            //去掉数字
            val priceNum = "\\d\\S+\\d".toRegex().replace(price, "")
            formattedPrice = priceNum + devideDecimal.toString()
            textView.text = formattedPrice
        }
    }

    /**
     * Does nothing once the activity is finishing, since the asynchronous result can arrive after
     * the screen closes. The yearly SKU fills year_price_text with its full price (divided by 1)
     * and vip_year_des with the per-month figure. The trial SKU's full price goes into
     * try_free_des. The save button and year price text are made visible here.
     */
    override fun onInventoryLoaded(inv: PurchaseInventory) {
        if (!isFinishing) {
            //月
            var sku = inv.getSkuDetails("free_vpn_per_month")
            //年
            sku = inv.getSkuDetails("free_vpn_pre_year")
            val save_button = findViewById<AppCompatButton>(R.id.save_button)
            save_button.visibility = View.VISIBLE
            val year_price_text = findViewById<AppCompatTextView>(R.id.year_price_text)
            year_price_text.visibility = View.VISIBLE
            setPriceText(year_price_text, sku, 1)
            val vip_year_text = findViewById<AppCompatTextView>(R.id.vip_year_des)
            val year_des2 = getString(R.string.vip_year_des, formatYearlyPrice(sku, 12))
            vip_year_text.text = year_des2
            //免费试用
            sku = inv.getSkuDetails("free_vpn_try_free_3_days")
            val tryfree_text = findViewById<AppCompatTextView>(R.id.try_free_des)
            val tryfree_des = getString(R.string.try_free_des, formatMonthlyPrice(sku))
            tryfree_text.text = tryfree_des
        }
    }

    /**
     * Throws ArithmeticException for a zero divisor before dividing. compareTo ignores scale, so
     * 0.00 also counts as zero. Otherwise it divides to scale decimal places, rounding half up.
     */
    fun divideDecimal(valA: BigDecimal, valB: BigDecimal, scale: Int): BigDecimal {
        if (BigDecimal.ZERO.compareTo(valB) == 0) throw ArithmeticException("") //除数不能为0
        val result = valA.divide(valB, scale, RoundingMode.HALF_UP)
        return result
    }

    /**
     * Passes every activity result on to BillingManager, because the purchase flows started here
     * use request code 1001 and this activity as listener.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        BillingManager.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The translucent status bar flag is set before super.onCreate and setContentView, so the
        // window has it from the start.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)
        findViewById<AppCompatImageView>(R.id.close_button).setOnClickListener(object :
            View.OnClickListener {
            override  fun onClick(v: View) {
               finish()
            }
        })

        findViewById<AppCompatTextView>(R.id.try_free).setOnClickListener(object :
            View.OnClickListener {
            override  fun onClick(v: View) {
                // A user already reported as VIP gets the rate dialog instead of buying again.
                // Anyone else starts the trial subscription flow, and the click is logged with the
                // product id.
                if(UserManager2.isVip()){
                    RateUsDialog2.showDialog(this@PurchaseActivity, RateUsDialog2.getTrySource())
                }else{
                    BillingManager().launchPurchaseFlowWithType(this@PurchaseActivity,"free_vpn_try_free_3_days","subs",1001,this@PurchaseActivity)
                    logPurchaseClick("free_vpn_try_free_3_days")
                }

            }
        })





        findViewById<View>(R.id.year_vip_button).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                // Same rule as the trial button, but this one buys the yearly subscription.
                if(UserManager2.isVip()){
                    RateUsDialog2.showDialog(this@PurchaseActivity, RateUsDialog2.getTrySource())
                }else{
                    BillingManager().launchPurchaseFlowWithType(this@PurchaseActivity,"free_vpn_pre_year","subs",1001,this@PurchaseActivity)
                    logPurchaseClick("free_vpn_pre_year")
                }

            }
        })





        // Price loading starts after both click handlers are set. The rest of onCreate logs the
        // PurchaseActivity screen event.
        querySkus()
        val bundle = Bundle()
        var param = ""
        // Each common parameter is put in the bundle under its own key, and its value is appended
        // to param. With values x and y, a VIP user at 14h gets mix "x,y,vip,14,". Values follow
        // the map's iteration order.
        for (key in AnalyticsTracker.getCommonParams().keys) {
            val value = AnalyticsTracker.getCommonParams()[key]
            bundle.putString(key, value)
            param += value + ","
        }
        val countryCode =
            RemoteConfigPrefs.getInstance(MyApplication.application!!).getUserCountry()
        var realCountryCode = countryCode
        // A null or empty country is logged as "defalut".
        if (TextUtils.isEmpty(realCountryCode)) {
            realCountryCode = "defalut"
        }
        bundle.putString("ip_country", realCountryCode)
        bundle.putString("users_type", if (UserManager2.isVip()) "vip" else "common")
        val timer =
            DateFormat.format("HH", System.currentTimeMillis()).toString()
        bundle.putString("local_time", timer)
        param +=
            (if (UserManager2.isVip()) "vip" else "common") + "," + DateFormat.format(
                "HH",
                System.currentTimeMillis()
            ) + ","
        bundle.putString("mix", param)
        // Analytics errors are printed and swallowed, so logging cannot stop the screen from
        // opening.
        try {
            FirebaseAnalytics.getInstance(MyApplication.application!!)
                .logEvent("PurchaseActivity", bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onResume() {
        super.onResume()
        // Re-checks VIP status every time the screen returns to the foreground.
        UserManager2.checkVip()
    }

    /**
     * The outcome is decided in this order. A user already VIP counts as success and gets the
     * dialog with the try source, whatever result says. Otherwise result and purchase must both be
     * non-null: a failure shows pay_failed, and a success saves the purchase, stores its orderId
     * and shows the dialog with the purchase source. A null argument counts as fail.
     */
    override fun onPurchaseFinished(result: OperationResult?, purchase: Purchase?) {
        val operation: MutableMap<String, String> = HashMap()
        Logger.log("PurchaseActivity", "onIabPurchaseFinished")
        if (UserManager2.isVip()) {
            RateUsDialog2.showDialog(this, RateUsDialog2.getTrySource())
            operation["result"] = "success"
        } else if (result != null && purchase != null) {
            if (result.isFailure()) {
                Logger.log("PurchaseActivity", "onIabPurchaseFinished : failure")
                Toast.makeText(applicationContext, R.string.pay_failed, Toast.LENGTH_SHORT).show()
                operation["result"] = "fail"
            } else {
                Logger.log("PurchaseActivity", "onIabPurchaseFinished : success")
                val orderId = purchase.orderId
                UserManager2.saveVipPurchase(purchase)
                RemoteConfigPrefs.getInstance(applicationContext).setPayOrderId(orderId)
                RateUsDialog2.showDialog(this, RateUsDialog2.getPurchaseSource())
                operation["result"] = "success"
            }
        } else {
            operation["result"] = "fail"
        }
        // Built like the screen-open event, plus the result entry, whose value is appended to mix
        // after the common values and before the user type and hour.
        val bundle = Bundle()
        var param = ""
        for (key in AnalyticsTracker.getCommonParams().keys) {
            val value = AnalyticsTracker.getCommonParams()[key]
            bundle.putString(key, value)
            param += value + ","
        }
        for (key in operation.keys) {
            val value = operation[key]
            bundle.putString(key, value)
            param += value + ","
        }

        val countryCode =
            RemoteConfigPrefs.getInstance(MyApplication.application!!).getUserCountry()
        var realCountryCode = countryCode
        if (TextUtils.isEmpty(realCountryCode)) {
            realCountryCode = "defalut"
        }
        bundle.putString("ip_country", realCountryCode)
        bundle.putString("users_type", if (UserManager2.isVip()) "vip" else "common")
        val timer =
            DateFormat.format("HH", System.currentTimeMillis()).toString()
        bundle.putString("local_time", timer)
        param +=
            (if (UserManager2.isVip()) "vip" else "common") + "," + DateFormat.format(
                "HH",
                System.currentTimeMillis()
            ) + ","
        bundle.putString("mix", param)
        Logger.log("purchase_finish", bundle.toString())
        try {
            FirebaseAnalytics.getInstance(MyApplication.application!!)
                .logEvent("purchase_finish", bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Logs a purchase_click event for the given product id, stored under "key" and appended to mix
     * after the common values. Inside each loop, the loop variable key shadows the parameter.
     */
    fun logPurchaseClick(key: String) {
        val params: MutableMap<String, String> = HashMap()
        params["key"] = key
        val bundle = Bundle()
        var param = ""
        for (key in AnalyticsTracker.getCommonParams().keys) {
            val value = AnalyticsTracker.getCommonParams()[key]
            bundle.putString(key, value)
            param += value + ","
        }
        for (key in params.keys) {
            val value = params[key]
            bundle.putString(key, value)
            param += value + ","
        }

        val countryCode =
            RemoteConfigPrefs.getInstance(MyApplication.application!!).getUserCountry()
        var realCountryCode = countryCode
        if (TextUtils.isEmpty(realCountryCode)) {
            realCountryCode = "defalut"
        }
        bundle.putString("ip_country", realCountryCode)
        bundle.putString("users_type", if (UserManager2.isVip()) "vip" else "common")
        val timer =
            DateFormat.format("HH", System.currentTimeMillis()).toString()
        bundle.putString("local_time", timer)
        param +=
            (if (UserManager2.isVip()) "vip" else "common") + "," + DateFormat.format(
                "HH",
                System.currentTimeMillis()
            ) + ","
        bundle.putString("mix", param)
        Logger.log("purchase_click", bundle.toString())
        try {
            FirebaseAnalytics.getInstance(MyApplication.application!!)
                .logEvent("purchase_click", bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns zero for null, empty or blank input, and otherwise BigDecimal(arg), so "4990000"
     * gives 4990000. Any character up to and including the space character, control characters
     * among them, counts as blank.
     */
    fun parseDecimal(arg: String?): BigDecimal {
        var res: BigDecimal? = BigDecimal.ZERO
        if (arg != null) {
            var sb = StringBuilder(arg)
            while (sb.isNotEmpty() && sb.first() <= ' ') {
                sb = sb.deleteCharAt(0)
            }
            while (sb.isNotEmpty() && sb.last() <= ' ') {
                sb = sb.deleteCharAt(sb.length - 1)
            }
            // 去空白后只用于判空，解析的是原字符串
            if ("" != sb.toString()) {
                res = BigDecimal(arg)
            }
        }
        // res cannot be null here, since it starts as ZERO and is only replaced by a newly built
        // value.
        return res!!
    }


}
