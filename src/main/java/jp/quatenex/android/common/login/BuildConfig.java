package jp.quatenex.android.common.login;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
