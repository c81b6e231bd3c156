/*
 * Supplies the layout resource id that NativeAdInfo inflates for a native ad.
 */
package ads.model

interface AdStyle {

    fun getLayoutId():Int
}
