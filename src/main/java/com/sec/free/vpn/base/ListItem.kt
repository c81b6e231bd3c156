package com.sec.free.vpn.base

/**
 * One row of a BaseItemAdapter; getItemType is the row's view type.
 */
abstract class ListItem {
    abstract fun getItemType(): Int
}
