// Stand-in for the host platform: the operating system (fields may be set to play another one).
package com.intellij.openapi.util;

import java.util.Locale;

public final class SystemInfo {
  public static final String OS_NAME = System.getProperty("os.name");
  private static final String OS = OS_NAME.toLowerCase(Locale.ROOT);
  public static boolean isWindows = OS.startsWith("windows");
  public static boolean isMac = OS.startsWith("mac");
  public static boolean isLinux = OS.startsWith("linux");
  public static boolean isUnix = !isWindows;
}
