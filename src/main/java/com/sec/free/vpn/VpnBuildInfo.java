/*
 * Compile-time constants describing this release build: package id, build type, empty flavor, and
 * version code and name.
 */
package com.sec.free.vpn;

public final class VpnBuildInfo {
  public static final String applicationId = "com.vpn.secure.unlimited.proxy";
  public static final String buildType = "release";
  public static final String flavor = "";
  public static final int versionCode = 1010804;
  public static final String versionName = "1.1.804";
  public static final boolean debug = false;
}
