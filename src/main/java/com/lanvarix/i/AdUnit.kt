/*
 * Gson-mapped holder for a list of ad ids, exposed as ids.
 */
package com.lanvarix.i

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class AdUnit( @Expose
@SerializedName("ids")
var ids: List<AdId> = ArrayList())
