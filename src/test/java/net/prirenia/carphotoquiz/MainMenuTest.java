package net.prirenia.carphotoquiz;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import net.prirenia.carphotoquiz.host.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    @Before
    public void setUp() throws Exception {
        Host.start(true);
    }

    @After
    public void tearDown() {
        // This runs after every test, including otherAppsWithoutServerAsksForInternet, which has
        // already stopped the server itself.
        StandInServer.stop();
        Host.stop();
    }

    static SQLiteDatabase database() {
        // A new helper and connection are opened on each call, and callers run SQL directly on the
        // returned database to set up or read rows.
        return new ExternalDbOpenHelper(RuntimeEnvironment.getApplication(), IConst.DB_NAME).openDataBase();
    }

    static void setLanguage(String language) {
        // The language goes into the default shared preferences with commit(), which writes
        // synchronously, so an activity created or resumed right afterwards reads the new value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(IConst.PREF_QUESTIONS_LANGUAGE, language).commit();
    }

    @Test
    public void launcherOpensMainMenuWithProgressAndCoins() {
        MainMenuActivity menu = Host.launch();
        // A fresh game has none of the 48 questions guessed.
        assertEquals("0/48", Host.text(menu, R.id.currentNumberOfGuessedQuestionsInGameTextView));
        assertEquals("0%", Host.text(menu, R.id.percentageOfGuessedQuestionsInGameTextView));
        // a new player's 100 coins and the first day's bonus
        Host.idleFor(700);
        // The 100 starting coins plus the 50-coin daily bonus give 150.
        assertEquals("150", Host.text(menu, R.id.currentCoinsBalanceTextView));
    }

    @Test
    public void progressShowsGuessedCountAndRoundedDownPercentage() {
        // Marks the questions numbered 1 to 37 as guessed before the menu reads them.
        database().execSQL("update Car set c_is_guessed = 1 where c_number_in_quiz <= 37");
        MainMenuActivity menu = Host.launch();
        assertEquals("37/48", Host.text(menu, R.id.currentNumberOfGuessedQuestionsInGameTextView));
        // 37 / 48 = 0.7708, and the menu shows 77%, so the percentage is rounded down rather than
        // to the nearest whole number.
        assertEquals("77%", Host.text(menu, R.id.percentageOfGuessedQuestionsInGameTextView));
    }

    @Test
    public void dailyBonusOncePerDayAndDoubledByVideo() {
        MainMenuActivity menu = Host.launch();
        Host.idleFor(700);
        assertEquals("150", Host.text(menu, R.id.currentCoinsBalanceTextView));
        // After the idle, the latest dialog is the daily bonus dialog, and its text names the 50
        // coins.
        Dialog bonus = ShadowDialog.getLatestDialog();
        assertEquals(menu.getString(R.string.you_have_received_the_daily_coin_bonus, 50),
                Host.text(bonus.findViewById(android.R.id.content), R.id.dialogTextTextView));

        // The extra button doubles the bonus by adding another 50 (150 to 200), closes the bonus
        // dialog and opens a new one that states the doubled total of 100.
        bonus.findViewById(R.id.dialogExtraButton).performClick();
        assertEquals("200", Host.text(menu, R.id.currentCoinsBalanceTextView));
        assertFalse(bonus.isShowing());
        assertEquals(menu.getString(R.string.you_have_doubled_todays_bonus_to_x_coins, 100),
                Host.text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.dialogTextTextView));

        // a second visit the same day adds nothing; another day adds the bonus again
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        Host.idleFor(700);
        // The balance is read straight from the app preferences, and the second same-day launch
        // left it at 200.
        assertEquals(200, menu.getSharedPreferences(IConst.APP_SHARED_PREFERENCES_NAME, 0).getInt(IConst.USER_COINS_BALANCE, 0));
        // Day-of-year minus one, wrapping to 365 on January 1; for example, day 60 gives 59.
        int yesterday = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) == 1 ? 365 : Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1;
        // Storing yesterday as the last game start makes the next launch count as a new day.
        menu.getSharedPreferences(IConst.APP_SHARED_PREFERENCES_NAME, 0).edit().putInt(IConst.USER_DATE_OF_LAST_GAME_START, yesterday).commit();
        MainMenuActivity nextDay = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        Host.idleFor(700);
        // 200 + 50 = 250: the new day's bonus is added once, with no doubling.
        assertEquals("250", Host.text(nextDay, R.id.currentCoinsBalanceTextView));
    }

    @Test
    public void highRatingOpensStorePageAndLaterTheButtonGoesStraightThere() {
        MainMenuActivity menu = Host.launch();
        Host.idleFor(700);
        // The rate button opens a rank dialog whose rating bar starts at 5 stars.
        menu.findViewById(R.id.rateImageButton).performClick();
        Dialog rank = ShadowDialog.getLatestDialog();
        assertEquals(5.0f, ((RatingBar) rank.findViewById(R.id.dialogRatingBar)).getRating(), 0);
        // Confirming 5 stars starts a view of this app's store page.
        rank.findViewById(R.id.rankDialogButton).performClick();
        Intent store = shadowOf(menu).getNextStartedActivity();
        assertEquals("market://details?id=net.prirenia.carphotoquiz", store.getDataString());

        // The second click opens no new dialog (the latest dialog is still the first one) and
        // starts the store page directly.
        menu.findViewById(R.id.rateImageButton).performClick();
        assertEquals(rank, ShadowDialog.getLatestDialog());
        assertEquals("market://details?id=net.prirenia.carphotoquiz", shadowOf(menu).getNextStartedActivity().getDataString());
    }

    @Test
    public void lowRatingThanksWithoutStorePage() {
        MainMenuActivity menu = Host.launch();
        menu.findViewById(R.id.rateImageButton).performClick();
        Dialog rank = ShadowDialog.getLatestDialog();
        ((RatingBar) rank.findViewById(R.id.dialogRatingBar)).setRating(3);
        // At 3 stars, no activity is started and a thank-you toast is shown instead.
        rank.findViewById(R.id.rankDialogButton).performClick();
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals(menu.getString(R.string.thanks_for_rate), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the app names shown in the other-apps dialog, or an empty list when the dialog shows
     * the need-internet text and the list has no adapter.
     */
    private static List<String> otherApps(MainMenuActivity menu, Dialog dialog) throws Exception {
        ListView list = dialog.findViewById(R.id.otherOurAppsListListView);
        View needInternet = dialog.findViewById(R.id.otherOurAppsNeedInternetConnectionTextView);
        // Idles until one of the two outcomes appears, because the list is filled only after the
        // app data arrives.
        Host.idleUntil(() -> list.getAdapter() != null || needInternet.getVisibility() == View.VISIBLE);
        List<String> names = new ArrayList<>();
        // The null check in the loop condition yields an empty list in the offline case, where no
        // adapter is ever set.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((OurApp) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void otherAppsListsTheLanguagesAppsWithoutThisOne() throws Exception {
        setLanguage("en");
        MainMenuActivity menu = Host.launch();
        menu.findViewById(R.id.otherAppsButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With English questions, two apps are listed, and this quiz's own app is not among them.
        assertEquals(List.of("Road Sign Quiz", "Flag Quiz"), otherApps(menu, dialog));

        ListView list = dialog.findViewById(R.id.otherOurAppsListListView);
        list.measure(0, 0);
        View row = list.getAdapter().getView(0, null, list);
        // Tapping a row starts the store page of that row's app, here the first one.
        row.performClick();
        assertEquals("market://details?id=net.prirenia.roadsignquiz", shadowOf(menu).getNextStartedActivity().getDataString());

        dialog.findViewById(R.id.otherOurAppsDialogCloseImageButton).performClick();
        assertFalse(dialog.isShowing());

        // The language is changed while the same menu stays open; reopening the dialog lists the
        // Russian set, where the second entry differs from the English one.
        setLanguage("ru");
        menu.findViewById(R.id.otherAppsButton).performClick();
        assertEquals(List.of("Road Sign Quiz", "Угадай город"), otherApps(menu, ShadowDialog.getLatestDialog()));
    }

    @Test
    public void otherAppsWithoutServerAsksForInternet() throws Exception {
        // The server is stopped before launch, so the app list cannot be fetched.
        StandInServer.stop();
        MainMenuActivity menu = Host.launch();
        menu.findViewById(R.id.otherAppsButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(otherApps(menu, dialog).isEmpty());
        // Offline, the need-internet text is shown and the list is hidden.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.otherOurAppsNeedInternetConnectionTextView).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.otherOurAppsListListView).getVisibility());
    }

    @Test
    public void newPacksMarkShownUntilPackListOpened() {
        MainMenuActivity menu = Host.launch();
        // On a first launch, the new-packs marker is shown.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.newPacksAvailableImageView).getVisibility());
        menu.findViewById(R.id.newLevelsImageButton).performClick();
        // Opening the pack list hides the marker, and the new menu instance created afterwards
        // keeps it hidden, so the seen state is stored and not held only in the view.
        assertEquals(View.GONE, menu.findViewById(R.id.newPacksAvailableImageView).getVisibility());
        assertEquals(PackListActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        MainMenuActivity again = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.newPacksAvailableImageView).getVisibility());
    }

    @Test
    public void languageChangeClearsSavedGameState() {
        setLanguage("en");
        // The controller is kept so the same activity can be paused and resumed more than once.
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        // Every row in both the Car and SportsCar tables gets a saved game state string.
        database().execSQL("update Car set c_current_game_state = 'ABC|0,-1'");
        database().execSQL("update SportsCar set c_current_game_state = 'ABC|0,-1'");
        // A pause and resume with the language unchanged leaves at least one saved state in place.
        controller.pause().resume();
        assertEquals(1, count("select count(*) from Car where c_current_game_state != ''") > 0 ? 1 : 0);
        setLanguage("ru");
        // After the language changes, resuming clears the saved state in both tables.
        controller.pause().resume();
        assertEquals(0, count("select count(*) from Car where c_current_game_state != ''"));
        assertEquals(0, count("select count(*) from SportsCar where c_current_game_state != ''"));
    }

    /**
     * Runs a single-value query and returns the first column of its first row, which suits
     * count(*) queries because they always return exactly one row.
     */
    static int count(String sql) {
        android.database.Cursor cursor = database().rawQuery(sql, null);
        cursor.moveToFirst();
        int value = cursor.getInt(0);
        cursor.close();
        return value;
    }

    @Test
    public void buttonsOpenTheirScreens() {
        MainMenuActivity menu = Host.launch();
        // buttons and screens are parallel arrays, so index i pairs a button with the activity it
        // should open.
        int[] buttons = {R.id.playButton, R.id.shopButton, R.id.settingsImageButton, R.id.otherGameModesButton};
        Class<?>[] screens = {LevelListActivity.class, ShopActivity.class, SettingsActivity.class, ChooseGameModeActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass checks the intent
            // started by its own click.
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
