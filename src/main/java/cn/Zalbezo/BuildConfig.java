package cn.Zalbezo;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
