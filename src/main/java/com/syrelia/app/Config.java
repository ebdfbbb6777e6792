package com.syrelia.app;

public class Config {

    public final static String BASE_URL_SYRELIA = "https://api.bookservice.example/api2/";
    /**
     * Not final, so this can be reassigned at runtime; it starts as BASE_URL_SYRELIA.
     */
    public static String BASE_URL = BASE_URL_SYRELIA;

    public final static String ENDPOINT_VERIFY = "http://verify.vendor.example/endpoint.php";

    /**
     * Ads
     **/
    public final static boolean IS_BOOK_ENCRYPTED = true;
    public final static boolean IS_BANNER_AD_ENABLED = true;
    public final static boolean IS_INTERSTITIAL_AD_ENABLED = true;

    public final static boolean IS_VIDEO_AD_ENABLED = true;

    /**
     * 5 MB is 1024 * 1024 * 5 = 5,242,880 bytes.
     */
    public static final long METERED_CONNECTION_WARNING_THRESHOLD = 1024 * 1024 * 5;  // 5 MB

}
