/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package jp.quatenex.pick;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="jp.quatenex.pick.permission.C2D_MESSAGE";
  }
}
