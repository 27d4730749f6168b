package jp.co.daldaro.android.tumesyominna;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.daldaro.android.tumesyominna";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 45;
  public static final String VERSION_NAME = "1.3.9";
  public static final String BASE64_ENCODED_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhZS+a18xzKuvEfbcczMuEJms0qH6y9Mv/DdkFIpHgNZBWAa2odOQa33ZLcuKxFVh8qn2lAKpkPLkP+f7VYY1hAtxmiX7KcHGNdjWOkblWo7i4O2+g2MypibB3lRz/abtOewKXgGKQRSBlopbpyYPN8aVCxkSAk3uIvO0EX9i9oDjhEwHTCSD1Kh2SWnyOXus4Qj/kwmo5tNdli8B/fAWPtq5rBeu9IOgL5ak4RuuOVhGHK9awf8k6yBVjHQ5ajf5FmijWfAXe1wGwpUve4H7HsyYuUAGtigUax6cNhDLNKdnWsM9qVeqnAyKw2wDuma9emUc4DHptcidPdXGxqaouwIDAQAB";
}
