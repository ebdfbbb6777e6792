// Stand-in for the AppLovin mediation adapter's AppLovinExtras: builds an empty extras bundle.
package com.applovin.mediation;

import android.os.Bundle;

public class AppLovinExtras {
    private AppLovinExtras() {
    }

    public static class Builder {
        public Builder setMuteAudio(boolean muteAudio) {
            return this;
        }

        public Bundle build() {
            return new Bundle();
        }
    }
}
