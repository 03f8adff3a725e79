package ca.talmetia.simons;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "ca.talmetia.simons";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "store";
  public static final int VERSION_CODE = 443;
  public static final String VERSION_NAME = "1.1.0";
}
