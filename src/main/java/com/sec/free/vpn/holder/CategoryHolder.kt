/*
 * Binds a category header row by turning the item's category type into a localized title.
 */
package com.sec.free.vpn.holder

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.sec.free.vpn.R
import com.sec.free.vpn.base.BaseItemHolder
import com.sec.free.vpn.base.ListItem
import com.sec.free.vpn.recyleview.item.CategoryItem
import com.sec.free.vpn.ui2.getAppResources
import java.lang.ref.WeakReference

class CategoryHolder(activity: WeakReference<Activity>, itemView: View) : BaseItemHolder(activity, itemView) {

    override fun bind(item: ListItem?, position: Int) {
        if (item == null) return
        val categoryItem = item as CategoryItem
        val tvCatTitle = itemView.findViewById<TextView?>(R.id.tv_cat_title)
        // The safe call skips the text when the layout has no title view.
        tvCatTitle?.text = getCategoryTitle(categoryItem.categoryType)
    }

    private fun getCategoryTitle(categoryType: String): CharSequence {
        // Only security, streaming and game have titles. Any other string shows an empty header.
        return when (categoryType) {
            "security" -> getAppResources().getString(R.string.model_sec_proxy)

            "streaming" -> getAppResources().getString(R.string.model_stream_proxy)

            "game" -> getAppResources().getString(R.string.mode_game_proxy)

            else -> ""
        }
    }
}
