/*
 * Shows a dialog fragment built from the dialog_vip layout and decides where the user goes when it
 * closes. showDialog stores the caller-supplied origin in the shared companion field source before
 * showing. It then logs a "rateus_dialog" event built the same way as AnalyticsTracker.logEvent.
 * On dismissal the host activity is finished when source equals the purchase value; otherwise
 * HomeActivity is started first. Because source lives in the companion, the most recent showDialog
 * call decides the behaviour for every instance.
 */
package com.sec.free.vpn.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.MyApplication
import com.sec.free.vpn.R
import com.sec.free.vpn.activity.HomeActivity.HomeActivity
import com.sec.free.vpn.analytics2.AnalyticsTracker
import com.sec.free.vpn.user.UserManager2

class RateUsDialog2 : AppCompatDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val contentView =
            LayoutInflater.from(activity).inflate(R.layout.dialog_vip, null, false)
        val builder = AlertDialog.Builder(activity!!).setView(contentView)
        val dialog: Dialog = builder.create()
        // The enjoy button only dismisses. Routing happens in onDismiss, which also runs when the
        // dialog is closed in other ways.
        contentView.findViewById<View>(R.id.enjoy_button).setOnClickListener { dismiss() }
        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Only the purchase value "pur" finishes without navigation; "try", an empty string or any
        // other value opens HomeActivity.
        if (source == purchaseSource) {
            activity?.finish()
        } else {
            navigateHome()
        }
    }

    private fun navigateHome() {
        // Navigation is skipped when the fragment has no activity or that activity is already
        // finishing.
        if (activity == null || activity!!.isFinishing) {
            return
        }

        val intent = Intent(activity, HomeActivity::class.java)
        // The extra carries "RateUsDialog2" under the "source" key.
        intent.putExtra("source", RateUsDialog2::class.java.simpleName)
        startActivity(intent)
        activity?.finish()
    }

    companion object {
        private var trySource = "try"
        private var purchaseSource = "pur"
        var source = ""
        private var fragmentTag = "Dialog"

        fun showDialog(activity: AppCompatActivity, from: String) {
            if (activity.isFinishing) {
                return
            }
            try {
                // Set before show so that onDismiss sees this caller's value.
                source = from
                val args = Bundle()
                val fragment = RateUsDialog2()
                fragment.arguments = args
                fragment.show(activity.supportFragmentManager, fragmentTag)
            } catch (e: Exception) {
                // A failed show is only printed; the analytics event below is still logged.
                e.printStackTrace()
            }

            val params = Bundle()
            var mix = ""
            for (key in AnalyticsTracker.commonParams.keys) {
                val value: String? = AnalyticsTracker.commonParams[key]
                params.putString(key, value)
                mix += "$value,"
            }
            var country =
                RemoteConfigPrefs.getInstance(MyApplication.application!!).userCountry
            if (TextUtils.isEmpty(country)) {
                country = "defalut"
            }
            params.putString("ip_country", country!!)
            params.putString("users_type", if (UserManager2.isVip()) "vip" else "common")
            params.putString("local_time",
                DateFormat.format("HH", System.currentTimeMillis()).toString())
            params.putString(
                "mix",
                mix + (if (!UserManager2.isVip()) "common" else "vip") + ","
                        + DateFormat.format("HH", System.currentTimeMillis()).toString() + ","
            )
            try {
                FirebaseAnalytics.getInstance(MyApplication.application!!)
                    .logEvent("rateus_dialog", params)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }


        /**
         * Callers pass these values as `from` to pick the dismissal path.
         */
        fun getPurchaseSource(): String {
            return purchaseSource
        }

        fun getTrySource(): String {
            return trySource
        }

    }
}
