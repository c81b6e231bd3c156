/*
 * Holds the chosen region and the cloud configuration, and receives config updates from
 * CloudConfigManager. loadConfig registers this model as a listener, then either fetches from the
 * cloud or applies the stored config, fetching when none is stored. Every config, local or
 * fetched, goes through applyConfig, which sets config at once and posts it to configLiveData.
 */
package com.sec.free.vpn.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.sec.free.vpn.config.CloudConfigManager
import com.sec.free.vpn.config.ConfigListener
import com.sec.free.vpn.model.ConfigModel

open class BaseViewModel(application: Application) : AndroidViewModel(application), ConfigListener {
    var configLiveData = MutableLiveData<ConfigModel?>()
    var regionId = "free_opt"
    /**
     * regionNameLiveData carries the display name of regionId. It starts at the
     * initial id until updateRegion supplies a name.
     */
    var regionNameLiveData = MutableLiveData<String>().apply { value = regionId }
    /**
     * Set synchronously, so it can be read before configLiveData's posted value lands.
     */
    var config: ConfigModel? = null

    /**
     * Null arguments leave the matching value unchanged; a new id alone does not change the shown
     * name.
     */
    fun updateRegion(regionId: String?, name: String?) {
        if (regionId != null) this.regionId = regionId
        if (name != null) regionNameLiveData.postValue(name)
    }

    fun applyConfig(configModel: ConfigModel) {
        config = configModel
        configLiveData.postValue(configModel)
    }

    /**
     * addListener is called on every call, including when refresh is false and a stored config
     * exists.
     */
    fun loadConfig(refresh: Boolean) {
        val configManger = CloudConfigManager.getInstance()
        configManger.addListener(this)
        if (refresh) {
            configManger.fetchCloudConfig()
        } else {
            val localCfg = configManger.loadLocalConfig()
            if (localCfg != null) applyConfig(localCfg) else configManger.fetchCloudConfig()
        }
    }

    override fun onConfigLoaded(model: ConfigModel) {
        applyConfig(model)
    }

    override fun onError() {
    }

    override fun onCleared() {
        CloudConfigManager.getInstance().removeListener(this)
        super.onCleared()
    }

    /**
     * Registers no listener; results reach this model only after loadConfig has registered it.
     */
    fun fetchConfig() {
        CloudConfigManager.getInstance().fetchCloudConfig()
    }
}
