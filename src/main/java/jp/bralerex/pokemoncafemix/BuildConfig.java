package jp.bralerex.pokemoncafemix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.bralerex.pokemoncafemix";
  public static final String BUILD_TYPE = "master";
  public static final String FLAVOR = "arm64";
  public static final int VERSION_CODE = 84;
  public static final String VERSION_NAME = "6.60.0";
  public static final boolean IS_DEBUG_FMOD = false;
}
