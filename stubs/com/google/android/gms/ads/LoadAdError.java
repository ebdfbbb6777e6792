// Stand-in for the Google Mobile Ads SDK's LoadAdError: the stand-in's only answer to an ad load, "no fill"
// (code 3), with no adapter responses.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public static final int ERROR_CODE_NO_FILL = 3;

    private final ResponseInfo responseInfo;

    public LoadAdError(int code, String message, String domain, ResponseInfo responseInfo) {
        super(code, message, domain);
        this.responseInfo = responseInfo;
    }

    public static LoadAdError noFill() {
        return new LoadAdError(ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads", new ResponseInfo());
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }
}
