/*
 * Keeps the player's coin balance and purchase flags in app-private preferences and ties them to
 * the billing library, rewarded video ads and the pack list. Ownership checks read a stored
 * boolean first and ask the billing processor only when that flag isn't set. Each finished
 * purchase either sets such a flag or adds coins; coin products are then consumed so they can be
 * bought again. The get-coins dialog is built on the UI thread, loads prices in the background,
 * then shows either the buy buttons or a request to connect. Spending coins on a pack needs Google
 * Play Games sign-in, enough balance and a confirmation tap, and the host activity's concrete
 * class decides which list is reloaded after billing starts or a purchase lands.
 */
package net.prirenia.carphotoquiz;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Implements IBillingHandler so the processor created here reports initialization and finished
 * purchases back to this same object.
 */
public class CoinsAndPaymentsManager implements IConst, BillingProcessor.IBillingHandler {
    /**
     * Cached balance: the first constructor loads it from preferences, and updateCoinsBalance
     * writes it back on every change. While only that method changes it, the field and the stored
     * value stay equal. The second constructor never loads it, so there it stays 0.
     */
    private int COINS = 0;
    private Activity activity;
    private DialogManager dialogManager;
    private SharedPreferences sharedPreferences;
    private RewardedVideoAdManager rewardedVideoAdManager;
    /**
     * Null when the first constructor is told items can't be purchased; otherwise created and
     * initialized in a constructor.
     */
    private BillingProcessor billingProcessor;
    /**
     * Set only by the first constructor; every balance output writes into it.
     */
    private TextView currentNumberOfCoinsTextView;

    public int getCOINS() {
        return COINS;
    }

    public Activity getActivity() {
        return activity;
    }

    public DialogManager getDialogManager() {
        return dialogManager;
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public RewardedVideoAdManager getRewardedVideoAdManager() {
        return rewardedVideoAdManager;
    }

    public BillingProcessor getBillingProcessor() {
        return billingProcessor;
    }

    /**
     * Full setup for screens that show the balance. It loads and displays the stored balance, then
     * creates the rewarded ad manager, passing it this manager. It creates billing only when
     * isCanBePurchasedItems is true.
     */
    public CoinsAndPaymentsManager(Activity activity, TextView currentNumberOfCoinsTextView, String rewardedVideoAdUnitId,
                                   FirebaseAnalytics firebaseAnalytics, boolean isCanBePurchasedItems) {
        this.activity = activity;
        this.currentNumberOfCoinsTextView = currentNumberOfCoinsTextView;
        this.dialogManager = new DialogManager();
        // Both constructors open the same private preferences file, so balances and flags written
        // from one screen are read by the others.
        sharedPreferences = activity.getSharedPreferences("carphotoquizsharedpreferences", Context.MODE_PRIVATE);
        getCoinsBalanceFromSharedPreferencesAndOutputToTextView();

        rewardedVideoAdManager = new RewardedVideoAdManager(activity, this, rewardedVideoAdUnitId, firebaseAnalytics);

        // When false the processor stays null. Only calls that guard against null, or isPurchased
        // with a stored true flag, then run without it.
        if (isCanBePurchasedItems) {
            billingProcessor = BillingProcessor.newBillingProcessor(this.activity,
                    activity.getString(R.string.app_license_key), this);
            billingProcessor.initialize();
        }
    }

    /**
     * Lighter setup that always starts billing but creates no text view, dialog manager or ad
     * manager. Methods that show the balance, show purchase dialogs or play ads therefore need the
     * first constructor.
     */
    public CoinsAndPaymentsManager(Activity activity) {
        this.activity = activity;
        sharedPreferences = activity.getSharedPreferences("carphotoquizsharedpreferences", Context.MODE_PRIVATE);
        billingProcessor = BillingProcessor.newBillingProcessor(this.activity,
                activity.getString(R.string.app_license_key), this);
        billingProcessor.initialize();
    }

    public void releaseBillingProcessor() {
        // Guarded because the first constructor can leave the processor null.
        if (billingProcessor != null) {
            billingProcessor.release();
        }
    }

    /**
     * Used for every local unlock flag. apply() updates the in-memory preferences at once and
     * writes to disk in the background, so a following getBoolean already sees true.
     */
    public void putTrueValueInSharedPreferences(String key) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, true);
        editor.apply();
    }

    public boolean isPurchased(String productId) {
        return billingProcessor.isPurchased(productId);
    }

    public boolean isPurchased(String productId, String productPref) {
        return isPurchased(productId, productPref, billingProcessor, sharedPreferences);
    }

    // A locally stored flag counts as purchased without asking the billing library
    public static boolean isPurchased(String productId, String productPref,
                                      BillingProcessor billingProcessor, SharedPreferences sharedPreferences) {
        boolean isPurchased;
        isPurchased = sharedPreferences.getBoolean(productPref, false);
        // The processor is consulted only when no true flag is stored. A flag set by
        // onProductPurchased or purchasePackForCoins therefore answers without touching billing.
        if (!isPurchased) {
            isPurchased = billingProcessor.isPurchased(productId);
        }
        return isPurchased;
    }

    public boolean isAdsOff() {
        return isAdsOff(activity, billingProcessor, sharedPreferences);
    }

    /**
     * Uses the ad-removal product id both as the billing id and as the preference key, the same
     * key onProductPurchased writes when ads are turned off.
     */
    public static boolean isAdsOff(Activity activity, BillingProcessor billingProcessor, SharedPreferences sharedPreferences) {
        return isPurchased(activity.getString(R.string.product_id_off_ads),
                activity.getString(R.string.product_id_off_ads),
                billingProcessor, sharedPreferences);
    }

    /**
     * As in isAdsOff, the product id doubles as the preference key set by the matching branch of
     * onProductPurchased.
     */
    public boolean areAllLevelsUnlock() {
        return isPurchased(activity.getString(R.string.product_id_unlock_all_levels),
                activity.getString(R.string.product_id_unlock_all_levels));
    }

    /**
     * Same pattern: the unlock-all-packs product id is also its preference key.
     */
    public boolean areAllPacksUnlock() {
        return isPurchased(activity.getString(R.string.product_id_unlock_all_packs),
                activity.getString(R.string.product_id_unlock_all_packs));
    }

    /**
     * Starts the library's purchase flow for this activity; the outcome arrives later in
     * onProductPurchased, not as a return value.
     */
    public void purchase(String productId) {
        billingProcessor.purchase(activity, productId);
    }

    /**
     * Formatted price text from the listing details. If no details object comes back, reading
     * priceText throws; ShowGetCoinsDialogTask catches that and treats the price as missing.
     */
    public String getTextPrice(String productId) {
        return billingProcessor.getPurchaseListingDetails(productId).priceText;
    }

    /**
     * Numeric price as a double, read from the same listing details as getTextPrice.
     */
    public double getPrice(String productId) {
        return billingProcessor.getPurchaseListingDetails(productId).priceValue;
    }

    /**
     * Returns the library's result of reloading owned purchases; no local flags are changed here.
     */
    public boolean restorePurchases() {
        return billingProcessor.loadOwnedPurchasesFromGoogle();
    }

    public void getCoinsBalanceFromSharedPreferencesAndOutputToTextView() {
        // A missing stored balance defaults to 100, so a fresh install starts with 100 coins; the
        // value replaces COINS and is shown at once.
        COINS = sharedPreferences.getInt("carphotoquizusercurrentcoinsbalance", 100);
        outputCoinsBalanceToTextView();
    }

    /**
     * Positive values credit and negative values spend, with no lower bound here, so callers check
     * the balance first. Example: 100 plus a 400-coin purchase stores and shows 500; a 150-coin
     * pack then leaves 350.
     */
    public void updateCoinsBalance(int changeValue) {
        COINS += changeValue;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("carphotoquizusercurrentcoinsbalance", COINS);
        editor.apply();
        outputCoinsBalanceToTextView();
    }

    /**
     * Needs the text view passed to the first constructor.
     */
    public void outputCoinsBalanceToTextView() {
        currentNumberOfCoinsTextView.setText(String.valueOf(COINS));
    }

    public void showGetCoinsDialog(FirebaseAnalytics firebaseAnalytics) {
        // Each call creates a new task, so every request builds a fresh dialog and fetches prices
        // again.
        new ShowGetCoinsDialogTask(firebaseAnalytics).execute();
    }

    /**
     * Three-phase flow. onPreExecute builds and shows the dialog with only the spinner.
     * doInBackground reads ownership and prices off the UI thread. onPostExecute fills in and
     * reveals the buy buttons. The fields carry results between the phases.
     */
    class ShowGetCoinsDialogTask extends AsyncTask<Void, Void, Void> {

        Dialog getCoinsDialog;
        Button buyCoinsButton1, buyCoinsButton2, buyCoinsButton3, goToShopButton;
        TextView offAdsCaptureTextView, connectToInternetRequestTextView;
        ProgressBar processLoadingGetCoinsDialogProgressBar;
        /**
         * Stays false if the ownership check throws, which also selects the regular third coin
         * product below.
         */
        boolean isAdsOffPurchased = false;
        /**
         * A null price marks a failed lookup; any single null keeps all three buy buttons hidden.
         */
        String coins1TextPrice = null, coins2TextPrice = null,
                coins3ProductId = null, coins3TextPrice = null;
        FirebaseAnalytics firebaseAnalytics;

        public ShowGetCoinsDialogTask(FirebaseAnalytics firebaseAnalytics) {
            this.firebaseAnalytics = firebaseAnalytics;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Any failure while building the dialog is swallowed, and the background phase still
            // runs afterwards.
            try {
                getCoinsDialog = new Dialog(activity);
                getCoinsDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                getCoinsDialog.setContentView(R.layout.choose_method_to_earn_coins_dialog);

                Button watchAdsVideoButton = getCoinsDialog.findViewById(R.id.watchAdsVideoButton);
                watchAdsVideoButton.setText(activity.getString(R.string.watch_video_for_coins,
                        NUMBER_OF_COINS_FOR_WATCHING_ADS_VIDEO));
                watchAdsVideoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Game.playButtonSound(SoundType.CLICK, activity.getApplicationContext());
                        // The dialog closes only when the ad manager reports that it showed an ad;
                        // otherwise it stays open so the player can pick another option.
                        if (rewardedVideoAdManager.showRewardedVideoAd(NUMBER_OF_COINS_FOR_WATCHING_ADS_VIDEO,
                                null, ButtonTypeInDialogWindow.WATCH_ADS_VIDEO_AGAIN)) {
                            getCoinsDialog.dismiss();
                        }
                    }
                });

                buyCoinsButton1 = getCoinsDialog.findViewById(R.id.buyCoinsButton1);
                buyCoinsButton2 = getCoinsDialog.findViewById(R.id.buyCoinsButton2);
                buyCoinsButton3 = getCoinsDialog.findViewById(R.id.buyCoinsButton3);
                offAdsCaptureTextView = getCoinsDialog.findViewById(R.id.offAdsCaptureTextView);
                processLoadingGetCoinsDialogProgressBar = getCoinsDialog.findViewById(R.id.
                        processLoadingGetCoinsDialogProgressBar);
                goToShopButton = getCoinsDialog.findViewById(R.id.goToShopButton);
                goToShopButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Game.playButtonSound(SoundType.CLICK, activity.getApplicationContext());
                        // Logs the opening activity's class to analytics before starting the shop.
                        Game.logEventFirebaseAnalytics(firebaseAnalytics, "open_shop",
                                new PairStringAndT<>("from_activity", activity.getClass().toString()));
                        Intent shopActivityIntent = new Intent(activity, ShopActivity.class);
                        activity.startActivity(shopActivityIntent);
                        getCoinsDialog.dismiss();
                    }
                });
                connectToInternetRequestTextView = getCoinsDialog.findViewById(R.id.connectToInternetRequestTextView);

                // Buttons and captions start hidden and only the spinner shows until prices
                // arrive. The buy buttons get no click listeners until onPostExecute.
                buyCoinsButton1.setVisibility(View.GONE);
                buyCoinsButton2.setVisibility(View.GONE);
                buyCoinsButton3.setVisibility(View.GONE);
                offAdsCaptureTextView.setVisibility(View.GONE);
                connectToInternetRequestTextView.setVisibility(View.GONE);
                processLoadingGetCoinsDialogProgressBar.setVisibility(View.VISIBLE);

                // The animation attribute is set before show() so it applies when the window
                // appears.
                getCoinsDialog.getWindow().getAttributes().windowAnimations =
                        R.style.DialogThemeSlideUpAndDownAnimation;
                getCoinsDialog.show();
            } catch (Exception e) {

            }

        }

        @Override
        protected Void doInBackground(Void... modes) {
            try {
                // The ownership check runs first because it decides which third product id gets
                // priced.
                isAdsOffPurchased = isAdsOff();
            } catch (Exception e) {

            }
            try {
                // Each price lookup has its own try, so one failure doesn't stop the others. A
                // failure leaves null, which onPostExecute turns into the connect request.
                coins1TextPrice = getTextPrice(activity.getString(R.string.product_id_buying_coins1));
            } catch (Exception e) {
                coins1TextPrice = null;
            }
            try {
                coins2TextPrice = getTextPrice(activity.getString(R.string.product_id_buying_coins2));
            } catch (Exception e) {
                coins2TextPrice = null;
            }
            try {
                // Users who already removed ads are offered the cheaper variant of the third coins pack
                if (isAdsOffPurchased) {
                    coins3ProductId = activity.getString(R.string.product_id_buying_coins3_cheaper);
                } else {
                    coins3ProductId = activity.getString(R.string.product_id_buying_coins3);
                }
                // coins3ProductId is kept so the third button buys exactly the variant whose price
                // was shown.
                coins3TextPrice = getTextPrice(coins3ProductId);
            } catch (Exception e) {
                coins3TextPrice = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                // All three prices are required. With any missing, only the connect request
                // appears, and the spinner is still hidden below.
                if (coins1TextPrice == null || coins2TextPrice == null || coins3TextPrice == null) {
                    connectToInternetRequestTextView.setVisibility(View.VISIBLE);
                } else {
                    // The coin amounts on the labels (400, 1500, 3000) match what
                    // onProductPurchased credits for these products.
                    buyCoinsButton1.setText(activity.getString(R.string.buy_coins,
                            400, coins1TextPrice));
                    buyCoinsButton1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Game.playButtonSound(SoundType.CLICK, activity.getApplicationContext());
                            // The dialog is dismissed right after the purchase flow starts; the
                            // credit comes later through onProductPurchased.
                            billingProcessor.purchase(activity, activity.getString(R.string.product_id_buying_coins1));
                            getCoinsDialog.dismiss();
                        }
                    });
                    buyCoinsButton2.setText(activity.getString(R.string.buy_coins,
                            1500, coins2TextPrice));
                    buyCoinsButton2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Game.playButtonSound(SoundType.CLICK, activity.getApplicationContext());
                            billingProcessor.purchase(activity, activity.getString(R.string.product_id_buying_coins2));
                            getCoinsDialog.dismiss();
                        }
                    });
                    buyCoinsButton3.setText(activity.getString(R.string.buy_coins,
                            3000, coins3TextPrice));
                    buyCoinsButton3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Game.playButtonSound(SoundType.CLICK, activity.getApplicationContext());
                            // Uses the id chosen in doInBackground, so a player who already
                            // removed ads buys the cheaper variant.
                            billingProcessor.purchase(activity, coins3ProductId);
                            getCoinsDialog.dismiss();
                        }
                    });

                    buyCoinsButton1.setVisibility(View.VISIBLE);
                    buyCoinsButton2.setVisibility(View.VISIBLE);
                    buyCoinsButton3.setVisibility(View.VISIBLE);
                    // Without ad removal the caption is shown. With ads already off it becomes
                    // INVISIBLE, which keeps its space, unlike the GONE set in onPreExecute.
                    if (!isAdsOffPurchased) {
                        // The prefix is added to whatever text the view holds; each dialog is
                        // freshly inflated, so the prefix appears once per dialog.
                        offAdsCaptureTextView.setText("+ " + offAdsCaptureTextView.getText());
                        offAdsCaptureTextView.setVisibility(View.VISIBLE);
                    } else {
                        offAdsCaptureTextView.setVisibility(View.INVISIBLE);
                    }

                }
                // The spinner hides in both outcomes.
                processLoadingGetCoinsDialogProgressBar.setVisibility(View.GONE);
            } catch (Exception e) {

            }
        }
    }

    public void showSnackbarWithNotEnoughCoinsCaptionAndGetButton(View objectsTreeRootComponentView,
                                                                  FirebaseAnalytics firebaseAnalytics) {
        // Long snackbar whose action opens the get-coins dialog, so a shortage leads straight to
        // topping up.
        Snackbar snackbar = Snackbar.make(objectsTreeRootComponentView,
                R.string.not_enough_coins, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.get, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGetCoinsDialog(firebaseAnalytics);
            }
        });
        snackbar.setActionTextColor(activity.getResources().getColor(R.color.yellow));
        snackbar.show();
    }

    /**
     * Casts the activity to PackListActivity on both the confirm and the shortage paths, so
     * callers must be that activity. positionInTablesArray indexes USER_OPEN_LEVELS_PACKS to
     * choose the pack's unlock flag.
     */
    public void purchasePackForCoins(final int positionInTablesArray, final int coinsInPackValue, final String achWithThisPackAchId,
                                     FirebaseAnalytics firebaseAnalytics) {
        // Sign-in is checked before the balance, so a signed-out player sees the sign-in offer
        // even with enough coins.
        if (!Game.isGoogleSignedIn(activity.getApplicationContext())) {
            showWindowWithOfferForSignInGooglePlayGamesInPackListActivity();
        } else if (COINS - coinsInPackValue >= 0) {
            final Dialog dialog = new Dialog(activity);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // Reuses the hint confirmation layout, with its description replaced by the
            // confirmation text.
            dialog.setContentView(R.layout.hint_confirmation_dialog);

            TextView hintDescriptionTextView = dialog.findViewById(R.id.hintDescriptionTextView);
            hintDescriptionTextView.setText(R.string.confirmation);

            final Button hintConfirmationButton = dialog.findViewById(R.id.hintConfirmationButton);
            hintConfirmationButton.setText(activity.getString(R.string.open_for_coins,
                    String.valueOf(coinsInPackValue)));
            hintConfirmationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Game.playButtonSound(SoundType.CLICK, activity.getApplicationContext());

                    // Coins are deducted only when the player confirms, not when the dialog opens.
                    updateCoinsBalance(coinsInPackValue * (-1));

                    putTrueValueInSharedPreferences(USER_OPEN_LEVELS_PACKS[positionInTablesArray]);

                    // The Play Games event increment is best effort: failures are ignored, and the
                    // deducted coins and set flag stay as they are.
                    try {
                        Games.getEventsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                                .increment(achWithThisPackAchId, 1);
                    } catch (Exception e) {

                    }
                    // The pack list reloads after the flag is written, so the pack shows as open.
                    Toast.makeText(activity, R.string.now_the_pack_of_questions_is_open_thank_you, Toast.LENGTH_LONG).show();
                    ((PackListActivity) activity).loadPackList();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            // Shortage path: a wrong-answer sound, a shake of the balance view and a snackbar
            // offering coins.
            Game.playButtonSound(SoundType.WRONG, activity.getApplicationContext());
            ((PackListActivity) activity).getCoinsBalanceLinearLayout().startAnimation(
                    AnimationUtils.loadAnimation(activity, R.anim.shake));
            showSnackbarWithNotEnoughCoinsCaptionAndGetButton(((PackListActivity) activity).getMainLayoutForPackListActivityConstraintLayout(),
                    firebaseAnalytics);
        }
    }

    /**
     * Offers Google Play Games sign-in, which purchasePackForCoins requires before spending coins.
     */
    public void showWindowWithOfferForSignInGooglePlayGamesInPackListActivity() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(activity, R.style.myAlertDialog));
        alertDialogBuilder.setMessage(activity.getString(R.string.why_need_to_sign_in_google_play_games_packs));
        // "Not now" only closes the dialog.
        alertDialogBuilder.setNegativeButton(activity.getString(R.string.not_now),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {

                    }
                });
        alertDialogBuilder.setPositiveButton(activity.getString(R.string.enter),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        Intent intent = GoogleSignIn.getClient(activity.getApplicationContext(),
                                GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).getSignInIntent();
                        // Sign-in request code handled by PackListActivity
                        activity.startActivityForResult(intent, PackListActivity.RC_SIGN_IN_GOOGLE_PLAY_GAMES);
                    }
                });
        // Builds and displays the dialog in one step.
        alertDialogBuilder.show();
    }

    @Override
    public void onBillingInitialized() {
        try {
            // Exact class comparison, not instanceof, so only these three concrete activities
            // reload. Their lists are rebuilt now so ownership read through the processor is
            // refreshed once billing is ready.
            if (activity.getClass() == PackListActivity.class) {
                ((PackListActivity) activity).loadPackList();
            }
            if (activity.getClass() == LevelListActivity.class) {
                ((LevelListActivity) activity).loadLevelList();
            }
            if (activity.getClass() == ShopActivity.class) {
                ((ShopActivity) activity).loadProductList();
            }
        } catch (Exception e) {
            // Reload failures are logged under TAG and not rethrown.
            Log.e(TAG, "ОШИБКА ПЕРЕЗАГРУЗКИ СПИСКА в onBillingInitialized()", e);
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Dispatch on the purchased product id. Coin products credit the balance, show a thank-you
        // dialog and are consumed. Unlock products set their local flag and are kept. Any other id
        // is looked up among the pack products.
        if (productId.equals(activity.getString(R.string.product_id_off_ads))) {
            // The flag is written before the shop reloads, so its list already reads ads as off.
            putTrueValueInSharedPreferences(activity.getString(R.string.product_id_off_ads));
            Toast.makeText(activity, R.string.off_advertising_complete, Toast.LENGTH_LONG).show();
            if (activity.getClass() == ShopActivity.class) {
                ((ShopActivity) activity).loadProductList();
            }
        } else if (productId.equals(activity.getString(R.string.product_id_buying_coins1))) {
            // The balance is credited first, in the same callback that later consumes the
            // purchase.
            updateCoinsBalance(400);
            getDialogManager().showDialogWindowWithCaptionAndTextAndCloseButton(
                    activity,
                    activity.getString(R.string.thanks),
                    activity.getString(R.string.you_got_additional_coins, 400),
                    activity.getResources().getDrawable(R.drawable.ic_coins),
                    null,
                    null,
                    false,
                    SoundType.COINS);
            // Consuming lets the same coin product be bought again.
            billingProcessor.consumePurchase(activity.getString(R.string.product_id_buying_coins1));
        } else if (productId.equals(activity.getString(R.string.product_id_buying_coins2))) {
            updateCoinsBalance(1500);
            getDialogManager().showDialogWindowWithCaptionAndTextAndCloseButton(
                    activity,
                    activity.getString(R.string.thanks),
                    activity.getString(R.string.you_got_additional_coins, 1500),
                    activity.getResources().getDrawable(R.drawable.ic_coins),
                    null,
                    null,
                    false,
                    SoundType.COINS);
            billingProcessor.consumePurchase(activity.getString(R.string.product_id_buying_coins2));
        } else if (productId.equals(activity.getString(R.string.product_id_buying_coins3))) {
            updateCoinsBalance(3000);
            getDialogManager().showDialogWindowWithCaptionAndTextAndCloseButton(
                    activity,
                    activity.getString(R.string.thanks),
                    activity.getString(R.string.you_got_additional_coins, 3000),
                    activity.getResources().getDrawable(R.drawable.ic_coins),
                    null,
                    null,
                    false,
                    SoundType.COINS);
            // The regular third product also sets the ad-removal flag when ads are not yet off.
            // The get-coins dialog offers the cheaper variant only when ads are already off, and
            // that variant skips this step.
            if (!isAdsOff()) {
                putTrueValueInSharedPreferences(activity.getString(R.string.product_id_off_ads));
                Toast.makeText(activity, R.string.off_advertising_complete, Toast.LENGTH_LONG).show();
                if (activity.getClass() == ShopActivity.class) {
                    ((ShopActivity) activity).loadProductList();
                }
            }
            billingProcessor.consumePurchase(activity.getString(R.string.product_id_buying_coins3));
        } else if (productId.equals(activity.getString(R.string.product_id_buying_coins3_cheaper))) {
            // Same 3000 coins as the regular third product, without the ad-removal step.
            updateCoinsBalance(3000);
            getDialogManager().showDialogWindowWithCaptionAndTextAndCloseButton(
                    activity,
                    activity.getString(R.string.thanks),
                    activity.getString(R.string.you_got_additional_coins, 3000),
                    activity.getResources().getDrawable(R.drawable.ic_coins),
                    null,
                    null,
                    false,
                    SoundType.COINS);
            billingProcessor.consumePurchase(activity.getString(R.string.product_id_buying_coins3_cheaper));
        } else if (productId.equals(activity.getString(R.string.product_id_buying_coins4))) {
            // The fourth product credits 10000 coins and, like the regular third one, also turns
            // ads off when needed.
            updateCoinsBalance(10000);
            getDialogManager().showDialogWindowWithCaptionAndTextAndCloseButton(
                    activity,
                    activity.getString(R.string.thanks),
                    activity.getString(R.string.you_got_additional_coins, 10000),
                    activity.getResources().getDrawable(R.drawable.ic_coins),
                    null,
                    null,
                    false,
                    SoundType.COINS);
            if (!isAdsOff()) {
                putTrueValueInSharedPreferences(activity.getString(R.string.product_id_off_ads));
                Toast.makeText(activity, R.string.off_advertising_complete, Toast.LENGTH_LONG).show();
                if (activity.getClass() == ShopActivity.class) {
                    ((ShopActivity) activity).loadProductList();
                }
            }
            billingProcessor.consumePurchase(activity.getString(R.string.product_id_buying_coins4));
        } else if (productId.equals(activity.getString(R.string.product_id_buying_coins4_cheaper))) {
            // Cheaper fourth variant: the same 10000 coins, with no ad-removal step.
            updateCoinsBalance(10000);
            getDialogManager().showDialogWindowWithCaptionAndTextAndCloseButton(
                    activity,
                    activity.getString(R.string.thanks),
                    activity.getString(R.string.you_got_additional_coins, 10000),
                    activity.getResources().getDrawable(R.drawable.ic_coins),
                    null,
                    null,
                    false,
                    SoundType.COINS);
            billingProcessor.consumePurchase(activity.getString(R.string.product_id_buying_coins4_cheaper));
        } else if (productId.equals(activity.getString(R.string.product_id_unlock_all_levels))) {
            // Unlock-all products stay as local flags and are not consumed, so isPurchased answers
            // from preferences afterwards.
            putTrueValueInSharedPreferences(activity.getString(R.string.product_id_unlock_all_levels));
            getDialogManager().showDialogWindowWithCaptionAndTextAndCloseButton(
                    activity,
                    activity.getString(R.string.thanks),
                    activity.getString(R.string.the_purchase_is_successful),
                    null,
                    null,
                    null,
                    false,
                    SoundType.NOTIFICATION);
            if (activity.getClass() == ShopActivity.class) {
                ((ShopActivity) activity).loadProductList();
            }
        } else if (productId.equals(activity.getString(R.string.product_id_unlock_all_packs))) {
            putTrueValueInSharedPreferences(activity.getString(R.string.product_id_unlock_all_packs));
            getDialogManager().showDialogWindowWithCaptionAndTextAndCloseButton(
                    activity,
                    activity.getString(R.string.thanks),
                    activity.getString(R.string.the_purchase_is_successful),
                    null,
                    null,
                    null,
                    false,
                    SoundType.NOTIFICATION);
            if (activity.getClass() == ShopActivity.class) {
                ((ShopActivity) activity).loadProductList();
            }
        } else {
            // Pack products come from a resource array that runs parallel to TABLE_NAMES_PACKS and
            // USER_OPEN_LEVELS_PACKS, where index i of each refers to the same pack. The loop
            // bound is TABLE_NAMES_PACKS.length, so the resource array needs at least that many
            // entries.
            String[] productsToOpenPacksIdsArray = activity.getResources().getStringArray(R.array.product_ids_open_pack);
            for (int i = 0; i < TABLE_NAMES_PACKS.length; i++) {
                if (productId.equals(productsToOpenPacksIdsArray[i])) {
                    // This is the same flag key purchasePackForCoins writes, so buying with money
                    // or with coins opens the pack the same way; pack products are not consumed.
                    putTrueValueInSharedPreferences(USER_OPEN_LEVELS_PACKS[i]);
                    Toast.makeText(activity, R.string.now_the_pack_of_questions_is_open_thank_you, Toast.LENGTH_LONG).show();
                    ((PackListActivity) activity).loadPackList();
                    // Stops at the first match; an id matching no entry changes nothing.
                    break;
                }
            }
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }
}
