/*
 * Robolectric tests of the coin balance, shop, get-coins dialog, purchases, sign-in and pack list,
 * driven through the Host helper that starts the app, launches activities, follows started ones
 * and waits. With Host.start(true) the shop lists priced products; with Host.start(false) it lists
 * only the free video and a connect request. Coins and unlock flags live in the app's shared
 * preferences, which the helpers read and write directly. Each activity's CoinsAndPaymentsManager
 * is reached by reflection to feed purchases in. Each test opens its screens from the main menu as
 * a user would.
 */
package net.prirenia.carphotoquiz;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoinsAndShopTest {
    @After
    public void tearDown() {
        net.prirenia.carphotoquiz.host.StandInServer.stop();
        Host.stop();
    }

    private static int storedCoins() {
        // A missing balance reads as 100.
        return RuntimeEnvironment.getApplication().getSharedPreferences(IConst.APP_SHARED_PREFERENCES_NAME, 0)
                .getInt(IConst.USER_COINS_BALANCE, 100);
    }

    private static void setCoins(int coins) {
        // commit writes at once, so a later storedCoins call sees the new value.
        RuntimeEnvironment.getApplication().getSharedPreferences(IConst.APP_SHARED_PREFERENCES_NAME, 0).edit()
                .putInt(IConst.USER_COINS_BALANCE, coins).commit();
    }

    private static boolean flag(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(IConst.APP_SHARED_PREFERENCES_NAME, 0).getBoolean(key, false);
    }

    /**
     * Reads the private field coinsAndPaymentsManager from the activity's runtime class.
     * getDeclaredField does not search superclasses, so that class must declare the field itself.
     */
    static CoinsAndPaymentsManager manager(Activity activity) throws Exception {
        Field field = activity.getClass().getDeclaredField("coinsAndPaymentsManager");
        field.setAccessible(true);
        return (CoinsAndPaymentsManager) field.get(activity);
    }

    private static ShopActivity openShop() throws Exception {
        // Opens the shop as a user does: main menu, a wait, the shop button, then the started
        // ShopActivity.
        MainMenuActivity menu = Host.launch();
        Host.idleFor(700);
        menu.findViewById(R.id.shopButton).performClick();
        ShopActivity shop = Host.follow(menu, ShopActivity.class).get();
        LinearLayout products = shop.findViewById(R.id.productsLinearLayout);
        // The footer with the restore-purchases button is added last, so its presence marks the
        // product list as complete.
        Host.idleUntil(() -> products.getChildCount() > 0
                && products.getChildAt(products.getChildCount() - 1).findViewById(R.id.restorePurchasesButton) != null);
        return shop;
    }

    /** Each row as "title|bookmark|description|price|old price", empty where hidden. */
    private static List<String> rows(ShopActivity shop) {
        LinearLayout products = shop.findViewById(R.id.productsLinearLayout);
        List<String> rows = new ArrayList<>();
        // The last child is the footer and is skipped. A row whose product frame is hidden is a
        // category header, written as its name in brackets.
        for (int i = 0; i < products.getChildCount() - 1; i++) {
            View row = products.getChildAt(i);
            if (row.findViewById(R.id.productFrameLayout).getVisibility() != View.VISIBLE) {
                rows.add("[" + Host.text(row, R.id.categoryNameTextView) + "]");
                continue;
            }
            StringBuilder text = new StringBuilder();
            for (int id : new int[]{R.id.titleTextView, R.id.bookmarkTextView, R.id.descriptionTextView, R.id.priceTextView, R.id.oldPriceTextView}) {
                View view = row.findViewById(id);
                // A field counts as shown only when it and its parent are visible, and line breaks
                // become spaces. Fields are joined by bars with none after the old price; for
                // example, "1500|Save 46%||$1.99|" has no description and no old price.
                boolean shown = view.getVisibility() == View.VISIBLE && ((View) view.getParent()).getVisibility() == View.VISIBLE;
                text.append(shown ? ((TextView) view).getText().toString().replace('\n', ' ') : "").append(id == R.id.oldPriceTextView ? "" : "|");
            }
            rows.add(text.toString());
        }
        return rows;
    }

    private static View footer(ShopActivity shop) {
        LinearLayout products = shop.findViewById(R.id.productsLinearLayout);
        return products.getChildAt(products.getChildCount() - 1);
    }

    @Test
    public void shopListsProductsWithPricesAndDiscountsAndRefusedPurchasesChangeNothing() throws Exception {
        Host.start(true);
        ShopActivity shop = openShop();
        // The first eight rows are a header, four coin packs, the free video and two unlocks, with
        // savings shown in the bookmark.
        assertEquals(List.of("[Coins]", "400|||$0.99|", "1500|Save 46%||$1.99|", "3000|Save 59%|+ Turn off advertising|$2.99|",
                "10000|Save 75%|+ Turn off advertising|$5.99|", "50|FREE||Watch a video|",
                "Turn off advertising|||$1.99|", "Unlock all levels||in the main game mode|$2.99|"), rows(shop).subList(0, 8));
        assertEquals(View.GONE, footer(shop).findViewById(R.id.connectToInternetRequestTextView).getVisibility());

        int coins = storedCoins();
        LinearLayout products = shop.findViewById(R.id.productsLinearLayout);
        // Row 1 is the 400-coin pack and row 6 is turning off ads. These clicks complete no
        // purchase, so the balance and the off_ads flag stay as they were.
        products.getChildAt(1).findViewById(R.id.productConstraintLayout).performClick();
        products.getChildAt(6).findViewById(R.id.productConstraintLayout).performClick();
        Host.idle();
        assertEquals(coins, storedCoins());
        assertFalse(flag("off_ads"));

        View shownFooter = footer(shop);
        // Restore purchases rebuilds the list; the wait holds until there are nine children and
        // the footer is a new view.
        shownFooter.findViewById(R.id.restorePurchasesButton).performClick();
        Host.idleUntil(() -> products.getChildCount() == 9 && footer(shop) != shownFooter);
    }

    @Test
    public void shopWithoutBillingShowsCoinsVideoAndConnectRequest() throws Exception {
        Host.start(false);
        ShopActivity shop = openShop();
        // Without billing only the header and the free video row are listed, and the footer asks
        // for a connection instead of offering restore.
        assertEquals(List.of("[Coins]", "50|FREE||Watch a video|"), rows(shop));
        assertEquals(View.VISIBLE, footer(shop).findViewById(R.id.connectToInternetRequestTextView).getVisibility());
        assertEquals(View.GONE, footer(shop).findViewById(R.id.restorePurchasesButton).getVisibility());
    }

    @Test
    public void freeVideoCreditsCoinsAndOffersAnotherOne() throws Exception {
        Host.start(false);
        ShopActivity shop = openShop();
        int coins = storedCoins();
        ((LinearLayout) shop.findViewById(R.id.productsLinearLayout)).getChildAt(1)
                .findViewById(R.id.productConstraintLayout).performClick();
        // Watching the video adds 50 coins to storage and to the balance label at once. The extra
        // button in the thank-you dialog then adds 10 more, 60 in all.
        assertEquals(coins + 50, storedCoins());
        assertEquals(String.valueOf(coins + 50), Host.text(shop, R.id.currentNumberOfCoinsTextView));
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertEquals(shop.getString(R.string.you_got_additional_coins, 50), Host.text(thanks.findViewById(android.R.id.content), R.id.dialogTextTextView));
        thanks.findViewById(R.id.dialogExtraButton).performClick();
        assertEquals(coins + 60, storedCoins());
    }

    private static PackListActivity openPackList() {
        // Opens the pack list through the main menu's new-levels button.
        MainMenuActivity menu = Host.launch();
        Host.idleFor(700);
        menu.findViewById(R.id.newLevelsImageButton).performClick();
        return Host.follow(menu, PackListActivity.class).get();
    }

    @Test
    public void getCoinsDialogShowsPricesOrConnectRequest() throws Exception {
        Host.start(true);
        PackListActivity packs = openPackList();
        // Prices fill in only once billing is ready, and the third buy button becoming visible
        // marks them as loaded.
        Host.idleUntil(() -> manager(packs).getBillingProcessor().isInitialized());
        packs.findViewById(R.id.getMoreCoinsImageButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View buy3 = dialog.findViewById(R.id.buyCoinsButton3);
        Host.idleUntil(() -> buy3.getVisibility() == View.VISIBLE);
        assertEquals("400 coins for $0.99", ((Button) dialog.findViewById(R.id.buyCoinsButton1)).getText().toString());
        assertEquals("3000 coins for $2.99", ((Button) buy3).getText().toString());
        assertEquals("+ Turn off advertising", ((TextView) dialog.findViewById(R.id.offAdsCaptureTextView)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.processLoadingGetCoinsDialogProgressBar).getVisibility());
        int coins = storedCoins();
        // The dialog's own video button also adds 50 coins and closes the dialog.
        dialog.findViewById(R.id.watchAdsVideoButton).performClick();
        assertEquals(coins + 50, storedCoins());
        assertFalse(dialog.isShowing());

        packs.findViewById(R.id.getMoreCoinsImageButton).performClick();
        // A second opening checks that go-to-shop starts ShopActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.goToShopButton).performClick();
        assertEquals(ShopActivity.class.getName(), shadowOf(packs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void getCoinsDialogOffline() throws Exception {
        Host.start(false);
        PackListActivity packs = openPackList();
        packs.findViewById(R.id.getMoreCoinsImageButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View connect = dialog.findViewById(R.id.connectToInternetRequestTextView);
        // Offline, the dialog shows the connect request and no buy buttons.
        Host.idleUntil(() -> connect.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, dialog.findViewById(R.id.buyCoinsButton1).getVisibility());
    }

    @Test
    public void purchasesAreCreditedAndFlagsHonoured() throws Exception {
        Host.start(true);
        ShopActivity shop = openShop();
        CoinsAndPaymentsManager manager = manager(shop);
        int coins = storedCoins();
        // Purchases are fed straight to the manager by product id. Each coin pack adds its amount,
        // and the 400 pack opens the thank-you dialog.
        manager.onProductPurchased("buying_coins_400", null);
        assertEquals(coins + 400, storedCoins());
        assertEquals(shop.getString(R.string.you_got_additional_coins, 400),
                Host.text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.dialogTextTextView));
        manager.onProductPurchased("buying_coins_1500", null);
        // The 1500 pack and the cheaper 3000 pack leave ads on, and the 10000 pack turns them off.
        // The total added is 400 + 1500 + 3000 + 10000 = 14900.
        assertFalse(manager.isAdsOff());
        manager.onProductPurchased("buying_coins_3000_cheaper", null);
        assertFalse(manager.isAdsOff());
        manager.onProductPurchased("buying_coins_10000", null);
        assertEquals(coins + 400 + 1500 + 3000 + 10000, storedCoins());
        assertTrue(manager.isAdsOff());

        manager.onProductPurchased("unlock_all_levels", null);
        manager.onProductPurchased("unlock_all_packs", null);
        assertTrue(manager.areAllLevelsUnlock());
        assertTrue(manager.areAllPacksUnlock());
        Host.idle();

        // Freshly built activities must honour the stored flags: the quiz menu has no off-ads
        // item, level 3 is open, and a new Pack reports itself available.
        MainActivity quiz = Robolectric.buildActivity(MainActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(quiz);
        quiz.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.action_off_advertising));
        LevelListActivity levels = Robolectric.buildActivity(LevelListActivity.class).setup().get();
        android.widget.ListView list = levels.findViewById(R.id.levelListListView);
        assertTrue(((Level) list.getAdapter().getItem(3)).isAvailable());
        PackListActivity packs = openPackList();
        assertTrue(new Pack(0, "Pack", 0, 30, manager(packs), "open_pack_1", "event_pack_1", 100, null, 0).isAvailable());
    }

    @Test
    public void ownPurchaseFlagCountsBeforeTheBillingLibraryAndFullPriceThreeThousandTurnsAdsOff() throws Exception {
        Host.start(true);
        ShopActivity shop = openShop();
        CoinsAndPaymentsManager manager = manager(shop);
        // isPurchased with a flag key is true once that shared-preferences flag is set, while the
        // plain check for off_ads stays false.
        assertFalse(manager.isPurchased("off_ads", IConst.USER_OPEN_LEVELS_PACKS[0]));
        manager.putTrueValueInSharedPreferences(IConst.USER_OPEN_LEVELS_PACKS[0]);
        assertTrue(manager.isPurchased("off_ads", IConst.USER_OPEN_LEVELS_PACKS[0]));
        assertFalse(manager.isPurchased("off_ads"));
        // Unlike the cheaper pack, the full-price 3000 pack turns ads off and shows the matching
        // toast.
        manager.onProductPurchased("buying_coins_3000", null);
        assertTrue(manager.isAdsOff());
        assertEquals(shop.getString(R.string.off_advertising_complete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void packListKeepsSortChoicesAndHidesCaptionForGood() throws Exception {
        Host.start(true);
        PackListActivity packs = openPackList();
        // The sort choices become enabled once loading ends. Each change reloads the list, so the
        // test waits before reading names.
        Host.idleUntil(() -> packs.findViewById(R.id.popularSortRadioButton).isEnabled());
        ((RadioButton) packs.findViewById(R.id.popularSortRadioButton)).setChecked(true);
        waitForPackList(packs);
        // Popular order puts the sports pack first; the other choice puts the classic pack first.
        assertEquals(List.of("Sports cars", "Classic cars"), packNames(packs));
        ((RadioButton) packs.findViewById(R.id.upSortRadioButton)).setChecked(true);
        waitForPackList(packs);
        assertEquals(List.of("Classic cars", "Sports cars"), packNames(packs));
        packs.findViewById(R.id.hideConstraintLayoutAboutNeedInternetConnectionImageButton).performClick();
        assertEquals(View.GONE, packs.findViewById(R.id.needInternetConnectionConstraintLayout).getVisibility());

        // A new activity shows both radio choices and the hidden caption again, so all three are
        // kept beyond one activity instance.
        PackListActivity again = Robolectric.buildActivity(PackListActivity.class).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.popularSortRadioButton)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.upSortRadioButton)).isChecked());
        assertEquals(View.GONE, again.findViewById(R.id.needInternetConnectionConstraintLayout).getVisibility());
    }

    @Test
    public void signInFromPackListSucceedsOrFails() throws Exception {
        Host.start(true);
        PackListActivity packs = openPackList();
        packs.findViewById(R.id.signInGooglePlayGamesFloatingActionButton).performClick();
        // The sign-in offer's positive button starts the Google sign-in intent for a result.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent signIn = shadowOf(packs).getNextStartedActivityForResult().intent;
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.getAction());

        // A cancelled result shows the failure toast. An OK result with an account extra signs the
        // player in and, half a second later, hides the sign-in button.
        shadowOf(packs).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertEquals(packs.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        shadowOf(packs).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, "player@example.com"));
        Host.idle();
        assertEquals(packs.getString(R.string.successful_sign_in), ShadowToast.getTextOfLatestToast());
        assertTrue(Game.isGoogleSignedIn(packs));
        Host.idleFor(500);
        assertEquals(View.GONE, packs.findViewById(R.id.signInGooglePlayGamesFloatingActionButton).getVisibility());
    }

    private static View packRow(PackListActivity packs, int position) {
        // Builds each row from the adapter, so rows are read whether or not the list view has laid
        // them out.
        ListView list = packs.findViewById(R.id.packListListView);
        return list.getAdapter().getView(position, null, list);
    }

    private static void waitForPackList(PackListActivity packs) throws Exception {
        // The list is ready when the sort buttons are enabled and the list has an adapter.
        Host.idleUntil(() -> packs.findViewById(R.id.alphabetSortRadioButton).isEnabled()
                && ((ListView) packs.findViewById(R.id.packListListView)).getAdapter() != null);
    }

    private static List<String> packNames(PackListActivity packs) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < ((ListView) packs.findViewById(R.id.packListListView)).getAdapter().getCount(); i++) {
            names.add(Host.text(packRow(packs, i), R.id.packNameTextView));
        }
        return names;
    }

    @Test
    public void packOpensForCoinsWhenSignedInWithEnoughCoinsThenShowsItsLevels() throws Exception {
        Host.start(true);
        PackListActivity packs = openPackList();
        // Waits until the first row's buy button is shown, which means its price has loaded.
        Host.idleUntil(() -> packs.findViewById(R.id.alphabetSortRadioButton).isEnabled()
                && packRow(packs, 0).findViewById(R.id.packBuyButton).getVisibility() == View.VISIBLE);
        View classic = packRow(packs, 0);
        // The first row is the classic pack: 0 of 18 guessed, 200 coins to open, or a price.
        assertEquals(List.of("Classic cars", "0/18", "Open for 200 coins", "$0.99"), List.of(Host.text(classic, R.id.packNameTextView),
                Host.text(classic, R.id.packGuessedTextView), Host.text(classic, R.id.packOpenForCoinsButton), Host.text(classic, R.id.packBuyButton)));
        // Tapping buy completes no purchase here, so the pack's unlock flag stays false.
        classic.findViewById(R.id.packBuyButton).performClick();
        Host.idle();
        assertFalse(flag(IConst.USER_OPEN_LEVELS_PACKS[1]));
        // Opening for coins while signed out asks the player to sign in first.
        classic.findViewById(R.id.packOpenForCoinsButton).performClick();
        assertEquals(packs.getString(R.string.why_need_to_sign_in_google_play_games_packs),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // Signs a player in directly with 199 coins, one short of the price. The balance view gets
        // an animation, and a Get button opens the get-coins dialog with its video.
        GoogleSignIn.signIn("player@example.com");
        setCoins(199);
        manager(packs).getCoinsBalanceFromSharedPreferencesAndOutputToTextView();
        classic.findViewById(R.id.packOpenForCoinsButton).performClick();
        assertNotNull(packs.getCoinsBalanceLinearLayout().getAnimation());
        Host.idle();
        // findByText matches the Get string without regard to case.
        findByText(packs.findViewById(android.R.id.content), packs.getString(R.string.get)).performClick();
        Dialog getCoins = ShadowDialog.getLatestDialog();
        assertNotNull(getCoins.findViewById(R.id.watchAdsVideoButton));
        getCoins.dismiss();

        // With exactly 200 coins and the hint confirmation pressed, the pack opens. The balance
        // drops to 0, the pack's Play Games event count becomes 1, and the open-for-coins button
        // hides. A Pack built with these values then reports isAvailable false.
        setCoins(200);
        manager(packs).getCoinsBalanceFromSharedPreferencesAndOutputToTextView();
        classic.findViewById(R.id.packOpenForCoinsButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.hintConfirmationButton).performClick();
        waitForPackList(packs);
        assertEquals(0, storedCoins());
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("play_games_player@example.com", 0)
                .getLong("event_event_open_pack_classic_cars", 0));
        assertEquals(View.GONE, packRow(packs, 0).findViewById(R.id.packOpenForCoinsButton).getVisibility());
        assertFalse(new Pack(1, "Classic cars", 0, 18, manager(packs), "open_pack_classic_cars", "event_open_pack_classic_cars",
                200, new String[]{"en", "ru"}, 0).isAvailable());

        // Tapping the opened row shows its levels: 0 of 18 guessed, the first level unlocked and
        // the second needing 6 more guesses.
        packRow(packs, 0).performClick();
        LevelListActivity levels = Host.follow(packs, LevelListActivity.class).get();
        assertEquals("0/18", Host.text(levels, R.id.currentNumberOfGuessedQuestionsTextView));
        ListView levelList = levels.findViewById(R.id.levelListListView);
        assertEquals(View.GONE, levelList.getAdapter().getView(0, null, levelList).findViewById(R.id.levelRowLockTextView).getVisibility());
        assertEquals(levels.getString(R.string.guess_more_to_unlock, 6),
                Host.text(levelList.getAdapter().getView(1, null, levelList), R.id.levelRowLockTextView));

        // the sports pack's event, counted on another device, opens it here
        RuntimeEnvironment.getApplication().getSharedPreferences("play_games_player@example.com", 0).edit()
                .putLong("event_event_open_pack_sports_cars", 1).commit();
        // A new pack list reads the event counts when it starts, and after the wait the sports
        // pack's unlock flag at index 0 is set.
        Robolectric.buildActivity(PackListActivity.class).setup();
        Host.idle();
        assertTrue(flag(IConst.USER_OPEN_LEVELS_PACKS[0]));
    }

    private static View findByText(View view, String text) {
        // Searches the view tree depth-first for the first Button whose text matches, ignoring
        // case, and returns null if there is none.
        if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
