/*
 * Binds one region row of a location list and turns a tap on it into either a purchase screen or a
 * chosen connection. bind passes a non-null item to bindRegion, which sets the click handler first
 * and then paints the row. The handler and the painting share the selection stored in
 * RemoteConfigPrefs. A tap writes the region id, country, name and mode there before finishing the
 * activity, and later binds read the id and mode back to decide which row is highlighted. The tap
 * returns the connection details to the calling activity through the result intent.
 */
package com.sec.free.vpn.holder

import android.app.Activity
import android.content.Intent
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
import com.sec.free.vpn.recyleview.item.MockItem
import com.sec.free.vpn.ui2.getAppResources
import com.sec.free.vpn.user.UserManager2
import com.sec.free.vpn.util.Logger
import com.sec.free.vpn.util.ResourceHelper
import com.sec.free.vpn.viewmodel.DefaultViewModel
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.UUID

class LocationViewHolder(activity: WeakReference<Activity>, itemView: View) :
    BaseItemHolder(activity, itemView) {

    /**
     * Expects item to be a MockItem, so any other ListItem fails the cast. A row without a region
     * gets no click listener, which also clears one left from an earlier bind of this recycled
     * view, and it is not repainted.
     */
    private fun bindRegion(item: ListItem, position: Int) {
        val regionItem = item as MockItem
        if (regionItem.region == null) {
            itemView.setOnClickListener(null)
            return
        }
        // Without a live activity nothing below runs, so the row keeps its earlier listener and
        // look.
        if (activityRef.get() == null) return
        itemView.setOnClickListener {
            // For a user who is not VIP, a VIP region opens PurchaseActivity and leaves the stored
            // selection unchanged.
            if (regionItem.region!!.vip && !UserManager2.isVip) {
                val toBuyIntent = Intent(
                    activityRef.get(),
                    PurchaseActivity::class.java
                )
                activityRef.get()!!.startActivity(toBuyIntent)
            } else {
                // Reads the DefaultViewModel config at tap time. The casts assume the activity is
                // a FragmentActivity and that the config is already loaded.
                activityRef.get()?.let { activity ->
                    val configModel =
                        ViewModelProviders.of(activity as FragmentActivity).get(DefaultViewModel::class.java).configLiveData.value as ConfigModel
                    // Picks one server at random from the region's list. With an empty list, [0]
                    // throws.
                    val server =
                        regionItem.region!!.server
                            .shuffled().take(1)[0]
                    // The result extras hold a new random _uuid for each tap, the region's name
                    // and id, and the picked server's ip as gateway. They also hold three values
                    // from configModel.a under username, password and remote_id.
                    val bundle = Bundle().apply {
                        putString("_uuid", UUID.randomUUID().toString())
                        putString("name", regionItem.region!!.name)
                        putString("username", configModel.a.u)
                        putString("password", configModel.a.p)
                        putString("gateway", server.ip)
                        putString("remote_id", configModel.a.r)
                        putString("_id", regionItem.region!!.id)
                    }
                    // This mode is overwritten below with the item's mock type once the event is
                    // logged.
                    RemoteConfigPrefs.getInstance(itemView.context).setCurrentMode("security")
                    val params: HashMap<String, String> = HashMap()
                    params.put("region_name", regionItem.region!!.name)

                    // Builds the change_location event from the common tracker params first, then
                    // region_name. Each value is also added to mix, followed by a comma. For
                    // example, common values x and y with region A give "x,y,A," before the user
                    // type and hour are added.
                    val eventBundle = Bundle()
                    var mix = ""
                    for (key in AnalyticsTracker.getCommonParams().keys) {
                        val value = AnalyticsTracker.getCommonParams()[key]
                        eventBundle.putString(key, value)
                        mix = mix + value + ","
                    }
                    for (key in params.keys) {
                        eventBundle.putString(key, params[key])
                        mix = mix + params[key] + ","
                    }
                    // An empty stored user country is reported under a fixed placeholder value.
                    var userCountry = RemoteConfigPrefs.getInstance(
                        MyApplication.application!!
                    ).userCountry
                    if (TextUtils.isEmpty(userCountry)) {
                        userCountry = "defalut"
                    }
                    eventBundle.putString("ip_country", userCountry)
                    eventBundle.putString(
                        "users_type",
                        if (UserManager2.isVip) "vip" else "common"
                    )
                    // Hour of day in two-digit 24-hour form, such as 09 or 21.
                    eventBundle.putString(
                        "local_time",
                        DateFormat.format(
                            "HH",
                            System.currentTimeMillis()
                        ).toString()
                    )
                    // all event values joined, followed by user type and hour
                    mix = mix + (if (UserManager2.isVip) "vip" else "common") +
                            "," + DateFormat.format("HH", System.currentTimeMillis()).toString() + ","
                    eventBundle.putString("mix", mix)
                    Logger.debug("change_location", eventBundle.toString())
                    // Analytics errors are caught and printed, so the selection below still
                    // completes.
                    try {
                        FirebaseAnalytics.getInstance(MyApplication.application!!)
                            .logEvent("change_location", eventBundle)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Stores the selection that later binds compare against. A row renders as
                    // selected only while getNewCurrentRegion returns its id and the stored mode
                    // matches its mock type.
                    RemoteConfigPrefs.getInstance(itemView.context).setNewCurrentRegion(regionItem.region?.id)
                    RemoteConfigPrefs.getInstance(itemView.context).setCurrentCountry(regionItem.region?.country)
                    RemoteConfigPrefs.getInstance(itemView.context).setCurrentName(regionItem.region?.name)
                    RemoteConfigPrefs.getInstance(itemView.context).setCurrentMode(regionItem.getMockType())
                    val intent = Intent()
                    intent.putExtras(bundle)
                    // Hands RESULT_OK and the extras to the activity that started this one, then
                    // closes this one.
                    activity.setResult(Activity.RESULT_OK, intent)
                    activity.finish()
                }

            }
        }

        // The views are looked up on every bind. The title changes only when ResourceHelper has a
        // string for the country; otherwise the recycled view keeps its old text.
        val regionTitle = itemView.findViewById<AppCompatTextView>(R.id.region_title)
        val regionSubTitle = itemView.findViewById<AppCompatTextView>(R.id.region_sub_title)
        val regionIcon = itemView.findViewById<AppCompatImageView>(R.id.ignore_list_icon)
        val selectedIcon = itemView.findViewById<AppCompatImageView>(R.id.selected_icon)
        val selectedBg = itemView.findViewById<View>(R.id.item_group)
        val region = regionItem.region
        regionSubTitle.text = region?.name
        val regionNameRes = ResourceHelper.getFlagStringId(region?.country)
        if (regionNameRes != -1) {
            regionTitle.text = itemView.resources.getString(regionNameRes)
        }
        val currentId = RemoteConfigPrefs.getInstance(itemView.context).getNewCurrentRegion()
        val currentMode = RemoteConfigPrefs.getInstance(itemView.context).getCurrentMode()
        // A row is highlighted only if the stored mode equals its mock type and either its id
        // matches the stored id or, with no stored id, it sits at position 0. For example, with a
        // matching mode and an empty id, position 0 is selected and position 3 is not.
        if (currentMode == regionItem.getMockType()) {
            if (TextUtils.isEmpty(currentId)) {
                if (position == 0) {
                    selectedIcon.setImageResource(R.drawable.location_selected)
                    selectedBg.setBackgroundResource(R.drawable.server_item_selected)
                } else {
                    selectedIcon.setImageResource(R.drawable.location_unselected)
                    selectedBg.setBackgroundResource(R.drawable.server_item_unselect)
                }
            } else {
                if (currentId == regionItem.region!!.id) {
                    selectedIcon.setImageResource(R.drawable.location_selected)
                    selectedBg.setBackgroundResource(R.drawable.server_item_selected)
                } else {
                    selectedIcon.setImageResource(R.drawable.location_unselected)
                    selectedBg.setBackgroundResource(R.drawable.server_item_unselect)
                }
            }
        } else {
            selectedIcon.setImageResource(R.drawable.location_unselected)
            selectedBg.setBackgroundResource(R.drawable.server_item_unselect)
        }
        // Text colour and flag follow the same selection as the icon and background above.
        val isSelected = currentMode == regionItem.getMockType() && (currentId == regionItem.region?.id || (TextUtils.isEmpty(currentId) && position == 0))
        if (isSelected) {
            regionSubTitle.setTextColor(
                getAppResources()
                    .getColor(R.color.cr_server_item_text_selected)
            )
        } else {
            regionSubTitle.setTextColor(
                getAppResources()
                    .getColor(R.color.cr_server_item_text_unselected)
            )
        }
        // The flag drawable depends on the selection state and the mock type. A result of -1
        // leaves the previous image in place.
        val regionIconRes = ResourceHelper.getFlagDrawableIdForMode(
            region?.country,
            isSelected,
            regionItem.getMockType()
        )
        if (regionIconRes != -1) {
            regionIcon.setImageResource(regionIconRes)
        }
    }

    override fun bind(item: ListItem?, position: Int) {
        if (item == null) return
        bindRegion(item, position)
    }
}
