/*
 * Shows the in-app shop as a vertical list: coin packs, a free rewarded video, ad removal and
 * unlocking all levels, with a footer for restoring purchases. onCreate builds the
 * CoinsAndPaymentsManager, and all price lookups, purchases and ad calls go through it. onResume
 * and the restore button call loadProductList, which runs LoadProductListTask. The task clears the
 * list and shows a spinner, queries prices and purchase state off the UI thread, then builds each
 * row with createCategoryNameView, createProductView and createFooterView. Billing results
 * returning to this activity go first to the manager's billing processor, which is released in
 * onDestroy.
 */
package net.prirenia.carphotoquiz;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

public class ShopActivity extends AppCompatActivity {
    private ImageButton backToPrevActivityImageButton;
    private LinearLayout productsLinearLayout;
    private ProgressBar processLoadingShopProgressBar;
    /**
     * Holds the coin counter view, the rewarded video and the billing processor; every row's click
     * and every background lookup depends on it.
     */
    private CoinsAndPaymentsManager coinsAndPaymentsManager;
    /**
     * Replaced on each loadProductList call; keeping the running task here lets the next call
     * cancel it.
     */
    LoadProductListTask loadProductListTask=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so removing the title, going
        // fullscreen and hiding the action bar all come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        //noinspection ConstantConditions
        try {  getSupportActionBar().hide(); }  catch (Exception e) {};
        setContentView(R.layout.activity_shop);

        //disallow activity device orientation change
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        initView();
        TextView currentNumberOfCoinsTextView = findViewById(R.id.currentNumberOfCoinsTextView);
        // Created after initView and after the counter view is found, so the manager receives a
        // view that exists, along with the shop's rewarded video ad unit string and an analytics
        // instance.
        coinsAndPaymentsManager = new CoinsAndPaymentsManager(this, currentNumberOfCoinsTextView,
                getString(R.string.mobile_ads_rewarded_video_for_getting_coins_shop),
                FirebaseAnalytics.getInstance(this), true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list needs billing data, so it is loaded here only once the billing processor
        // reports it is initialized; otherwise this call adds nothing.
        if (coinsAndPaymentsManager.getBillingProcessor().isInitialized())
            loadProductList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor gets the first look at every result, and only results it does not
        // handle reach the default implementation.
        if(!coinsAndPaymentsManager.getBillingProcessor().handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Billing is released before the activity is torn down, pairing with the manager's
        // creation in onCreate.
        coinsAndPaymentsManager.releaseBillingProcessor();
        super.onDestroy();
    }

    private void initView() {
        backToPrevActivityImageButton = findViewById(R.id.backToPrevActivityImageButton);
        backToPrevActivityImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                Game.playButtonSound(SoundType.CLICK, getApplicationContext());
                // Finishing returns to whichever activity opened the shop.
                ShopActivity.this.finish();
            }
        });
        productsLinearLayout = findViewById(R.id.productsLinearLayout);
        processLoadingShopProgressBar = findViewById(R.id.processLoadingShopProgressBar);
    }

    /**
     * Synchronized so two callers cannot replace loadProductListTask at the same time. AsyncTask
     * skips onPostExecute for a task cancelled with cancel(true). A stale run therefore never
     * appends its rows after the new run has cleared the list.
     */
    public synchronized void loadProductList() {
        if (loadProductListTask!=null) //cancel task if it already started
            try {loadProductListTask.cancel(true);} catch (Exception e) {};
        loadProductListTask = new LoadProductListTask();
        loadProductListTask.execute();
    }

    /**
     * Create View of category name to be shown in Shop activity
     *
     * @param categoryName Category name
     * @return View
     */
    private View createCategoryNameView(String categoryName) {
        // Reuses the product row layout as a section header. Only the category label remains, and
        // the product frame is set to GONE so it takes no space.
        View productInShop = View.inflate(ShopActivity.this, R.layout.product_in_shop, null);
        productInShop.setBackgroundColor(getResources().getColor(R.color.transparent));
        TextView categoryNameTextView = productInShop.findViewById(R.id.categoryNameTextView);
        categoryNameTextView.setText(categoryName);
        FrameLayout productFrameLayout = productInShop.findViewById(R.id.productFrameLayout);
        productFrameLayout.setVisibility(View.GONE);
        return productInShop;
    }

    /**
     * Create View of product to be shown in Shop activity
     *
     * @param productId ID of product
     * @param categoryName Category name above bookmark
     * @param leftDrawable Drawable of left image view
     * @param bookmarkText Text inside bookmark (bookmark will be hidden if null)
     * @param bookmarkColor Color of bookmark
     * @param topDrawable Drawable of top image view (will be hidden if null)
     * @param titleText Title of product
     * @param descriptionText Description of product (will be hidden if null)
     * @param priceText Current price
     * @param oldPriceText Old price
     * @param isPurchased Is product purchased already
     * @return View
     */
    private View createProductView(final String productId, String categoryName, Drawable leftDrawable, String bookmarkText,
                                   Integer bookmarkColor, Drawable topDrawable, String titleText, String descriptionText,
                                   String priceText, String oldPriceText, boolean isPurchased) {
        // Each optional argument that is null hides its view with GONE instead of leaving it
        // empty, so the row collapses around what remains; non-null values fill their views.
        View productInShop = View.inflate(ShopActivity.this, R.layout.product_in_shop, null);
        productInShop.setBackgroundColor(getResources().getColor(R.color.transparent));

        if (categoryName==null){
            View categoryConstraintLayout = productInShop.findViewById(R.id.categoryConstraintLayout);
            categoryConstraintLayout.setVisibility(View.GONE);
        }
        else {
            TextView categoryNameTextView = productInShop.findViewById(R.id.categoryNameTextView);
            categoryNameTextView.setText(categoryName);
        }

        ImageView leftImageView = productInShop.findViewById(R.id.leftImageView);
        leftImageView.setImageDrawable(leftDrawable);

        if (bookmarkText==null){
            View bookmarkLinearLayout = productInShop.findViewById(R.id.bookmarkLinearLayout);
            bookmarkLinearLayout.setVisibility(View.GONE);
        }
        else {
            TextView bookmarkTextView = productInShop.findViewById(R.id.bookmarkTextView);
            bookmarkTextView.setText(bookmarkText);
            // When a colour is given, it paints both the bookmark text background and the bookmark
            // image tint so they match; without one, the layout's own colours stay.
            if (bookmarkColor!=null){
                View bookmarkTextViewUp = productInShop.findViewById(R.id.bookmarkTextView);
                bookmarkTextViewUp.setBackgroundColor(bookmarkColor);
                ImageView bookmarkImageView = productInShop.findViewById(R.id.bookmarkImageView);
                bookmarkImageView.setColorFilter(bookmarkColor);
            }
        }

        if (topDrawable==null){
            View topImageView = productInShop.findViewById(R.id.titleImageView);
            topImageView.setVisibility(View.GONE);
        }
        else {
            ImageView topImageView = productInShop.findViewById(R.id.titleImageView);
            topImageView.setImageDrawable(topDrawable);
        }

        TextView titleTextView = productInShop.findViewById(R.id.titleTextView);
        titleTextView.setText(titleText);

        if (descriptionText==null){
            View descriptionTextView = productInShop.findViewById(R.id.descriptionTextView);
            descriptionTextView.setVisibility(View.GONE);
        }
        else {
            TextView descriptionTextView = productInShop.findViewById(R.id.descriptionTextView);
            descriptionTextView.setText(descriptionText);
        }

        TextView priceTextView = productInShop.findViewById(R.id.priceTextView);
        priceTextView.setText(priceText);
        if (oldPriceText==null) {
            View oldPriceTextView = productInShop.findViewById(R.id.oldPriceTextView);
            oldPriceTextView.setVisibility(View.GONE);
        }
        else {
            TextView oldPriceTextView = productInShop.findViewById(R.id.oldPriceTextView);
            oldPriceTextView.setText(oldPriceText);
            // OR-ing the strike-through flag crosses out the old price while keeping the view's
            // existing paint flags.
            oldPriceTextView.setPaintFlags(oldPriceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // A purchased product keeps the purchased overlay visible and gets no click listener. An
        // unpurchased one hides the overlay and its whole row becomes the buy button.
        if (isPurchased) {
            ConstraintLayout productConstraintLayout = productInShop.findViewById(R.id.productConstraintLayout);
            productConstraintLayout.setClickable(false);
        }
        else {
            FrameLayout purchasedFrameLayout = productInShop.findViewById(R.id.purchasedFrameLayout);
            purchasedFrameLayout.setVisibility(View.GONE);
            ConstraintLayout productConstraintLayout = productInShop.findViewById(R.id.productConstraintLayout);
            productConstraintLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    Game.playButtonSound(SoundType.CLICK, ShopActivity.this);
                    // A null productId marks the free-coins row, so a click plays a rewarded video
                    // worth IConst.NUMBER_OF_COINS_FOR_WATCHING_ADS_VIDEO coins instead of
                    // starting a purchase.
                    if (productId==null)
                        coinsAndPaymentsManager.getRewardedVideoAdManager().showRewardedVideoAd(IConst.NUMBER_OF_COINS_FOR_WATCHING_ADS_VIDEO, null,
                                ButtonTypeInDialogWindow.WATCH_ADS_VIDEO_AGAIN);
                    else
                        coinsAndPaymentsManager.purchase(productId);
                }
            });
        }

        return productInShop;
    }

    /**
     * Create footer View
     *
     * @return View
     */
    private View createFooterView(boolean isInternetConnection) {
        View footerInShop = View.inflate(ShopActivity.this, R.layout.footer_in_shop, null);
        footerInShop.setBackgroundColor(getResources().getColor(R.color.transparent));

        // If every price lookup succeeded, the restore button is offered and the connect request
        // is hidden. After any failed lookup, the request stays and the restore button is removed.
        if (isInternetConnection) {
            View connectToInternetRequestTextView = footerInShop.findViewById(R.id.connectToInternetRequestTextView);
            connectToInternetRequestTextView.setVisibility(View.GONE);
            View restorePurchasesButton = footerInShop.findViewById(R.id.restorePurchasesButton);
            restorePurchasesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Game.playButtonSound(SoundType.CLICK, ShopActivity.this);
                    // The list is rebuilt only when restorePurchases returns true, so the rows
                    // show the restored purchase state.
                    if (coinsAndPaymentsManager.restorePurchases())
                        loadProductList(); //update shop UI
                }
            });
        }
        else {
            View restorePurchasesButton = footerInShop.findViewById(R.id.restorePurchasesButton);
            restorePurchasesButton.setVisibility(View.GONE);
        }

        return footerInShop;
    }

    /**
     * Generate list of products in background task
     */
    class LoadProductListTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled by doInBackground and read by onPostExecute on the UI thread; a text price left
         * null means its row is skipped.
         */
        boolean isAdsOffPurchased = false;
        /**
         * Cleared by any failed lookup, and decides what the footer shows.
         */
        boolean isInternetConnection = true;

        //price for 1 in-game coin for the minimum price for 400 coins
        double priceForOneCoin1=0.001;

        String coins1TextPrice=null;
        String coins2TextPrice=null;
        String coins3ProductId=null;
        String coins3TextPrice=null;
        String coins3OldTextPrice=null;
        String coins4ProductId=null;
        String coins4TextPrice=null;
        String coins4OldTextPrice=null;
        String offAdsTextPrice=null;
        String unlockAllLevelsTextPrice=null;
        boolean isUnlockAllLevelsPurchased=false;
        /**
         * Used only for the discount badges. Each stays 0 if its lookup fails, but its text price
         * is then null and the row is not shown.
         */
        double coins2Price;
        double coins3Price;
        double coins4Price;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //show loading view
            try {
                // Clears rows from an earlier run before the spinner shows; this is why repeated
                // loadProductList calls replace the list rather than append to it.
                productsLinearLayout.removeAllViews();
                processLoadingShopProgressBar.setVisibility(View.VISIBLE);
            } catch (Exception e) {}
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Each lookup has its own try, so a failing product drops only its own row. The
            // ads-off flag is read first because it chooses the coins3 and coins4 product ids.
            try {
                isAdsOffPurchased = coinsAndPaymentsManager.isAdsOff();
            } catch (Exception e) {}

            try {
                coins1TextPrice = coinsAndPaymentsManager.getTextPrice(getString(R.string.product_id_buying_coins1));
                // Per-coin rate of the 400-coin pack, the base that every discount badge is
                // measured against.
                priceForOneCoin1 = coinsAndPaymentsManager.getPrice(getString(R.string.product_id_buying_coins1))/400;
            } catch (Exception e) {coins1TextPrice=null; isInternetConnection=false;}

            try {
                coins2Price = coinsAndPaymentsManager.getPrice(getString(R.string.product_id_buying_coins2));
                coins2TextPrice = coinsAndPaymentsManager.getTextPrice(getString(R.string.product_id_buying_coins2));
            } catch (Exception e) {coins2TextPrice=null; isInternetConnection=false;}

            try {
                // With ads already removed, the cheaper variant is sold and the regular product's
                // price is fetched to show crossed out as the old price; otherwise there is no old
                // price.
                coins3ProductId = isAdsOffPurchased ? getString(R.string.product_id_buying_coins3_cheaper) : getString(R.string.product_id_buying_coins3);
                coins3Price = coinsAndPaymentsManager.getPrice(coins3ProductId);
                coins3TextPrice = coinsAndPaymentsManager.getTextPrice(coins3ProductId);
                coins3OldTextPrice = isAdsOffPurchased ? coinsAndPaymentsManager.getTextPrice(getString(R.string.product_id_buying_coins3)) : null;
            } catch (Exception e) {coins3TextPrice=null; isInternetConnection=false;}

            try {
                coins4ProductId = isAdsOffPurchased ?  getString(R.string.product_id_buying_coins4_cheaper) : getString(R.string.product_id_buying_coins4);
                coins4Price = coinsAndPaymentsManager.getPrice(coins4ProductId);
                coins4TextPrice = coinsAndPaymentsManager.getTextPrice(coins4ProductId);
                coins4OldTextPrice = isAdsOffPurchased ? coinsAndPaymentsManager.getTextPrice(getString(R.string.product_id_buying_coins4)) : null;
            } catch (Exception e) {coins4TextPrice=null; isInternetConnection=false;}

            try {
                offAdsTextPrice = coinsAndPaymentsManager.getTextPrice(getString(R.string.product_id_off_ads));
            } catch (Exception e) {offAdsTextPrice=null; isInternetConnection=false;}

            try {
                unlockAllLevelsTextPrice = coinsAndPaymentsManager.getTextPrice(getString(R.string.product_id_unlock_all_levels));
                // The unlock flag shares a try with the price, so if the price lookup throws the
                // flag stays false, but the row is hidden anyway.
                isUnlockAllLevelsPurchased = coinsAndPaymentsManager.areAllLevelsUnlock();
            } catch (Exception e) {unlockAllLevelsTextPrice=null; isInternetConnection=false;}

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            try {
                processLoadingShopProgressBar.setVisibility(View.GONE);
                // Rows are added in a fixed order: coins header, up to four coin packs, the free
                // video, ad removal, unlocking all levels, then the footer. An exception stops the
                // remaining additions and keeps the rows already added.
                productsLinearLayout.addView(createCategoryNameView(getString(R.string.coins)));

                //add Views of products to products LinearLayout
                if (coins1TextPrice!=null)
                    productsLinearLayout.addView(createProductView(getString(R.string.product_id_buying_coins1),
                            null, getDrawable(R.drawable.ic_dollar), null,   null, getDrawable(R.drawable.ic_coins),
                            String.valueOf(400), null, coins1TextPrice, null, false));

                if (coins2TextPrice!=null) {
                    // The badge shows how much cheaper one coin is here than in the 400-coin pack,
                    // truncated to a whole percent. Example: 400 coins at 0.99 cost 0.002475 each,
                    // and 1500 coins at 2.99 cost about 0.001993 each. The ratio is 0.8054, so 1 -
                    // 0.8054 = 0.1946 is shown as 19%.
                    int discount = (int) ((1 - (coins2Price / 1500) / priceForOneCoin1) * 100);
                    productsLinearLayout.addView(createProductView(getString(R.string.product_id_buying_coins2),
                            null, getDrawable(R.drawable.ic_dollar), getString(R.string.advantage) + "\n" +
                                    String.valueOf(discount) + "%", null, getDrawable(R.drawable.ic_coins),
                            String.valueOf(1500), null, coins2TextPrice, null, false));
                }

                if (coins3TextPrice!=null) {
                    int discount = (int) ((1 - (coins3Price / 3000) / priceForOneCoin1) * 100);
                    // Ad removal is advertised as a bonus of this pack only while ads are still
                    // on; once ads are off, the regular price appears crossed out instead.
                    productsLinearLayout.addView(createProductView(coins3ProductId, null,
                            getDrawable(R.drawable.ic_dollar), getString(R.string.advantage) + "\n" +
                                    String.valueOf(discount) + "%", null, getDrawable(R.drawable.ic_coins),
                            String.valueOf(3000), isAdsOffPurchased ? null : "+ " + getString(R.string.off_advertising), coins3TextPrice, coins3OldTextPrice, false));
                }

                if (coins4TextPrice!=null) {
                    int discount = (int) ((1 - (coins4Price / 10000) / priceForOneCoin1) * 100);
                    productsLinearLayout.addView(createProductView(coins4ProductId, null,
                            getDrawable(R.drawable.ic_dollar), getString(R.string.advantage) + "\n" +
                                    String.valueOf(discount) + "%", null, getDrawable(R.drawable.ic_coins),
                            String.valueOf(10000), isAdsOffPurchased ? null : "+ " + getString(R.string.off_advertising), coins4TextPrice, coins4OldTextPrice, false));
                }

                // The free video row is added every time, with no lookup behind it, and its null
                // productId makes a click show a rewarded video.
                productsLinearLayout.addView(createProductView(null, null,
                        getDrawable(R.drawable.ic_video_player), getString(R.string.free), getResources().getColor(R.color.green),
                        getDrawable(R.drawable.ic_coins), String.valueOf(IConst.NUMBER_OF_COINS_FOR_WATCHING_ADS_VIDEO), null, getString(R.string.watch_video), null, false));

                // The ad removal row carries its own category header and receives
                // isAdsOffPurchased, so once bought it shows as purchased and cannot be clicked.
                if (offAdsTextPrice!=null)
                    productsLinearLayout.addView(createProductView(getString(R.string.product_id_off_ads),
                            getString(R.string.advertising), getDrawable(R.drawable.ic_no_ads), null,
                            null, null, getString(R.string.off_advertising), null, offAdsTextPrice, null,
                            isAdsOffPurchased));

                if (unlockAllLevelsTextPrice!=null)
                    productsLinearLayout.addView(createProductView(getString(R.string.product_id_unlock_all_levels),
                            null, getDrawable(R.drawable.ic_unlocked_padlock), null, null, null,
                            getString(R.string.unlock_all_levels), getString(R.string.in_the_main_game_mode),
                            unlockAllLevelsTextPrice, null, isUnlockAllLevelsPurchased));

                // Added last so that it sits below every product row.
                productsLinearLayout.addView(createFooterView(isInternetConnection));
            } catch (Exception e) {}
        }
    }
}
