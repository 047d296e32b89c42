package mx.rallato.business;

public final class BuildConfig {
    public static final String APPLICATION_ID = "mx.rallato.mayoristas";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 18;
    public static final String VERSION_NAME = "0.2.16";

    public static final String PORTAL_HOST = "portal.example";
    public static final String PORTAL_PATH = "/";
    public static final boolean FCM_ENABLED = true;
}
