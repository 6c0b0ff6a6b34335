/*
 * Wraps one rewarded video ad: it loads an ad when constructed, shows it on request, credits coins
 * when the ad reports a reward and, after the ad closes, shows a dialog and loads the next one.
 * showRewardedVideoAd stores the reward amount and the two button types, and later callbacks read
 * them. Opening the ad clears the reward flag, onRewarded sets it, credits coins and logs
 * analytics, and onRewardedVideoAdClosed shows the dialog only when the flag is set. A new ad is
 * requested after every close and after every show attempt that finds nothing loaded.
 */
package net.prirenia.carphotoquiz;

import android.app.Activity;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;

class RewardedVideoAdManager implements RewardedVideoAdListener {
    private Activity activity;

    private CoinsAndPaymentsManager coinsAndPaymentsManager;

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Ad unit identifier of the rewarded video ad.
     */
    private String rewardedVideoAdId;

    private RewardedVideoAd mRewardedVideoAd;

    /**
     * Default amount, used until showRewardedVideoAd stores another one.
     */
    private int rewardAmount = IConst.NUMBER_OF_COINS_FOR_WATCHING_ADS_VIDEO;

    private ButtonTypeInDialogWindow prevButtonTypeInDialogWindow = null;

    private ButtonTypeInDialogWindow nextButtonTypeInDialogWindow = null;

    /**
     * Set only in onRewarded and cleared when an ad opens, so the dialog follows only an ad that
     * paid out.
     */
    private boolean isUserRewardedForWatchingVideoAd = false;

    public RewardedVideoAdManager(Activity activity, CoinsAndPaymentsManager coinsAndPaymentsManager,
                                  String rewardedVideoAdId, FirebaseAnalytics firebaseAnalytics) {
        this.activity = activity;
        this.coinsAndPaymentsManager = coinsAndPaymentsManager;
        this.rewardedVideoAdId = rewardedVideoAdId;
        mFirebaseAnalytics = firebaseAnalytics;

        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
        mRewardedVideoAd.setRewardedVideoAdListener(this);

        // Loading starts at once so that an ad may already be ready by the first show request.
        loadRewardedVideoAd();
    }

    public Activity getActivity() {
        return activity;
    }

    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd(rewardedVideoAdId,
                new AdRequest.Builder().build());
    }

    /**
     * Returns false when no ad is loaded yet; it shows a toast and starts a new load. The amount
     * and button types are stored even in that case.
     */
    public boolean showRewardedVideoAd(int rewardAmount,
                                       ButtonTypeInDialogWindow prevButtonTypeInDialogWindow,
                                       ButtonTypeInDialogWindow nextButtonTypeInDialogWindow) {
        this.rewardAmount = rewardAmount;
        this.prevButtonTypeInDialogWindow = prevButtonTypeInDialogWindow;
        this.nextButtonTypeInDialogWindow = nextButtonTypeInDialogWindow;

        boolean isLoadedRewardedVideoAd = false;

        if (mRewardedVideoAd.isLoaded()) {
            isLoadedRewardedVideoAd = true;

            mRewardedVideoAd.show();
        } else {
            Toast.makeText(activity.getApplicationContext(), R.string.problem_with_loading_video_ad, Toast.LENGTH_LONG).show();
            loadRewardedVideoAd();
        }

        return isLoadedRewardedVideoAd;
    }

    @Override
    public void onRewardedVideoAdLoaded() {
    }

    @Override
    public void onRewardedVideoAdOpened() {
        isUserRewardedForWatchingVideoAd = false;
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        if (isUserRewardedForWatchingVideoAd) {
            String dialogWindowCaption;
            String dialogWindowMessage;

            // The double-bonus case is a DOUBLE_YOUR_BONUS previous button with no next button;
            // its message passes the fixed value 100 rather than rewardAmount.
            if ((prevButtonTypeInDialogWindow == ButtonTypeInDialogWindow.DOUBLE_YOUR_BONUS) &&
                    (nextButtonTypeInDialogWindow == null)) {
                dialogWindowCaption = activity.getString(R.string.super_);
                dialogWindowMessage = activity.getString(R.string.you_have_doubled_todays_bonus_to_x_coins, 100);
            } else {
                dialogWindowCaption = activity.getString(R.string.thanks);
                dialogWindowMessage = activity.getString(R.string.you_got_additional_coins, rewardAmount);
            }

            // Passes this manager along with the next button type to the dialog manager.
            coinsAndPaymentsManager.getDialogManager().showDialogWindowWithCaptionAndTextAndCloseButton(
                    activity,
                    dialogWindowCaption,
                    dialogWindowMessage,
                    activity.getResources().getDrawable(R.drawable.ic_coins),
                    nextButtonTypeInDialogWindow, this, false, SoundType.COINS);
        }

        // Runs whether or not the user was rewarded, so a fresh ad is requested after every close.
        loadRewardedVideoAd();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Credits rewardAmount from the last showRewardedVideoAd call; the amount in rewardItem is
        // not used.
        coinsAndPaymentsManager.updateCoinsBalance(rewardAmount);

        isUserRewardedForWatchingVideoAd = true;

        if (prevButtonTypeInDialogWindow == ButtonTypeInDialogWindow.WATCH_ADS_VIDEO_AGAIN) {
            Game.logEventFirebaseAnalytics(mFirebaseAnalytics, "watch_video_ads_again",
                    new PairStringAndT<>("from_activity", activity.getClass().toString()));
        } else if ((prevButtonTypeInDialogWindow == ButtonTypeInDialogWindow.DOUBLE_YOUR_BONUS)
                && (nextButtonTypeInDialogWindow == null)) {
            // The balance is read after the credit above, so the logged value already includes
            // this reward.
            Game.logEventFirebaseAnalytics(mFirebaseAnalytics, "double_daily_coins_bonus",
                    new PairStringAndT<>("coins_balance", coinsAndPaymentsManager.getCOINS()));
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }
}
