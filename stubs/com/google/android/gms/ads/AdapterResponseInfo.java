// Stand-in for the Google Mobile Ads SDK's AdapterResponseInfo: one mediation adapter's answer (none exist here).
package com.google.android.gms.ads;

public class AdapterResponseInfo {
}
