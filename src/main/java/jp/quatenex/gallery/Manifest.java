package jp.quatenex.gallery;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Custom permission name for cloud-to-device messages, declared under the jp.quatenex.pick
     * package.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="jp.quatenex.pick.permission.C2D_MESSAGE";
    }
}
