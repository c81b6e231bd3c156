/*
 * Decides whether to show an app update prompt and which one. checkForUpdate first tries a custom
 * prompt whose title, text, cancelability and URL come from the stored attribution result. If no
 * title is set, it falls back to checkVersion. That method compares the local version code with
 * the remote config values update_version and must_update_veriosn. It then logs an "update_dialog"
 * analytics event, records the version code, and shows a prompt that is cancelable unless the
 * update is forced. Both prompts open the store link in the Play Store app when that app is
 * installed, and otherwise in a browser.
 */
package com.sec.free.vpn.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateFormat
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.lanvarix.prefs.AttributionPrefs
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.MyApplication
import com.sec.free.vpn.R
import com.sec.free.vpn.analytics2.AnalyticsTracker
import com.sec.free.vpn.user.UserManager2
import com.sec.free.vpn.util.AppUtils
import com.sec.free.vpn.util.Logger

class UpdateDialog(){
    companion object UpdateDialogCompanion{

        private fun buildUpdateDialog(context: Context): AlertDialog {
            // The builder sets cancelable to false, but checkVersion overrides this through
            // setCancelable on the created dialog.
            return AlertDialog.Builder(context, R.style.CustomTheme_Dialog)
                    .setTitle(R.string.new_version_dialog_title)
                    .setMessage(R.string.new_version_dialog_content)
                    .setIcon(R.mipmap.ic_launcher_round)
                    .setCancelable(false)
                    .setPositiveButton(R.string.update, DialogInterface.OnClickListener { dialog, which ->
                        val url = AppUtils.getStoreUrl()
                        // The intent is pinned to the Play Store package. If launching it throws,
                        // the browser is used as a fallback.
                        if (AppUtils.isPackageInstalled(context, "com.android.vending")) {
                            val vending = android.content.Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            vending.setPackage("com.android.vending")
                            try {
                                context.startActivity(vending)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                AppUtils.openInBrowser(context, url)
                            }
                        } else {
                            AppUtils.openInBrowser(context, url)
                        }
                    }).create()
        }
        /**
         * Unlike buildUpdateDialog, this one takes its text from the caller and reads the update
         * URL from the attribution result when the button is clicked.
         */
        private fun buildDialog(context: Context, title: String, content: String):Dialog{
            return AlertDialog.Builder(context, R.style.CustomTheme_Dialog)
                    .setTitle(title)
                    .setMessage(content)
                    .setIcon(R.mipmap.ic_launcher_round)
                    .setPositiveButton(R.string.update, DialogInterface.OnClickListener { dialog, which ->
                        val url = AttributionPrefs.getInstance(context).result.updateUrl
                        if (AppUtils.isPackageInstalled(context, "com.android.vending")) {
                            val vending = android.content.Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            vending.setPackage("com.android.vending")
                            try {
                                context.startActivity(vending)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                AppUtils.openInBrowser(context, url)
                            }
                        } else {
                            AppUtils.openInBrowser(context, url)
                        }
                    }).create()
        }
        //show custom update Dialog true if show
        private fun showCustomUpdate(context: Context): Boolean {
            // A missing or empty title means there is no custom prompt, and returning false lets
            // checkForUpdate go on to the version check.
            val title = AttributionPrefs.getInstance(context).result.updateTitle ?: return false
            if (TextUtils.isEmpty(title)) return false
            val content = AttributionPrefs.getInstance(context).result.updateContent
            val cancelable = AttributionPrefs.getInstance(context).result.updateDialogCancelable
            val dialog = buildDialog(context, title, content)
            // Whether the user can close this prompt is decided only by the stored
            // updateDialogCancelable flag.
            dialog.setCancelable(cancelable)
            dialog.show()
            return true
        }

        private fun checkVersion(context: Context){
            var remoteConfig= FirebaseRemoteConfig.getInstance()
            var localVersion = AppUtils.getVersionCode()
            // The version code is widened to Long so it can be compared with the Long values from
            // remote config.
            var lv = localVersion.toLong()
            val updateVersion = remoteConfig.getLong("update_version")
            val mustUpdateVersion = remoteConfig.getLong("must_update_veriosn")
            // A version code of -1 skips the prompt entirely. For example, with local 10,
            // update_version 12 and must_update_veriosn 10, the prompt shows, and cancelable is 10
            // > 10, which is false, so the update is forced.
            if (localVersion != -1 && lv <= updateVersion) {
                val cancelable = lv > mustUpdateVersion
                if (cancelable) { //can cancel
                    // The stored value is the version code written by setLastShowUpdateDialogTime
                    // below. So an optional prompt shows once per installed version, while a
                    // forced prompt shows on every call.
                    if (localVersion == RemoteConfigPrefs.getInstance(context).getLastShowUpdateDialogTime()) {
                        return
                    }
                }
                var bundle = Bundle()
                var mix =""
                var eventTags = HashMap<String,String>()
                eventTags.put("version",""+localVersion)
                eventTags.put("cancel",""+cancelable)

                // mix is built the same way as in the survey event: every value is followed by a
                // comma.
                AnalyticsTracker.getCommonParams().keys.forEach { var v = AnalyticsTracker.getCommonParams().get(it);bundle.putString(it,v);mix+=v+","}
                eventTags.keys.forEach { var v = eventTags.get(it);bundle.putString(it,v);mix+=v+","}

                val country = RemoteConfigPrefs.getInstance(MyApplication.application!!).getUserCountry()
                var countryValue = if (TextUtils.isEmpty(country)) "defalut" else country
                bundle.putString("ip_country", countryValue)
                bundle.putString("users_type", if (UserManager2.isVip) "vip" else "common")
                bundle.putString("local_time", DateFormat.format("HH", System.currentTimeMillis()).toString())

                mix+="${if (UserManager2.isVip) "vip" else "common"},"
                mix+=""+ DateFormat.format("HH", System.currentTimeMillis())+","
                bundle.putString("mix", mix)

                Logger.log("update_dialog",bundle.toString())
                try {
                    FirebaseAnalytics.getInstance(MyApplication.application!!).logEvent("update_dialog",bundle);
                }catch ( e:Exception){ e.printStackTrace()}
                // The version is recorded before showing, so the once-per-version check applies
                // even if the dialog is never acted on.
                RemoteConfigPrefs.getInstance(context).setLastShowUpdateDialogTime(localVersion)
                var dialog = UpdateDialog.buildUpdateDialog(context)
                // This overrides the builder's false, so only updates above the forced threshold
                // can be dismissed.
                dialog.setCancelable(cancelable)
                dialog.show()
                // getButton returns the button only after show(), so this line must come after it.
                var positiveButton  = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setAllCaps(false)
            }
        }
        /**
         * The custom prompt takes priority, and the version check runs only when no custom title
         * is set.
         */
        fun checkForUpdate(activity: AppCompatActivity){
            if( showCustomUpdate(activity)) return
            checkVersion(activity)
        }
    }
}
