/*
 * Binds one app row: an icon, a name and a switch that is on when the package is absent from the
 * disallowed list kept by the activity-scoped AppListViewModel. Each bind stores the row's AppInfo
 * in the switch tag, and the listener reads the app from the view that fired. Flipping the switch
 * first updates the view model's list. It then logs an "app use click" analytics event built from
 * common parameters, the changed package, the user type and the local hour.
 */
package com.sec.free.vpn.holder

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.google.firebase.analytics.FirebaseAnalytics
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.MyApplication
import com.sec.free.vpn.R
import com.sec.free.vpn.analytics2.AnalyticsTracker
import com.sec.free.vpn.base.BaseItemHolder
import com.sec.free.vpn.base.ListItem
import com.sec.free.vpn.model.AppInfo
import com.sec.free.vpn.recyleview.item.AppItem
import com.sec.free.vpn.user.UserManager2
import com.sec.free.vpn.util.Logger
import com.sec.free.vpn.viewmodel.AppListViewModel
import java.lang.ref.WeakReference

class AppItemHolder(activity: WeakReference<Activity>, itemView: View) : BaseItemHolder(activity, itemView) {

    override fun bind(item: ListItem?, position: Int) {
        if (item == null) return
        val fragmentActivity = (activityRef.get() as FragmentActivity)
        // ViewModelProviders.of on the activity returns the same instance for every row, so all
        // switches read and edit one shared disallowed list.
        val appViewModel = ViewModelProviders.of(fragmentActivity).get(AppListViewModel::class.java)
        // The list must hold only AppItem entries, or the cast throws. A row whose item has no
        // AppInfo keeps whatever it showed before.
        val appInfo = (item as AppItem).appInfo ?: return
        val appIcon = itemView.findViewById<ImageView>(R.id.item_app_icon)
        val appName = itemView.findViewById<TextView>(R.id.item_app_name)
        val appSwitch = itemView.findViewById<SwitchCompat>(R.id.item_switch)
        val appRoot = itemView.findViewById<ConstraintLayout>(R.id.root)
        // Stored on the view because a recycled switch gets a new app on each bind, and the
        // listener reads the app back from this tag.
        appSwitch.tag = appInfo
        val isChecked = !appViewModel.isDisallowedApp(appInfo.packageName)
        // The previous app's listener must not hear this reset of the switch.
        appSwitch.setOnCheckedChangeListener(null)
        appSwitch.isChecked = isChecked
        appSwitch.setOnCheckedChangeListener(AppSwitchListener(appViewModel))
        appName.text = appInfo.appName
        appIcon.setImageDrawable(appInfo.icon)
    }

    class AppSwitchListener(private var appViewModel: AppListViewModel) : CompoundButton.OnCheckedChangeListener {

        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            if (buttonView == null) return
            val params: HashMap<String, String?> = HashMap<String, String?>()
            val appInfo: AppInfo = buttonView.getTag() as AppInfo
            // Unchecked means the package joins the disallowed list, and checked removes it. The
            // param key records which way the switch went.
            if (!isChecked) {
                appViewModel.addDisallowedApp(appInfo.packageName)
                params.put("add_dis_package", appInfo.packageName)
            } else {
                appViewModel.removeDisallowedApp(appInfo.packageName)
                params.put("remove_dis_package", appInfo.packageName)
            }

            val bundle = Bundle()

            var data: String = ""
            for (key in AnalyticsTracker.commonParams.keys) {
                val value = AnalyticsTracker.commonParams[key]
                bundle.putString(key, value)
                // Each value is appended with a trailing comma, building the "mix" string in the
                // order the maps are walked.
                data = data + "$value,"
            }

            for (key in params.keys) {
                val value = params[key]
                bundle.putString(key, value)
                data = data + "$value,"

            }

            val ipCountry: String? =
                    RemoteConfigPrefs.getInstance(MyApplication.application!!).getUserCountry()
            bundle.putString("ip_country", (if (TextUtils.isEmpty(ipCountry)) "defalut" else ipCountry))

            bundle.putString("users_type", if (UserManager2.isVip()) "vip" else "common")
            val hour =  DateFormat.format("HH", System.currentTimeMillis()).toString()
            bundle.putString("local_time", hour)
            // For example, common values a and b, package x, and a non-VIP user at 14:05 give
            // a,b,x,common,14, .
            bundle.putString("mix", "$data${if (!UserManager2.isVip()) "common" else "vip"}," + DateFormat.format("HH", System.currentTimeMillis()).toString() + ",")

            Logger.log("app use click", bundle.toString())

            // An analytics failure is printed and swallowed, so the change already applied to the
            // view model stands.
            try {
                FirebaseAnalytics.getInstance(MyApplication.application!!).logEvent("app use click", bundle)
            } catch (e: Exception) {
                e.printStackTrace()
            }


        }
    }
}
