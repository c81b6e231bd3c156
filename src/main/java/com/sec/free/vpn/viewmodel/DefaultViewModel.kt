/*
 * Uses BaseViewModel's config and region handling with nothing added.
 */
package com.sec.free.vpn.viewmodel

import android.app.Application

class DefaultViewModel(application: Application) : BaseViewModel(application)
