/*
 * Exposes the activity's mAdapter as a mutable property reference: get reads the field from the
 * bound receiver, and set casts the new value to AppListAdapter before storing it.
 */
package com.sec.free.vpn.activity

import com.sec.free.vpn.adapter.AppListAdapter
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class AppUseVpnAdapterProperty(activity: AppUseVpnActivity) : MutablePropertyReference0Impl(activity, AppUseVpnActivity::class.java, "mAdapter", "getMAdapter()Lcom/sec/free/vpn/adapter/AppListAdapter;", 0) {
    override fun get(): Any? {
        return (receiver as AppUseVpnActivity).mAdapter
    }

    override fun set(value: Any?) {
        (receiver as AppUseVpnActivity).mAdapter = value as AppListAdapter
    }
}
