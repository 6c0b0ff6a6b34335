// Stand-in for the Google Mobile Ads SDK reward of a watched rewarded video.
package com.google.android.gms.ads.reward;

public class RewardItem {
}
