package net.renroria.match;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.renroria.match";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.51.144";
    public static final int VERSION_CODE = 51144;
}
