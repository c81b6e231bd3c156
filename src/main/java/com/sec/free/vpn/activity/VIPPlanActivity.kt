/*
 * Shows the user's current plan and next renewal date from stored purchase prefs, and reports
 * screen opens, purchase clicks and purchase results to Firebase Analytics. Each event builds a
 * Bundle from the tracker's common params, any event-specific pairs, country, user type and local
 * hour, plus a "mix" string that joins those values with commas. onResume sets up BillingManager
 * and onActivityResult forwards results to it, while onPurchaseFinished records a successful
 * purchase through UserManager2 and shows the rating dialog. The price helpers turn a micro-unit
 * price into a per-month amount rounded half up.
 */
package com.sec.free.vpn.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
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
import java.util.Date
import java.util.HashMap

class VIPPlanActivity : BaseActivity(), InventoryCallback, BillingHelper.QueryInventoryListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vip_plan)
        val prefs = RemoteConfigPrefs.getInstance(applicationContext)
        // Throws if no purchase SKU id has been stored, so the screen assumes a purchase was
        // recorded before it opens.
        val purchaseSKuid = prefs.getPurchaseSkuId()!!
        var des = ""
        // the renewal offset stays one month when the plan is not recognised
        var timeInterval = 30 * 86400000L
        // Matching uses contains, so any id holding one of these substrings counts, and the trial
        // and monthly plans both get one month.
        if (purchaseSKuid.contains("free_vpn_try_free_3_days") || purchaseSKuid.contains("free_vpn_per_month")) {
            timeInterval = 30 * 86400000L
            des = "1 Month premium"
        } else if (purchaseSKuid.contains("free_vpn_pre_year")) {
            // A year is taken as 360 days: 12 * 30 * 86,400,000 = 31,104,000,000 ms. The L suffix
            // keeps the product a Long, since even 30 * 86,400,000 = 2,592,000,000 exceeds Int's
            // maximum.
            timeInterval = 12 * 30 * 86400000L
            des = "12 Months premium"
        }
        findViewById<AppCompatTextView>(R.id.vip_plan_des).text = des
        DateFormat()
        // The renewal date is the stored purchase time plus the plan interval, e.g. a monthly
        // purchase shows the date 30 days after it was bought.
        val date = Date(prefs.getPurchaseTime() + timeInterval)
        findViewById<AppCompatTextView>(R.id.renew_day_des).text = DateFormat.format("yyyy-MM-dd", date).toString()
        val paramsBundle = Bundle()
        var params = ""
        // Each common value is also appended with a trailing comma, so "mix" comes out like
        // "a,b,vip,14," with the user type and hour added last.
        for (key in AnalyticsTracker.getCommonParams().keys) {
            val value = AnalyticsTracker.getCommonParams()[key]
            paramsBundle.putString(key, value)
            params += "$value,"
        }
        var country = RemoteConfigPrefs.getInstance(MyApplication.application!!).userCountry
        // A null or empty country is sent as the fixed placeholder string below, so the parameter
        // is never blank.
        if (TextUtils.isEmpty(country)) {
            country = "defalut"
        }
        paramsBundle.putString("ip_country", country)
        paramsBundle.putString("users_type", if (UserManager2.isVip()) "vip" else "common")
        // local_time is the two-digit hour of day, e.g. "09" at 9:15.
        paramsBundle.putString("local_time", DateFormat.format("HH", System.currentTimeMillis()).toString())
        paramsBundle.putString("mix", params + (if (UserManager2.isVip()) "vip" else "common") + "," + DateFormat.format("HH", System.currentTimeMillis()).toString() + ",")
        // Analytics errors are caught and printed so that opening the screen never fails because
        // of them.
        try {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(MyApplication.application!!)
            firebaseAnalytics.logEvent("PurchaseActivity", paramsBundle)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        // Billing setup runs on every resume, not only on first creation.
        BillingManager.setup()
    }

    /**
     * Requests details for the monthly and yearly SKUs; the result is delivered to this activity
     * as the listener.
     */
    private fun loadSkuDetails() {
        val skuList = ArrayList<String>()
        skuList.add("free_vpn_per_month")
        skuList.add("free_vpn_pre_year")

        val mHelper = BillingManager()
        mHelper.queryInventoryAsync(skuList, this)
    }

    override fun onInventoryLoaded(inv: PurchaseInventory) {
        if (isFinishing) {
            return
        }
    }

    override fun onError(message: String) {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Every activity result is passed to BillingManager so that it receives the outcome of a
        // launched purchase flow.
        BillingManager.handleActivityResult(requestCode, resultCode, intent)
    }

    /**
     * Builds the same bundle as onCreate, with the clicked id added under "key", and logs it
     * locally before sending it as "purchase_click".
     */
    fun sendPurchaseClickEvent(id: String) {

        val map: MutableMap<String, String> = HashMap()
        map["key"] = id
        val bundle = Bundle()
        var params = ""
        for (key in AnalyticsTracker.getCommonParams().keys) {
            val value = AnalyticsTracker.getCommonParams()[key]
            bundle.putString(key, value)
            params += "$value,"
        }
        // Event-specific pairs come after the common params, so their values follow them in "mix".
        for (key in map.keys) {
            val value = map[key]
            bundle.putString(key, value)
            params += "$value,"
        }
        var country = RemoteConfigPrefs.getInstance(MyApplication.application!!).userCountry
        if (TextUtils.isEmpty(country)) {
            country = "defalut"
        }
        bundle.putString("ip_country", country)
        bundle.putString("users_type", if (UserManager2.isVip()) "vip" else "common")
        bundle.putString("local_time", DateFormat.format("HH", System.currentTimeMillis()).toString())
        bundle.putString("mix", params + (if (UserManager2.isVip()) "vip" else "common") + "," + DateFormat.format("HH", System.currentTimeMillis()).toString() + ",")
        Logger.log("purchase_click", bundle.toString())
        try {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(MyApplication.application!!)
            firebaseAnalytics.logEvent("purchase_click", bundle)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onPurchaseFinished(result: OperationResult?, info: Purchase?) {
        val map: MutableMap<String, String> = HashMap<String, String>()
        Logger.log("PurchaseActivity", "onIabPurchaseFinished")
        // A user who is already VIP is reported as a success and shown the rating dialog with the
        // trial source, without looking at result or info.
        if (UserManager2.isVip()) {
            RateUsDialog2.showDialog(this, RateUsDialog2.getTrySource())
            map["result"] = "success"
        } else {
            // A missing result or purchase counts as a failure but, unlike an explicit failure,
            // shows no toast.
            if (result == null || info == null) {
                map.put("result", "fail")
            } else {
                if (result.isFailure()) {
                    Logger.log("PurchaseActivity", "onIabPurchaseFinished : failure")
                    map["result"] = "fail"
                    Toast.makeText(getApplicationContext(), R.string.pay_failed, Toast.LENGTH_SHORT).show()
                } else {
                    Logger.log("PurchaseActivity", "onIabPurchaseFinished : success")
                    // Despite its name, sku holds the purchase's order id, which is stored as the
                    // pay order id.
                    val sku = info.orderId
                    // The purchase is saved before the dialog and the analytics event, so
                    // users_type below is read after saving.
                    UserManager2.saveVipPurchase(info)
                    RemoteConfigPrefs.getInstance(getApplicationContext()).setPayOrderId(sku)
                    RateUsDialog2.showDialog(this, RateUsDialog2.getPurchaseSource())
                    map["result"] = "success"
                }
            }
        }
        val paramsBundle = Bundle()
        var params = ""
        for (key in AnalyticsTracker.getCommonParams().keys) {
            val value = AnalyticsTracker.getCommonParams()[key]
            paramsBundle.putString(key, value)
            params += "$value,"
        }
        for (key in map.keys) {
            val value = map[key]
            paramsBundle.putString(key, value)
            params += "$value,"
        }
        var country = RemoteConfigPrefs.getInstance(MyApplication.application!!).userCountry
        if (TextUtils.isEmpty(country)) {
            country = "defalut"
        }
        paramsBundle.putString("ip_country", country)
        paramsBundle.putString("users_type", if (UserManager2.isVip()) "vip" else "common")
        paramsBundle.putString("local_time", DateFormat.format("HH", System.currentTimeMillis()).toString())
        paramsBundle.putString("mix", params + (if (UserManager2.isVip()) "vip" else "common") + "," + DateFormat.format("HH", System.currentTimeMillis()).toString() + ",")
        Logger.log("purchase_finish", paramsBundle.toString())
        try {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(MyApplication.application!!)
            firebaseAnalytics.logEvent("purchase_finish", paramsBundle)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * A zero divisor throws ArithmeticException with an empty message; otherwise the quotient is
     * rounded half up, e.g. 2 / 3 at scale 2 gives 0.67 and 1 / 3 gives 0.33.
     */
    fun divideHalfUp(valA: BigDecimal, valB: BigDecimal, scale: Int): BigDecimal {
        if (BigDecimal.ZERO.compareTo(valB) == 0) {
            throw ArithmeticException("")
        }
        return valA.divide(valB, scale, RoundingMode.HALF_UP)
    }

    /**
     * Example: 59990000 micros over 12 months gives 59990000 / 12000000 = 4.999… which rounds to
     * 5.00; the regex removes the digit run "59.99" from "$59.99", leaving "$", so the text reads
     * "$5.00/" followed by the per-month string. Nothing is set when either price field is empty.
     */
    private fun setPriceText(view: TextView, skuDetails: SkuDetails, month: Int) {
        val microPrice = skuDetails.priceAmountMicros
        val price = skuDetails.price
        if (!TextUtils.isEmpty(microPrice) && !TextUtils.isEmpty(price)) {
            val micros = parseTrimmedDecimal(microPrice)
            val divisor = parseTrimmedDecimal((1000000 * month).toString())
            val monthlyPrice = divideHalfUp(micros, divisor, 2)
            // The regex removes a run that starts and ends with a digit with no spaces in it,
            // keeping any currency symbol or code around it.
            val currency = price.replace("\\d\\S+\\d".toRegex(), "")
            val formattedPrice = currency + (monthlyPrice.toString() + "/" + getString(R.string.pre_month))
            view.text = formattedPrice
        }
    }

    // zero for null or blank text, otherwise the text itself as a decimal
    fun parseTrimmedDecimal(text: String?): BigDecimal {
        if (text == null) {
            return BigDecimal.ZERO
        }
        return if ("" != text.trim { it <= ' ' }.toString()) {
            // The trim is used only for the blank check; the untrimmed text is parsed, so text
            // with surrounding spaces such as " 5" throws NumberFormatException.
            BigDecimal(text)
        } else {
            BigDecimal.ZERO
        }
    }

}
