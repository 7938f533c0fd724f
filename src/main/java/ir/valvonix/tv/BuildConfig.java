package ir.valvonix.tv;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ir.valvonix.tv";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 135;
    public static final String VERSION_NAME = "1.0.8";
    public static final String API_BASE_URL = "https://streaming.example/wp-json/ef-tv/v1/";
}
