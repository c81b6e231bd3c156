/*
 * Holds the millisecond lengths of an hour (3,600,000) and a day (86,400,000).
 */
package com.sec.free.vpn.util

object TimeConstants {
val hourMillis: Long = 60 * 60 * 1000
var dayMillis: Long = 24 * hourMillis
}
