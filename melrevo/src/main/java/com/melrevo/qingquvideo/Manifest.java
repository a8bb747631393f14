/*
 * Holds the app's custom permission names, each placed under the application id, as string
 * constants for code that needs a permission name.
 */
package com.melrevo.qingquvideo;

public final class Manifest {
  
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE="com.melrevo.qingquvideo.permission.C2D_MESSAGE";
    public static final java.lang.String MESSAGE="com.melrevo.qingquvideo.push.permission.MESSAGE";
    public static final java.lang.String MIPUSH_RECEIVE="com.melrevo.qingquvideo.permission.MIPUSH_RECEIVE";
    public static final java.lang.String PROCESS_PUSH_MSG="com.melrevo.qingquvideo.permission.PROCESS_PUSH_MSG";
    public static final java.lang.String PUSH_PROVIDER="com.melrevo.qingquvideo.permission.PUSH_PROVIDER";
    public static final java.lang.String PUSH_WRITE_PROVIDER="com.melrevo.qingquvideo.permission.PUSH_WRITE_PROVIDER";
  }
}
