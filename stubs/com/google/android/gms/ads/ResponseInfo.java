// Stand-in for the Google Mobile Ads SDK's ResponseInfo: no mediation adapter ever answered.
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.List;

public class ResponseInfo {
    public List<AdapterResponseInfo> getAdapterResponses() {
        return Collections.emptyList();
    }
}
