/*
 * Holds the privacy policy page address and a web view flag key.
 */
package com.sec.free.vpn.activity

object PrivacyPolicyConstants {
    const val privacyPolicyUrl: String = "https://policy-host.example/privacy-policy.html"
    const val webviewPrivacyPolicyKey: String = "webview_is_privacy_policy"
}
