/*
 * Holds a list of id strings and an on/off flag, which starts enabled.
 */
package app.ads.loader

class AdIdList(id : List<String>) {

    var enabled = true

    var ids = id

}
