/*
 * Exposes the package's custom permission name as a string constant.
 */
package com.quaberio.ebsfm;

public final class Manifest {
  public final static class permission {
    public static final String C2D_MESSAGE = "com.quaberio.suaragirifm.permission.C2D_MESSAGE";
  }
}
