/*
 * Binds one region row of the location list and handles taps on it. A tap on a VIP region by a
 * non-VIP user opens the purchase screen. Any other tap picks a server, stores the region as
 * current in RemoteConfigPrefs, logs a change_location event, and returns the connection details
 * to the calling activity as its result before finishing it. Drawing reads the same stored region
 * id and mode back, so the chosen row is highlighted on its next bind.
 */
package com.sec.free.vpn.holder

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.google.firebase.analytics.FirebaseAnalytics
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.MyApplication
import com.sec.free.vpn.R
import com.sec.free.vpn.activity.PurchaseActivity
import com.sec.free.vpn.analytics2.AnalyticsTracker
import com.sec.free.vpn.base.BaseItemHolder
import com.sec.free.vpn.base.ListItem
import com.sec.free.vpn.model.ConfigModel
import com.sec.free.vpn.recyleview.item.RegionItem
import com.sec.free.vpn.user.UserManager2
import com.sec.free.vpn.util.Logger
import com.sec.free.vpn.util.ResourceHelper
import com.sec.free.vpn.viewmodel.DefaultViewModel
import java.lang.ref.WeakReference
import java.util.UUID

class RegionHolder(activity: WeakReference<Activity>, itemView: View) : BaseItemHolder(activity, itemView) {

    override fun bind(item: ListItem?, position: Int) {
        if (item == null) return
        bindRegion(item, position)
    }

    private fun bindRegion(item: ListItem, position: Int) {
        val regionItem = item as RegionItem

        // A row without a region loses its click handler and gets no new text or icons.
        if (regionItem.region == null) {
            itemView.setOnClickListener(null)
            return
        }
        // Without a live activity the row gets no listener and is not redrawn.
        if (activityRef.get() == null) return
        itemView.setOnClickListener {
            // VIP status is checked at tap time, so a user who became VIP after the bind is let
            // through.
            if (regionItem.region!!.vip && !UserManager2.isVip()) {
                val intent = Intent(activityRef.get(), PurchaseActivity::class.java)
                activityRef.get()!!.startActivity(intent)
            } else {
                val fragmentActivity: FragmentActivity = activityRef.get() as FragmentActivity? ?: return@setOnClickListener
                val defaultViewModel = ViewModelProviders.of(fragmentActivity).get(DefaultViewModel::class.java)
                // The cast needs the config to be loaded already; a null value throws here.
                val configModel = defaultViewModel.configLiveData.value as ConfigModel
                val bundle = Bundle()
                // pick one server of the region at random as the gateway
                val ip = regionItem.region!!.server.shuffled().take(1)[0].ip
                // These extras are what the caller receives in the result intent. The login fields
                // come from the loaded config, not from the region.
                bundle.putString("_uuid", UUID.randomUUID().toString())
                bundle.putString("name", regionItem.region!!.name)
                bundle.putString("username", configModel.a.u)
                bundle.putString("password", configModel.a.p)
                bundle.putString("gateway", ip)
                bundle.putString("remote_id", configModel.a.r)

                bundle.putString("_id", regionItem.region!!.id)


                val params: HashMap<String, String?> = HashMap<String, String?>()
                params.put("region_name", regionItem.region!!.name)

                val eventBundle = Bundle()

                var data: String = ""
                for (key in AnalyticsTracker.commonParams.keys) {
                    val value = AnalyticsTracker.commonParams[key]
                    eventBundle.putString(key, value)
                    data = data + "$value,"
                }

                // The mix format is the same as the app switch event: common values, then the
                // region name, then user type and hour, each followed by a comma.
                for (key in params.keys) {
                    val value = params[key]
                    eventBundle.putString(key, value)
                    data = data + "$value,"

                }

                val ipCountry: String? =
                        RemoteConfigPrefs.getInstance(MyApplication.application!!).getUserCountry()
                eventBundle.putString("ip_country", (if (TextUtils.isEmpty(ipCountry)) "defalut" else ipCountry))

                eventBundle.putString("users_type", if (UserManager2.isVip()) "vip" else "common")
                val hour =  DateFormat.format("HH", System.currentTimeMillis()).toString()
                eventBundle.putString("local_time", hour)
                eventBundle.putString("mix", "$data${if (!UserManager2.isVip()) "common" else "vip"}," + DateFormat.format("HH", System.currentTimeMillis()).toString() + ",")

                Logger.log("change_location", eventBundle.toString())

                // Logging failures are swallowed, so the selection below still runs.
                try {
                    FirebaseAnalytics.getInstance(MyApplication.application!!).logEvent("change_location", eventBundle)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Storing mode "security" along with the id is what lets the security branch of
                // the drawing code mark this region as current.
                RemoteConfigPrefs.getInstance(itemView.context).setNewCurrentRegion(regionItem.region?.id)
                RemoteConfigPrefs.getInstance(itemView.context).setCurrentCountry(regionItem.region?.country)
                RemoteConfigPrefs.getInstance(itemView.context).setCurrentName(regionItem.region?.name)
                RemoteConfigPrefs.getInstance(itemView.context).setCurrentMode("security")
                val intent = Intent()
                intent.putExtras(bundle)
                // RESULT_OK with the bundle hands the chosen connection to whoever started this
                // activity for a result, and finish then closes the list.
                fragmentActivity.setResult(Activity.RESULT_OK, intent)
                fragmentActivity.finish()
            }
        }
        val regionTitle = itemView.findViewById<AppCompatTextView>(R.id.region_title)
        val regionSubTitle = itemView.findViewById<AppCompatTextView>(R.id.region_sub_title)
        val regionIcon = itemView.findViewById<AppCompatImageView>(R.id.ignore_list_icon)
        val itemGroup = itemView.findViewById<View>(R.id.item_group)
        regionSubTitle.text = regionItem.region?.name
        val flagStringId = ResourceHelper.getFlagStringId(regionItem.region?.country)
        // -1 means no flag string exists for the country, and the title keeps whatever a recycled
        // row last showed.
        if (flagStringId != -1) {
            regionTitle.text = itemView.resources.getString(flagStringId)
        }

        val currentId = RemoteConfigPrefs.getInstance(itemView.context).getNewCurrentRegion()
        val currentMode = RemoteConfigPrefs.getInstance(itemView.context).getCurrentMode()
        val selectedIcon = itemView.findViewById<AppCompatImageView>(R.id.selected_icon)
            // Outside security mode no row is highlighted. Each branch sets the icon, the
            // background and both text colours, so a recycled row never keeps a previous row's
            // highlight.
            if (currentMode == "security") {
                // When no region is stored, position 0 alone is shown as the default selection.
                if (TextUtils.isEmpty(currentId)) {
                    if (position == 0) {
                        selectedIcon.setImageResource(R.drawable.location_selected)
                        itemGroup.setBackgroundResource(R.drawable.server_item_selected)
                        regionTitle.setTextColor(Color.WHITE)
                        regionSubTitle.setTextColor(Color.WHITE)
                    } else {
                        selectedIcon.setImageResource(R.drawable.location_unselected)
                        itemGroup.setBackgroundResource(R.drawable.server_item_unselect)
                        regionTitle.setTextColor(Color.BLACK)
                        regionSubTitle.setTextColor(Color.BLACK)
                    }
                } else {
                    // currentId is non-empty here, so the !! holds. For example, a stored id r5
                    // highlights only the row whose region id is r5.
                    if (currentId!!.equals(regionItem.region!!.id)) {
                        selectedIcon.setImageResource(R.drawable.location_selected)
                        itemGroup.setBackgroundResource(R.drawable.server_item_selected)
                        regionTitle.setTextColor(Color.WHITE)
                        regionSubTitle.setTextColor(Color.WHITE)
                    } else {
                        selectedIcon.setImageResource(R.drawable.location_unselected)
                        itemGroup.setBackgroundResource(R.drawable.server_item_unselect)
                        regionTitle.setTextColor(Color.BLACK)
                        regionSubTitle.setTextColor(Color.BLACK)
                    }
                }
            } else {
                selectedIcon.setImageResource(R.drawable.location_unselected)
                itemGroup.setBackgroundResource(R.drawable.server_item_unselect)
                regionTitle.setTextColor(Color.BLACK)
                regionSubTitle.setTextColor(Color.BLACK)
            }


        // Unlike the highlight, this needs an exact id match and a stored mode equal to the item's
        // realType. The position-0 default does not count.
        val isSelected = currentId == regionItem.region?.id && currentMode == regionItem.realType

        val regionIconRes = ResourceHelper.getFlagDrawableIdForMode(regionItem.region?.country, isSelected, regionItem.realType)
        // -1 means no drawable exists for this country and state, so the previous icon stays in
        // place.
        if (regionIconRes != -1) {
            regionIcon.setImageResource(regionIconRes)
        }
    }
}
