/*
 * Empty home-screen view model built on BaseViewModel with the global application.
 */
package com.sec.free.vpn.activity.HomeActivity

import com.sec.free.vpn.MyApplication
import com.sec.free.vpn.viewmodel.BaseViewModel

class HomeViewModel : BaseViewModel(MyApplication.application!!) {

}
