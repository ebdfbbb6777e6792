// Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback: full-screen ad events, empty by default
// (never called, since no full-screen ad ever loads).
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
