/*
 * Callback pair through which CloudConfigManager reports each fetch outcome.
 */
package com.sec.free.vpn.config

import com.sec.free.vpn.model.ConfigModel

interface ConfigListener {
    fun onConfigLoaded(config: ConfigModel)

    fun onError()
}
