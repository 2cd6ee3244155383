package com.solritor.traumatologist;

public final class Manifest {
  public static final class permission {
    /**
     * Begins with this package's name; keep both in step if renamed.
     */
    public static final String C2D_MESSAGE="com.solritor.traumatologist.permission.C2D_MESSAGE";
  }
}
