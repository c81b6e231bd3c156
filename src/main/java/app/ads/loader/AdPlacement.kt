/*
 * Pairs an AdIdList with the AdStyle used for that placement.
 */
package app.ads.loader

import ads.model.AdStyle

class AdPlacement(adIdList : AdIdList, style : AdStyle)
{
    var adIdList = adIdList
    var style = style
}
