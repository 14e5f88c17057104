// Stand-in for Google Mobile Ads rewarded ads (com.google.android.gms.ads.rewarded).
package com.google.android.gms.ads.rewarded

import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.deliverAd

/**
 * Unlike the real class, this one has no show method, so no reward is ever earned.
 */
class RewardedAd private constructor(val adUnitId: String) {
    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            deliverAd(adUnitId, { callback.onAdLoaded(RewardedAd(adUnitId)) }, { callback.onAdFailedToLoad(it) })
        }
    }
}

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()
