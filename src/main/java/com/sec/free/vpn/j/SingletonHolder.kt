/*
 * Keeps a nullable shared instance in its companion; dispose and reset have empty bodies.
 */
package com.sec.free.vpn.j

class SingletonHolder {
    companion object {
        var instance: SingletonHolder? = null
    }

    fun dispose() {}

    fun reset() {}
}
