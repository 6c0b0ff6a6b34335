/*
 * Checks the quiz's level arithmetic, question counts, language choice and settings screen against
 * the bundled database under Robolectric. Each test starts the host without billing. Each test
 * restores the JVM default locale afterwards, because several tests change it and later tests
 * would otherwise inherit it.
 */
package net.prirenia.carphotoquiz;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * Captured before any test changes it; Locale.setDefault is JVM-wide, so tearDown must put it
     * back.
     */
    private Locale deviceLocale;

    @Before
    public void setUp() throws Exception {
        Host.start(false);
        deviceLocale = Locale.getDefault();
    }

    @After
    public void tearDown() {
        Locale.setDefault(deviceLocale);
        // Host.stop tears down Glide so image loading from one test does not carry into the next.
        Host.stop();
    }

    @Test
    public void firstLevelsOpenAndEachNextNeedsTenMoreGuessed() {
        // Levels 1 and 2 need nothing. Level 3 needs 10 guessed, so 9 guessed leaves 1. Level 4
        // needs 20, so 9 guessed leaves 11 and 20 leaves 0.
        assertEquals(0, Game.getNumberOfQuestionsToUnlockLevel(1, 0));
        assertEquals(0, Game.getNumberOfQuestionsToUnlockLevel(2, 0));
        assertEquals(1, Game.getNumberOfQuestionsToUnlockLevel(3, 9));
        assertEquals(0, Game.getNumberOfQuestionsToUnlockLevel(3, 10));
        assertEquals(11, Game.getNumberOfQuestionsToUnlockLevel(4, 9));
        assertEquals(0, Game.getNumberOfQuestionsToUnlockLevel(4, 20));
    }

    @Test
    public void levelsHoldFifteenQuestionsByNumberInQuiz() {
        SQLiteDatabase database = MainMenuTest.database();
        // 48 questions in levels of 15 give 15, 15, 15 and a last level of 3, so there are four
        // levels.
        assertEquals(48, Game.getNumberOfQuestions(database, "Car"));
        assertEquals(4, Game.getNumberOfLevels(database, "Car"));
        assertEquals(15, Game.getNumberOfQuestionsInLevel(3, database, "Car"));
        assertEquals(3, Game.getNumberOfQuestionsInLevel(4, database, "Car"));
        // Question numbers map to levels in blocks of 15: 30 ends level 2, 31 starts level 3, 45
        // ends it and 46 begins level 4.
        assertEquals(2, Game.getLevelNumber(30));
        assertEquals(3, Game.getLevelNumber(31));
        assertEquals(3, Game.getLevelNumber(45));
        assertEquals(4, Game.getLevelNumber(46));
        // Numbers 1, 16 and 17 sit in levels 1 and 2, so the count of 3 is taken over the whole
        // table, not over one level.
        database.execSQL("update Car set c_is_guessed = 1 where c_number_in_quiz in (1, 16, 17)");
        assertEquals(3, Game.getNumberOfGuessedQuestions(database, "Car"));
    }

    @Test
    public void languageFollowsTheDeviceUntilChosen() {
        // With nothing chosen, a Russian device gets "ru" while a German one falls back to "en".
        // Once "ru" is stored as the choice, it wins over the German default.
        Locale.setDefault(new Locale("ru", "RU"));
        assertEquals("ru", Game.getLanguage(RuntimeEnvironment.getApplication()));
        Locale.setDefault(Locale.GERMANY);
        assertEquals("en", Game.getLanguage(RuntimeEnvironment.getApplication()));
        MainMenuTest.setLanguage("ru");
        assertEquals("ru", Game.getLanguage(RuntimeEnvironment.getApplication()));
    }

    /**
     * Goes from the splash through the main menu's settings button to SettingsActivity and returns
     * the preference fragment placed in its content view.
     */
    private static PreferenceFragment openSettingsFromMenu() {
        MainMenuActivity menu = Host.launch();
        menu.findViewById(R.id.settingsImageButton).performClick();
        SettingsActivity settings = Host.follow(menu, SettingsActivity.class).get();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void settingsAreSavedAndReadBack() {
        // A US default means the "ru" read back below can only come from the saved preference, not
        // from the device.
        Locale.setDefault(Locale.US);
        PreferenceFragment settings = openSettingsFromMenu();
        ((ListPreference) settings.findPreference("pref_questionsLanguages")).setValue("ru");
        assertEquals("ru", Game.getLanguage(RuntimeEnvironment.getApplication()));
        ((ListPreference) settings.findPreference("pref_numberOfChoices")).setValue("9");
        // The chosen number of choices is stored as the string "9" under MainActivity.CHOICES.
        assertEquals("9", settings.getPreferenceManager().getSharedPreferences().getString(MainActivity.CHOICES, null));
    }

    @Test
    public void clearAllProgressAsksThenClears() {
        // Both tables get five guessed rows with a saved game state, so the test can see the clear
        // reach each of them.
        MainMenuTest.database().execSQL("update Car set c_is_guessed = 1, c_current_game_state = 'AB|0' where c_number_in_quiz <= 5");
        MainMenuTest.database().execSQL("update ClassicCar set c_is_guessed = 1, c_current_game_state = 'AB|0' where c_number_in_quiz <= 5");
        PreferenceFragment settings = openSettingsFromMenu();
        Preference clear = settings.findPreference("pref_clearAllProgressInMainGameMode");
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining the dialog must leave all five guessed rows. Idling first lets any work posted
        // to the main looper finish before counting.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(5, MainMenuTest.count("select count(*) from Car where c_is_guessed = 1"));

        // Confirming clears both the guessed flags and the saved states in both tables, and shows
        // the cleared toast.
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(0, MainMenuTest.count("select count(*) from Car where c_is_guessed = 1 or c_current_game_state != ''"));
        assertEquals(0, MainMenuTest.count("select count(*) from ClassicCar where c_is_guessed = 1 or c_current_game_state != ''"));
        assertEquals(settings.getString(R.string.cleared), ShadowToast.getTextOfLatestToast());
        // A freshly built main menu reads the cleared database, so it shows 0 of 48 guessed.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        assertEquals("0/48", Host.text(menu, R.id.currentNumberOfGuessedQuestionsInGameTextView));
    }
}
