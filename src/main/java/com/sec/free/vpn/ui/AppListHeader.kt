/*
 * A custom RelativeLayout that inflates the app list header layout into itself in every
 * constructor. It exposes setters that write directly into the inflated switch and title views. It
 * also keeps a popup menu item click listener that callers register through
 * setOnMenuClickListener.
 */
package com.sec.free.vpn.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.SwitchCompat
import com.sec.free.vpn.R

class AppListHeader : RelativeLayout {

    lateinit var popupMenu: PopupMenu
    var mListener: PopupMenu.OnMenuItemClickListener? = null

    constructor(context: Context?) : super(context) {
        // Inflating with attachToRoot set to true makes the layout's views children of this
        // header, which is why the setters can find the switch and title with findViewById.
        LayoutInflater.from(this.context).inflate(R.layout.al_item_applist_header, this, true)
        initViews()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(this.context).inflate(R.layout.al_item_applist_header, this, true)
        initViews()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(this.context).inflate(R.layout.al_item_applist_header, this, true)
        initViews()
    }


    fun setSwitchChecked(checked:Boolean){
        findViewById<SwitchCompat>(R.id.main_switch).isChecked=checked
    }

    fun setOnMenuClickListener(listener: PopupMenu.OnMenuItemClickListener){
        mListener = listener
    }

    /**
     * The title is resolved from a string resource ID, so callers pass an R.string value rather
     * than text.
     */
    fun setTitle(@StringRes titleRes:Int){
        findViewById<TextView>(R.id.all_apps).text=resources.getString(titleRes)
    }
    private fun initViews() {
    }
}
