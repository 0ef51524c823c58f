/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.elletor.android;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.elletor.android.permission.C2D_MESSAGE";
  }
}
