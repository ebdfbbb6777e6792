// Stand-in for the Google Mobile Ads SDK's AdapterStatus: one mediation adapter's state (none exist here).
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    String getDescription();

    int getLatency();
}
