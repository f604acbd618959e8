package at.orf.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "at.orf.android.orfvorarlberg";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "vorarlberg";

  public static final int VERSION_CODE = 100034;

  public static final String VERSION_NAME = "2.0.10";
}
