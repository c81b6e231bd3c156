package com.lanvarix.i

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * 保存AdId
 */

data class AdId (@Expose
 @SerializedName("id")
 var id: String, @Expose
 @SerializedName("priority")
 var priority: Int)
