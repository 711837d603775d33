// Stand-in for the ad service's reward: what kind and how much.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();
    int getAmount();
}
