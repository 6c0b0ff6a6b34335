/*
 * Drives the main game mode through its screens under Robolectric: the level list, one level's
 * question list, the letter-guessing screen, the zoomed photo and the first-run intro. Each test
 * starts the host with billing and the image server, and forces English. Each test also marks the
 * interface hints as already shown, so the intro appears only where a test removes that flag.
 * Helpers reach screens either by clicking from the menu and following the started intent, or by
 * building the guessing activity straight from a question number. Guessed questions are set up
 * with SQL on the Car table. Answers are entered by tapping letter buttons and read back as one
 * string of cells.
 */
package net.prirenia.carphotoquiz;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.github.appintro.AppIntro2;

import net.prirenia.carphotoquiz.host.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainGameTest {
    @Before
    public void setUp() throws Exception {
        Host.start(true);
        // Fixing English keeps the expected level titles and answer texts independent of the
        // machine's locale.
        MainMenuTest.setLanguage("en");
        // the intro has its own test; the other tests start past it
        Host.launch().getSharedPreferences(IConst.APP_SHARED_PREFERENCES_NAME, 0).edit()
                .putBoolean(IConst.USER_WAS_SHOW_HINTS_ABOUT_USER_INTERFACE_DIALOG, true).commit();
    }

    @After
    public void tearDown() {
        // Stops the image server that Host.start started; Host.stop then tears down Glide.
        StandInServer.stop();
        Host.stop();
    }

    private static LevelListActivity openLevelList() {
        // Builds the main menu directly, skipping the splash, then follows the play button's
        // intent to the level list.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(R.id.playButton).performClick();
        return Host.follow(menu, LevelListActivity.class).get();
    }

    private static View levelRow(LevelListActivity levels, int levelNumber) {
        ListView list = levels.findViewById(R.id.levelListListView);
        // Levels are numbered from 1 while adapter positions start at 0. Passing a null convert
        // view inflates a fresh row, so it shows the adapter's data as of the last load.
        return list.getAdapter().getView(levelNumber - 1, null, list);
    }

    private static QuestionListActivity openQuestionList(int levelNumber) {
        LevelListActivity levels = openLevelList();
        levelRow(levels, levelNumber).performClick();
        return Host.follow(levels, QuestionListActivity.class).get();
    }

    private static View questionCell(QuestionListActivity questions, int row, int col) {
        // Idling first lets the list lay out its rows. Row and column index the visible row views
        // and the cells within them, so (0, 0) is the first question of the level shown.
        Host.idle();
        ListView list = questions.findViewById(R.id.questionListListView);
        return ((ViewGroup) list.getChildAt(row)).getChildAt(col);
    }

    private static ActivityController<GuessImageByLetterActivity> openQuestion(int number) {
        // Opens the guessing screen straight at a question number, without going through the
        // lists.
        Intent intent = new Intent().putExtra(IConst.QUESTION_NUMBER, number);
        return Robolectric.buildActivity(GuessImageByLetterActivity.class, intent).setup().visible();
    }

    /** Taps the letter buttons that spell the word, as the player would. */
    private static void spell(GuessImageByLetterActivity game, String word) {
        ViewGroup letters = game.findViewById(R.id.lettersLinearLayout);
        // Spaces are dropped because words are separate groups of cells. Each letter takes the
        // first visible button found, scanning rows top to bottom, so hidden buttons are skipped
        // and the test fails if no such letter is left.
        for (char letter : word.replace(" ", "").toCharArray()) {
            Button found = null;
            for (int r = 0; r < letters.getChildCount() && found == null; r++) {
                ViewGroup row = (ViewGroup) letters.getChildAt(r);
                for (int i = 0; i < row.getChildCount() && found == null; i++) {
                    Button button = (Button) row.getChildAt(i);
                    if (button.getVisibility() == View.VISIBLE && button.getText().charAt(0) == letter) {
                        found = button;
                    }
                }
            }
            assertNotNull("no letter " + letter, found);
            found.performClick();
        }
    }

    private static String cells(GuessImageByLetterActivity game) {
        StringBuilder text = new StringBuilder();
        ViewGroup words = game.findViewById(R.id.answerCellsLinearLayout);
        for (int w = 0; w < words.getChildCount(); w++) {
            ViewGroup word = (ViewGroup) words.getChildAt(w);
            for (int i = 0; i < word.getChildCount(); i++) {
                CharSequence letter = ((Button) word.getChildAt(i)).getText();
                // An empty cell prints as "_", and words are joined by one space with none after
                // the last, so a half-filled answer reads like "TOYOT_ _____".
                text.append(letter.length() == 0 ? "_" : letter);
            }
            text.append(w < words.getChildCount() - 1 ? " " : "");
        }
        return text.toString();
    }

    @Test
    public void levelListShowsCountsAndOpensLevelsByGuessedQuestions() {
        // With nothing guessed, levels 1 and 2 are open, level 3 shows it needs 10 more, and
        // clicking it starts no activity.
        LevelListActivity levels = openLevelList();
        assertEquals("0/48", Host.text(levels, R.id.currentNumberOfGuessedQuestionsTextView));
        assertEquals(4, ((ListView) levels.findViewById(R.id.levelListListView)).getAdapter().getCount());
        assertEquals(View.GONE, levelRow(levels, 2).findViewById(R.id.levelRowLockTextView).getVisibility());
        View third = levelRow(levels, 3);
        assertEquals(levels.getString(R.string.guess_more_to_unlock, 10), Host.text(third, R.id.levelRowLockTextView));
        third.performClick();
        assertNull(shadowOf(levels).getNextStartedActivity());

        // Eight guesses in level 1 and two (16, 17) in level 2 make 10 in all. That is enough for
        // level 3 but leaves level 4 ten short of its 20.
        MainMenuTest.database().execSQL("update Car set c_is_guessed = 1 where c_number_in_quiz in (1, 2, 3, 4, 5, 6, 7, 8, 16, 17)");
        // loadLevelList is called again so the rows and totals read the changed database.
        levels.loadLevelList();
        assertEquals("10/48", Host.text(levels, R.id.currentNumberOfGuessedQuestionsTextView));
        assertEquals("8/15", Host.text(levelRow(levels, 1), R.id.levelRowGuessedTextView));
        assertEquals("2/15", Host.text(levelRow(levels, 2), R.id.levelRowGuessedTextView));
        assertEquals(levels.getString(R.string.guess_more_to_unlock, 10), Host.text(levelRow(levels, 4), R.id.levelRowLockTextView));
        levelRow(levels, 3).performClick();
        Intent intent = shadowOf(levels).getNextStartedActivity();
        // Clicking an open level passes its number in the started intent.
        assertEquals(3, intent.getIntExtra(IConst.LEVEL_NUMBER, 0));

        // Storing true under the unlock-all product id as key opens every level, including level
        // 4, which guesses alone still lock.
        levels.getSharedPreferences(IConst.APP_SHARED_PREFERENCES_NAME, 0).edit()
                .putBoolean(levels.getString(R.string.product_id_unlock_all_levels), true).commit();
        levels.loadLevelList();
        assertEquals(View.GONE, levelRow(levels, 4).findViewById(R.id.levelRowLockTextView).getVisibility());
    }

    @Test
    public void questionListShowsLevelInRowsOfThreeAndMovesBetweenOpenLevels() throws Exception {
        // Marking question 2 guessed lets the test see the guessed marker on the second cell and
        // not on the first.
        MainMenuTest.database().execSQL("update Car set c_is_guessed = 1 where c_number_in_quiz = 2");
        QuestionListActivity questions = openQuestionList(1);
        ListView list = questions.findViewById(R.id.questionListListView);
        // Level 1's 15 questions are shown as 5 rows; each adapter item is an array of three
        // questions.
        assertEquals(5, list.getAdapter().getCount());
        Question[] first = (Question[]) list.getAdapter().getItem(0);
        assertEquals(101, first[0].getId());
        assertTrue(first[1].isAlreadyGuessed());
        // Photos load in the background, so the test waits for the first cell's image before
        // checking the markers.
        Host.idleUntil(() -> ((ImageView) questionCell(questions, 0, 0).findViewById(R.id.questionImageView1)).getDrawable() != null);
        assertEquals(View.VISIBLE, questionCell(questions, 0, 1).findViewById(R.id.questionGuessedTextView2).getVisibility());
        assertEquals(View.GONE, questionCell(questions, 0, 0).findViewById(R.id.questionGuessedTextView1).getVisibility());

        // Previous from level 1 stays on level 1.
        questions.findViewById(R.id.previousLevelImageButton).performClick();
        assertEquals("Level 1", Host.text(questions, R.id.levelNumberTextView));
        questions.findViewById(R.id.nextLevelImageButton).performClick();
        assertEquals("Level 2", Host.text(questions, R.id.levelNumberTextView));
        // Level 2 starts at question 16, so its second row holds 19, 20 and 21.
        Question[] slots = (Question[]) list.getAdapter().getItem(1);
        assertEquals(21, slots[2].getNumber());
        // Level 3 is still locked with one guess, so next stays on level 2 and starts an animation
        // on the button instead.
        questions.findViewById(R.id.nextLevelImageButton).performClick();
        assertEquals("Level 2", Host.text(questions, R.id.levelNumberTextView));
        assertNotNull(questions.findViewById(R.id.nextLevelImageButton).getAnimation());

        questionCell(questions, 0, 0).performClick();
        // The list now shows level 2, so its first cell opens question 16.
        assertEquals(16, shadowOf(questions).getNextStartedActivity().getIntExtra(IConst.QUESTION_NUMBER, 0));
    }

    @Test
    public void lastLevelLeavesEmptySlots() {
        // With all guessed, level 4 opens. Its questions 46 to 48 fill one row, ending with 48 in
        // the third slot.
        MainMenuTest.database().execSQL("update Car set c_is_guessed = 1");
        QuestionListActivity questions = openQuestionList(4);
        ListView list = questions.findViewById(R.id.questionListListView);
        assertEquals(1, list.getAdapter().getCount());
        Question[] slots = (Question[]) list.getAdapter().getItem(0);
        assertEquals(48, slots[2].getNumber());
    }

    @Test
    public void reloadButtonAppearsWithoutImageServerAndReloads() throws Exception {
        // Stopping the server before the list opens makes every photo on screen fail to load.
        StandInServer.stop();
        QuestionListActivity questions = openQuestionList(1);
        View reload = questions.findViewById(R.id.reloadImagesInQuestionListFloatingActionButton);
        ListView list = questions.findViewById(R.id.questionListListView);
        // every photo on screen has failed, with its toast, before the server comes back
        Host.idleUntil(() -> reload.getVisibility() == View.VISIBLE && ShadowToast.shownToastCount() == list.getChildCount() * 3);
        // The server is restarted only after the failures are counted, so the reload click can
        // succeed.
        StandInServer.start();
        reload.performClick();
        // the button hides with an animation, which may end after the first photo has come
        Host.idleUntil(() -> ((ImageView) questionCell(questions, 0, 0).findViewById(R.id.questionImageView1)).getDrawable() != null
                && reload.getVisibility() == View.GONE);
    }

    @Test
    public void rightAnswerMarksGuessedAndAddsCoins() throws Exception {
        // The first cell of level 1 is question 1, whose answer has words of six and five letters.
        QuestionListActivity questions = openQuestionList(1);
        questionCell(questions, 0, 0).performClick();
        GuessImageByLetterActivity game = Host.follow(questions, GuessImageByLetterActivity.class).visible().get();
        // Coins are read first so the reward is checked as a difference, whatever the starting
        // balance.
        int coins = Integer.parseInt(Host.text(game, R.id.currentNumberOfCoinsTextView));
        assertEquals("______ _____", cells(game));
        spell(game, "TOYOT");
        assertEquals("TOYOT_ _____", cells(game));
        ((ViewGroup) ((ViewGroup) game.findViewById(R.id.answerCellsLinearLayout)).getChildAt(0)).getChildAt(4).performClick();
        // Tapping the fifth cell of the first word took its T back out, leaving TOYO.
        assertEquals("TOYO__ _____", cells(game));
        // TA completes the first word and CAMRY the second. The full right answer marks question 1
        // guessed and adds 10 coins.
        spell(game, "TACAMRY");
        assertEquals(View.VISIBLE, game.findViewById(R.id.rightAnswerTextView).getVisibility());
        assertEquals("Toyota Camry", Host.text(game, R.id.rightAnswerTextView));
        assertEquals(String.valueOf(coins + 10), Host.text(game, R.id.currentNumberOfCoinsTextView));
        assertEquals(1, MainMenuTest.count("select c_is_guessed from Car where c_number_in_quiz = 1"));

        game.findViewById(R.id.backToQuestionListImageButton).performClick();
        // The back button finishes the guessing screen, and a new level list then reads 1 of 15
        // guessed for level 1.
        assertTrue(game.isFinishing());
        Robolectric.buildActivity(QuestionListActivity.class).setup();
        LevelListActivity levels = openLevelList();
        assertEquals("1/15", Host.text(levelRow(levels, 1), R.id.levelRowGuessedTextView));
    }

    @Test
    public void wrongAnswerIsNotGuessedAndUnfinishedAnswerComesBack() {
        // Filling question 3's cells with a wrong spelling leaves it unguessed and starts an
        // animation on the answer cells.
        GuessImageByLetterActivity game = openQuestion(3).get();
        spell(game, "FORDMUSTNAG");
        assertEquals(0, MainMenuTest.count("select c_is_guessed from Car where c_number_in_quiz = 3"));
        assertNotNull(game.findViewById(R.id.answerCellsLinearLayout).getAnimation());

        // The partial HON on question 2 is saved, so reopening question 2 shows it in the cells
        // again.
        GuessImageByLetterActivity other = openQuestion(2).get();
        spell(other, "HON");
        GuessImageByLetterActivity back = openQuestion(2).get();
        assertEquals("HON__ _____", cells(back));
        // DACIVIC completes both words. Once the question is guessed, reopening it hides the
        // letter buttons.
        spell(back, "DACIVIC");
        assertEquals(1, MainMenuTest.count("select c_is_guessed from Car where c_number_in_quiz = 2"));
        assertEquals(View.GONE, openQuestion(2).get().findViewById(R.id.lettersLinearLayout).getVisibility());
    }

    @Test
    public void pagerSwipesThroughTheLevelAndNamesFollowTheLanguage() {
        // Russian makes the cells and the shown right answer Cyrillic.
        MainMenuTest.setLanguage("ru");
        GuessImageByLetterActivity game = openQuestion(31).get();
        // Question 31 is the first in level 3 (31 to 45), so the pager holds that level's 15
        // questions and starts at page 0.
        assertEquals(15, game.getNumberOfQuestionsInThisLevel());
        assertEquals("______ _____", cells(game));
        ViewPager pager = game.findViewById(R.id.questionImageViewPager);
        assertEquals(0, pager.getCurrentItem());
        pager.setCurrentItem(2);
        Host.idle();
        // Page 2 is question 31 + 2 = 33.
        assertEquals(33, game.getCurrentQuestionNumber());
        assertEquals("____ _____", cells(game));
        spell(game, "ФОРДФОКУС");
        assertEquals("Форд Фокус", Host.text(game, R.id.rightAnswerTextView));
        // Page 7 is question 38, whose answer has a twelve-letter second word.
        pager.setCurrentItem(7);
        Host.idle();
        assertEquals("______ ____________", cells(game));
        // Word 1, cell 11 is the last cell of that word. Its right edge must stay inside the
        // window width.
        View lastCell = Host.child(game.findViewById(R.id.answerCellsLinearLayout), 1, 11);
        int[] location = new int[2];
        lastCell.getLocationOnScreen(location);
        assertTrue(location[0] + lastCell.getWidth() <= game.getWindow().getDecorView().getWidth());
        // Question number 31 maps to ID "131".
        assertEquals("131", game.getQuestionIDByQuestionNumber(31));
    }

    @Test
    public void tappingThePhotoZoomsItAndRetryLoadsIt() throws Exception {
        // The zoom intent carries the question's ID, "101" for question 1, under "c_id".
        GuessImageByLetterActivity game = openQuestion(1).get();
        ImageView photo = game.findViewById(R.id.imageForGuessingImageView);
        Host.idleUntil(() -> photo.getDrawable() != null);
        photo.performClick();
        Intent zoom = shadowOf(game).getNextStartedActivity();
        assertEquals("101", zoom.getStringExtra("c_id"));

        // The server is stopped before the viewer loads, so its retry view appears. After restart,
        // retry loads the image and hides itself.
        StandInServer.stop();
        ScaledImageViewer viewer = Robolectric.buildActivity(ScaledImageViewer.class, zoom).setup().visible().get();
        View retry = viewer.findViewById(R.id.retryLoadImageScalingLinearLayout);
        Host.idleUntil(() -> retry.getVisibility() == View.VISIBLE);
        StandInServer.start();
        retry.performClick();
        ImageView zoomed = viewer.findViewById(R.id.scalingPhotoView);
        Host.idleUntil(() -> zoomed.getDrawable() != null);
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void introShownOnceOnTheFirstGameScreen() {
        // The first open only supplies a context for removing the hints flag.
        Activity first = openQuestion(1).get();
        first.getSharedPreferences(IConst.APP_SHARED_PREFERENCES_NAME, 0).edit()
                .remove(IConst.USER_WAS_SHOW_HINTS_ABOUT_USER_INTERFACE_DIALOG).commit();
        Activity game = openQuestion(1).get();
        // With the flag gone, the next open starts the intro. The open after that starts nothing,
        // so showing the intro sets the flag again.
        Intent intro = shadowOf(game).getNextStartedActivity();
        assertEquals(IntroTutorial.class.getName(), intro.getComponent().getClassName());
        assertNull(shadowOf(openQuestion(1).get()).getNextStartedActivity());

        IntroTutorial skipped = Robolectric.buildActivity(IntroTutorial.class, intro).setup().get();
        // Button 0 finishes the intro at once.
        introButton(skipped, 0).performClick();
        assertTrue(skipped.isFinishing());
        IntroTutorial done = Robolectric.buildActivity(IntroTutorial.class, intro).setup().get();
        // Button 1 steps forward. After two taps it reads Done and the intro is still open; the
        // third tap finishes it.
        introButton(done, 1).performClick();
        introButton(done, 1).performClick();
        assertFalse(done.isFinishing());
        assertEquals("Done", ((Button) introButton(done, 1)).getText().toString());
        introButton(done, 1).performClick();
        assertTrue(done.isFinishing());
    }

    private static View introButton(AppIntro2 intro, int index) {
        // Reaches into the AppIntro2 layout: the content view's first child is the root, and the
        // root's second child holds the buttons by index.
        ViewGroup root = (ViewGroup) ((ViewGroup) intro.findViewById(android.R.id.content)).getChildAt(0);
        return ((ViewGroup) root.getChildAt(1)).getChildAt(index);
    }
}
