/*
 * Robolectric tests that play the classic, yes/no and arcade quizzes in free and competitive
 * variants, reaching each quiz as a user would: main menu, mode chooser, variant radio button,
 * then mode button. setUp selects English questions, 5 questions and 6 choices, so free classic
 * rounds have five questions and two visible button rows. To answer right or wrong on purpose
 * whatever question is drawn, the helpers read the quiz fragment's private correctAnswer field
 * through reflection and pick a button whose hint does or does not match it. Competitive tests
 * sign a player in, idle 61 seconds until the round ends, then read the submitted leaderboard
 * score from shared preferences. Score arithmetic and the quiz options menu are tested as well.
 */
package net.prirenia.carphotoquiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import net.prirenia.carphotoquiz.host.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuizModesTest {
    @Before
    public void setUp() throws Exception {
        Host.start(true);
        MainMenuTest.setLanguage("en");
        // These are strings because the preferences store list values as text; 5 questions and 6
        // choices are the defaults every test starts from.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(MainActivity.QUESTIONS, "5").putString(MainActivity.CHOICES, "6").commit();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
        Host.stop();
    }

    private static Activity startQuiz(int modeButton, boolean competitive) {
        return startQuizController(modeButton, competitive).get();
    }

    /**
     * Returns the controller rather than the activity, so a caller can drive the quiz's lifecycle,
     * as arcadeFreeUncoversPartsAndAnswers does to destroy one.
     */
    private static ActivityController<? extends Activity> startQuizController(int modeButton, boolean competitive) {
        MainMenuActivity menu = Host.launch();
        menu.findViewById(R.id.otherGameModesButton).performClick();
        ChooseGameModeActivity chooser = Host.follow(menu, ChooseGameModeActivity.class).get();
        // The variant radio button is clicked before the mode button, whose click starts the quiz.
        chooser.findViewById(competitive ? R.id.competitiveRadioButton : R.id.freeRadioButton).performClick();
        chooser.findViewById(modeButton).performClick();
        // Arcade opens MainActivitySeveralPictures; classic and yes/no both open MainActivity.
        Class<? extends Activity> quiz = modeButton == R.id.arcadeModeButton ? MainActivitySeveralPictures.class : MainActivity.class;
        ActivityController<? extends Activity> controller = Host.follow(chooser, quiz).visible();
        // Window focus is delivered by hand after the quiz is made visible.
        controller.get().onWindowFocusChanged(true);
        return controller;
    }

    private static Object quizFragment(Activity activity) {
        // Each activity class holds its quiz fragment under a different id.
        return activity.getFragmentManager().findFragmentById(
                activity instanceof MainActivity ? R.id.quizFragment : R.id.quizFragmentSeveralPictures);
    }

    private static String correctAnswer(Activity activity) throws Exception {
        Object fragment = quizFragment(activity);
        // getDeclaredField looks only at the fragment's runtime class, so the field must be
        // declared on that class itself and not on a superclass.
        Field field = fragment.getClass().getDeclaredField("correctAnswer");
        field.setAccessible(true);
        return (String) field.get(fragment);
    }

    /**
     * Scans the given rows in order, skipping hidden rows, and returns the first visible, enabled
     * button that matches the requested kind; a button already disabled by a wrong click is never
     * returned again.
     */
    private static Button answerButton(Activity activity, int[] rows, boolean right) throws Exception {
        String correct = correctAnswer(activity);
        for (int row : rows) {
            LinearLayout layout = activity.findViewById(row);
            if (layout.getVisibility() != View.VISIBLE) {
                continue;
            }
            for (int i = 0; i < layout.getChildCount(); i++) {
                Button button = (Button) layout.getChildAt(i);
                // A button's hint holds the answer id compared with correctAnswer, while its text
                // shows the car name. Comparing the match against right picks the correct button
                // when right is true and the first wrong one when it is false.
                if (button.getVisibility() == View.VISIBLE && button.isEnabled() && button.getHint().toString().equals(correct) == right) {
                    return button;
                }
            }
        }
        // Thrown when no usable button is left, for example when every wrong button has already
        // been disabled.
        throw new AssertionError("no such button");
    }

    private static final int[] ROWS = {R.id.row1LinearLayout, R.id.row2LinearLayout, R.id.row3LinearLayout};
    private static final int[] ARCADE_ROWS = {R.id.row1LinearLayoutSeveralPictures, R.id.row2LinearLayoutSeveralPictures,
            R.id.row3LinearLayoutSeveralPictures};

    private static AlertDialog results() {
        // The results are expected to be the most recent dialog, which here is an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void classicFreeRoundEndsWithGuessesAndPercentage() throws Exception {
        Activity quiz = startQuiz(R.id.classicModeButton, false);
        // The chosen mode is kept in the static Game.mode.
        assertEquals(GameMode.CLASSIC, Game.mode);
        // With 6 choices, rows 1 and 2 are shown and row 3 is hidden.
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.row2LinearLayout).getVisibility());
        assertEquals(View.GONE, quiz.findViewById(R.id.row3LinearLayout).getVisibility());
        assertEquals("Question 1 of 5", Host.text(quiz, R.id.questionNumberTextView));
        Button wrong = answerButton(quiz, ROWS, false);
        wrong.performClick();
        // A wrong answer disables that button and shows the incorrect text, but the question stays
        // the same.
        assertFalse(wrong.isEnabled());
        assertEquals(quiz.getString(R.string.incorrect_answer), Host.text(quiz, R.id.answerTextView));
        for (int question = 1; question <= 5; question++) {
            answerButton(quiz, ROWS, true).performClick();
            // The 1100 ms idle lets the next question appear after each right answer.
            Host.idleFor(1100);
        }
        AlertDialog dialog = results();
        // One wrong and five right clicks make 6 guesses, and 5 / 6 gives 500 / 6.0 = 83.33
        // percent.
        assertEquals(quiz.getString(R.string.results, 6, 500 / 6.0), message(dialog));
        dialog.onBackPressed();
        Host.idle();
        // Back does not dismiss the results dialog.
        assertTrue(dialog.isShowing());

        // The positive button restarts the round at question 1.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("Question 1 of 5", Host.text(quiz, R.id.questionNumberTextView));
        for (int question = 1; question <= 5; question++) {
            answerButton(quiz, ROWS, true).performClick();
            Host.idleFor(1100);
        }
        // The neutral button finishes the quiz activity.
        results().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void choicesSettingShowsOneTwoOrThreeRows() {
        // With "3" only row 1 is shown, and with "9" all three rows are; each pass launches a new
        // quiz so the setting is read at start.
        for (String choices : new String[]{"3", "9"}) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(MainActivity.CHOICES, choices).commit();
            Activity quiz = startQuiz(R.id.classicModeButton, false);
            assertEquals(View.VISIBLE, quiz.findViewById(R.id.row1LinearLayout).getVisibility());
            assertEquals(choices.equals("9") ? View.VISIBLE : View.GONE, quiz.findViewById(R.id.row3LinearLayout).getVisibility());
            assertEquals(choices.equals("9") ? View.VISIBLE : View.GONE, quiz.findViewById(R.id.row2LinearLayout).getVisibility());
        }
    }

    @Test
    public void yesNoFreeCountsRightAndWrongAnswers() throws Exception {
        Activity quiz = startQuiz(R.id.yesNoModeButton, false);
        // Yes/no mode hides the answer button rows.
        assertEquals(View.GONE, quiz.findViewById(R.id.row1LinearLayout).getVisibility());
        int right = 0;
        for (int question = 1; question <= 5; question++) {
            String shown = Host.text(quiz, R.id.yesNoNameTextView);
            // The test answers yes on even questions and no on odd ones, so both buttons are used.
            boolean sayYes = question % 2 == 0;
            quiz.findViewById(sayYes ? R.id.yesButton : R.id.noButton).performClick();
            boolean isRight = Host.text(quiz, R.id.answerTextView).equals(quiz.getString(R.string.correct_answer));
            // The answer counts as right exactly when yes is pressed and the shown name is the
            // correct car's English name, or no is pressed and it is not.
            assertEquals(sayYes == shown.equals(name(correctAnswer(quiz))), isRight);
            right += isRight ? 1 : 0;
            // Both buttons stay disabled until the next question loads.
            assertFalse(quiz.findViewById(R.id.yesButton).isEnabled());
            Host.idleFor(1100);
        }
        // The result shows the right-answer count out of 5.
        assertEquals(quiz.getString(R.string.results_yes_no, right, 5), message(results()));
    }

    private static String name(String id) {
        return name(id, "en");
    }

    private static String name(String id, String language) {
        // The language is joined into the column name c_name_<language>, while the id is bound as
        // a query argument.
        android.database.Cursor cursor = MainMenuTest.database().rawQuery("select c_name_" + language + " from Car where c_id = ?", new String[]{id});
        cursor.moveToFirst();
        String name = cursor.getString(0);
        cursor.close();
        return name;
    }

    private static void waitForArcadePhoto(Activity quiz) throws Exception {
        ImageView part = quiz.findViewById(R.id.partImageView1);
        // Arcade parts can be tapped only once the first part has a drawable and is enabled, so
        // tests wait for both.
        Host.idleUntil(() -> part.getDrawable() != null && part.isEnabled());
    }

    @Test
    public void arcadeFreeUncoversPartsAndAnswers() throws Exception {
        Activity quiz = startQuiz(R.id.arcadeModeButton, false);
        waitForArcadePhoto(quiz);
        ImageView part = quiz.findViewById(R.id.partImageView2);
        Object questionMark = part.getDrawable();
        // Tapping a part disables it and replaces its question-mark drawable.
        part.performClick();
        assertFalse(part.isEnabled());
        assertTrue(part.getDrawable() != questionMark);

        Button wrong = answerButton(quiz, ARCADE_ROWS, false);
        wrong.performClick();
        assertFalse(wrong.isEnabled());
        assertEquals(quiz.getString(R.string.incorrect_answer), Host.text(quiz, R.id.answerTextViewSeveralPictures));
        answerButton(quiz, ARCADE_ROWS, true).performClick();
        assertEquals(quiz.getString(R.string.correct_answer), Host.text(quiz, R.id.answerTextViewSeveralPictures));
        Host.idleFor(1100);
        // After a right answer and the delay, the quiz moves on to question 2.
        assertEquals("Question 2 of 5", Host.text(quiz, R.id.questionsNumberTextViewSeveralPictures));

        ActivityController<? extends Activity> left = startQuizController(R.id.arcadeModeButton, false);
        ImageView photo = left.get().findViewById(R.id.currentQuestionImageImageView);
        // A second arcade quiz is destroyed right after starting, and the test then waits until
        // its photo still receives a drawable.
        left.pause().stop().destroy();
        Host.idleUntil(() -> photo.getDrawable() != null);
    }

    private static long leaderboardScore(String leaderboard) {
        // Scores are read from a preferences file named after the signed-in account, under the key
        // "leaderboard_" plus the leaderboard id. Since the ids passed in already begin with
        // "leaderboard_", the key becomes, for example, leaderboard_leaderboard_classic.
        // Long.MIN_VALUE means no score was stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("play_games_player@example.com", 0)
                .getLong("leaderboard_" + leaderboard, Long.MIN_VALUE);
    }

    private static void signIn() {
        GoogleSignIn.signIn("player@example.com");
        assertNotNull(GoogleSignIn.getLastSignedInAccount(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void classicAndYesNoCompetitiveScorePointsUntilTheTimeIsUp() throws Exception {
        signIn();
        Activity classic = startQuiz(R.id.classicModeButton, true);
        // Competitive classic shows all three rows even though the setting asks for 6 choices.
        assertEquals(View.VISIBLE, classic.findViewById(R.id.row3LinearLayout).getVisibility());
        answerButton(classic, ROWS, false).performClick();
        // A wrong answer scores -60, and the quiz then moves on; the question label has no total
        // in this variant.
        assertEquals("-60", Host.text(classic, R.id.receivedPointsForPreviousAnswerTextView));
        Host.idleFor(1100);
        assertEquals("Question 2", Host.text(classic, R.id.questionNumberTextView));
        answerButton(classic, ROWS, true).performClick();
        assertEquals("+100", Host.text(classic, R.id.receivedPointsForPreviousAnswerTextView));
        // The score is -60 + 100 = 40.
        assertEquals(classic.getString(R.string.current_score, 40), Host.text(classic, R.id.currentScoreTextView));
        // Idling 61 seconds runs out the round's time, which opens the results and submits the
        // score.
        Host.idleFor(61000);
        assertEquals(classic.getString(R.string.results_competitive, 40), message(results()));
        assertEquals(40, leaderboardScore("leaderboard_classic"));

        Activity yesNo = startQuiz(R.id.yesNoModeButton, true);
        boolean shownIsRight = Host.text(yesNo, R.id.yesNoNameTextView).equals(name(correctAnswer(yesNo)));
        // The test presses the wrong button on purpose: no when the shown name is right, yes
        // otherwise.
        yesNo.findViewById(shownIsRight ? R.id.noButton : R.id.yesButton).performClick();
        assertEquals("-80", Host.text(yesNo, R.id.receivedPointsForPreviousAnswerTextView));
        Host.idleFor(61000);
        // A single wrong yes/no answer leaves a final score of -80.
        assertEquals(yesNo.getString(R.string.results_competitive, -80), message(results()));
        assertEquals(-80, leaderboardScore("leaderboard_yes_no"));
    }

    @Test
    public void arcadeCompetitiveScoresByPartsOpened() throws Exception {
        signIn();
        Activity quiz = startQuiz(R.id.arcadeModeButton, true);
        waitForArcadePhoto(quiz);
        // Opening two parts before a right answer earns +60.
        quiz.findViewById(R.id.partImageView1).performClick();
        quiz.findViewById(R.id.partImageView4).performClick();
        answerButton(quiz, ARCADE_ROWS, true).performClick();
        assertEquals("+60", Host.text(quiz, R.id.receivedPointsForPreviousAnswerTextViewSeveralPictures));
        Host.idleFor(1100);
        waitForArcadePhoto(quiz);
        // A wrong answer on the next question scores -100, giving 60 - 100 = -40.
        answerButton(quiz, ARCADE_ROWS, false).performClick();
        assertEquals("-100", Host.text(quiz, R.id.receivedPointsForPreviousAnswerTextViewSeveralPictures));
        assertEquals(quiz.getString(R.string.current_score, -40), Host.text(quiz, R.id.currentScoreTextViewSeveralPictures));
        Host.idleFor(61000);
        assertEquals(quiz.getString(R.string.results_competitive, -40), message(results()));
        assertEquals(-40, leaderboardScore("leaderboard_arcade"));
    }

    @Test
    public void scoreGivesEachModeItsPoints() {
        // One Score object keeps a running total; each call returns the signed points for that
        // answer as a string.
        Score score = new Score();
        assertEquals("+100", score.correctAnswer(GameMode.CLASSIC));
        assertEquals("+100", score.correctAnswer(GameMode.YESNO));
        // Arcade without a part count, like arcade with a count of 0, gives +0 and adds nothing.
        assertEquals("+0", score.correctAnswer(GameMode.ARCADE));
        assertEquals("-60", score.wrongAnswer(GameMode.CLASSIC));
        assertEquals("-80", score.wrongAnswer(GameMode.YESNO));
        assertEquals("+100", score.correctAnswer(GameMode.ARCADE, 1));
        assertEquals("+20", score.correctAnswer(GameMode.ARCADE, 4));
        assertEquals("+0", score.correctAnswer(GameMode.ARCADE, 0));
        assertEquals("-20", score.wrongAnswer(GameMode.ARCADE, 1));
        assertEquals("-50", score.wrongAnswer(GameMode.ARCADE, 4));
        // The total adds up to 110: 100 + 100 - 60 - 80 + 100 + 20 - 20 - 50, with the +0 calls
        // contributing nothing.
        assertEquals(100 + 100 - 60 - 80 + 100 + 20 - 20 - 50, score.getValue());
    }

    @Test
    public void quizMenuSettingsResetShareAndRefusedAdRemoval() throws Exception {
        MainActivity quiz = (MainActivity) startQuiz(R.id.classicModeButton, false);
        Menu menu = new RoboMenu(quiz);
        assertTrue(quiz.onCreateOptionsMenu(menu));
        // The options menu includes the ad-removal item.
        assertNotNull(menu.findItem(R.id.action_off_advertising));

        quiz.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(quiz).getNextStartedActivity().getComponent().getClassName());

        // Changing the choices setting while the quiz is open restarts it, shows a toast and
        // brings in the third row.
        PreferenceManager.getDefaultSharedPreferences(quiz).edit().putString(MainActivity.CHOICES, "9").commit();
        assertEquals(quiz.getString(R.string.restarting_quiz), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.row3LinearLayout).getVisibility());
        PreferenceManager.getDefaultSharedPreferences(quiz).edit().putString(MainActivity.QUESTIONS, "10").commit();
        // Changing the question count also restarts the quiz, with the new total of 10.
        assertEquals("Question 1 of 10", Host.text(quiz, R.id.questionNumberTextView));

        answerButton(quiz, ROWS, true).performClick();
        Host.idleFor(1100);
        assertEquals("Question 2 of 10", Host.text(quiz, R.id.questionNumberTextView));
        // Reset takes the quiz back to question 1 after one question has been answered.
        quiz.onOptionsItemSelected(new RoboMenuItem(R.id.action_reset_quiz));
        assertEquals("Question 1 of 10", Host.text(quiz, R.id.questionNumberTextView));

        answerButton(quiz, ROWS, true).performClick();
        Host.idleFor(1100);
        MainMenuTest.setLanguage("ru");
        // A language change restarts the quiz, and the buttons then show Russian names for the
        // same answer ids.
        assertEquals("Question 1 of 10", Host.text(quiz, R.id.questionNumberTextView));
        Button right = answerButton(quiz, ROWS, true);
        assertEquals(right.getText().toString(), name(correctAnswer(quiz), "ru"));

        quiz.onOptionsItemSelected(new RoboMenuItem(R.id.action_share_applink));
        Intent chooser = shadowOf(quiz).getNextStartedActivity();
        // Share starts a chooser that wraps an intent carrying share_text as EXTRA_TEXT.
        assertEquals(quiz.getString(R.string.share_text),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // The billing processor has to be initialized before ad removal is tried.
        Host.idleUntil(() -> quiz.bp.isInitialized());
        quiz.onOptionsItemSelected(new RoboMenuItem(R.id.action_off_advertising));
        Host.idle();
        menu = new RoboMenu(quiz);
        quiz.onCreateOptionsMenu(menu);
        // The purchase does not complete, so the ad-removal item stays in the menu and ads remain
        // on.
        assertNotNull(menu.findItem(R.id.action_off_advertising));
        assertFalse(CoinsAndPaymentsManager.isAdsOff(quiz, quiz.bp, quiz.getSharedPreferences(IConst.APP_SHARED_PREFERENCES_NAME, 0)));
    }
}
