/*
 * Compile-time constants for this release build: application id, build type, and version code and
 * name.
 */
package com.lanvarix;

public final class MyAdBuildInfo {
  public static final String applicationId = "com.lanvarix";
  public static final String buildType = "release";
  public static final int versionCode = 1;
  public static final String versionName = "1.0";
  public static final boolean debug = false;
}
