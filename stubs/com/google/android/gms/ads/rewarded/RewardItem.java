// Stand-in for the Google Mobile Ads SDK's RewardItem: the reward a rewarded ad grants (never granted here).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
