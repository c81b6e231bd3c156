/*
 * Pairs an ad identity with a style. AdmobNativeLoader takes the unit id from the identity and
 * passes the style into each NativeAdInfo.
 */
package ads.model

class NativeLoadInfo(
    var adIdentity: AdIdentity,
    var style: AdStyle
) {
}
