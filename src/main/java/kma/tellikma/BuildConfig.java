package kma.tellikma;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.kma.tellikma";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tellikma";
  public static final int VERSION_CODE = 29;
  public static final String VERSION_NAME = "4.120";
  // Field from product flavor: tellikma
  public static final boolean KAS_MMT = false;
  // Field from product flavor: tellikma
  public static final boolean KAS_G4S = false;
  // Field from product flavor: tellikma
  public static final String G4S_SERVER = "";
}
