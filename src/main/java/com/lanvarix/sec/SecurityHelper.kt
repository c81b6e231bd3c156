package com.lanvarix.sec

/**
 * The ad library's security switch; AdManager.init turns it on.
 */
object SecurityHelper {
    private var enabled = false

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}
