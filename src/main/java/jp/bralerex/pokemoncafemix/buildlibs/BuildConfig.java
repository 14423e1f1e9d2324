package jp.bralerex.pokemoncafemix.buildlibs;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "jp.bralerex.pokemoncafemix.buildlibs";
  @Deprecated
  public static final String APPLICATION_ID = "jp.bralerex.pokemoncafemix.buildlibs";
  public static final String BUILD_TYPE = "master";
  public static final String FLAVOR = "universal";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
}
