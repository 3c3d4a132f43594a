/*
 * Holds the app's custom permission name as a nested string constant.
 */
package com.lorvilia.mobikul;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "example.store.app.permission.C2D_MESSAGE";
  }
}
