/*
 * Holds a permission name string as a constant under a nested class.
 */
package jp.quatenex.pick.camera;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="jp.quatenex.pick.permission.C2D_MESSAGE";
    }
}
