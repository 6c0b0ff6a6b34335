/*
 * Shows the questions of one level as rows of fixed width in a ListView. It also has buttons that
 * step to the previous or next level and a floating button that rebuilds the list. onCreate opens
 * the database, wires up the views and reads the starting level from the intent. onResume, each
 * accepted level change and each reload call loadQuestionList, which reads every question's id and
 * guessed flag by its number in the quiz and hands the rows to the adapter. The database stays
 * open in a field until onDestroy closes the helper, and billing results go to the coins manager's
 * billing processor.
 */
package net.prirenia.carphotoquiz;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class QuestionListActivity extends AppCompatActivity implements IConst {
    private ImageButton backToLevelListImageButton;
    private TextView levelNumberTextView;
    private ImageButton previousLevelImageButton;
    private ImageButton nextLevelImageButton;
    private ListView questionListListView;
    private FloatingActionButton reloadImagesInQuestionListFloatingActionButton;

    private SQLiteDatabase database;
    private ExternalDbOpenHelper dbOpenHelper;

    private Animation shakeAnimation;

    private CoinsAndPaymentsManager coinsAndPaymentsManager;

    /**
     * Number of the level whose list of questions is displayed. It is read from the
     * LEVEL_NUMBER intent extra (1 by default) and changed by the previous and next
     * level buttons.
     */
    private int levelNumber;
    /**
     * The total number of questions in the current game mode. Question numbers above
     * this value get no question in the list.
     */
    private int numberOfQuestionsInCurrentGameMode;

    /**
     * Shared by the previous and next buttons; it compares v with each field to choose the step.
     * Any other view leaves newLevelNumber equal to the current level.
     */
    private View.OnClickListener prevOrNextLevelImageButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int newLevelNumber = levelNumber;

            if (v == previousLevelImageButton) {
                --newLevelNumber;
            } else if (v == nextLevelImageButton) {
                ++newLevelNumber;
            }

            // a level opens if all levels are unlocked (outside pack guessing) or enough questions are guessed
            if ((newLevelNumber >= 1) &&
                    (newLevelNumber <= Game.getNumberOfLevels(database, Game.getCurrentTableNameSubject())) &&
                    ((!Game.isChosePackGuessing() && coinsAndPaymentsManager.areAllLevelsUnlock())
                            || Game.getNumberOfQuestionsToUnlockLevel(
                            newLevelNumber,
                            Game.getNumberOfGuessedQuestions(
                                    database, Game.getCurrentTableNameSubject())) == 0)) {
                // levelNumber changes only here, after the lower bound, the level count and the
                // unlock rule all pass, and the list is then rebuilt for the new level.
                Game.playButtonSound(SoundType.CLICK, getApplicationContext());
                levelNumber = newLevelNumber;
                loadQuestionList();
            } else {
                // Reached when the target level is below 1, above the level count or still locked;
                // the button that was pressed shakes and levelNumber stays as it was.
                Game.playButtonSound(SoundType.WRONG, getApplicationContext());
                v.startAnimation(shakeAnimation);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView, so this setup
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        // getSupportActionBar can return null; any exception from hiding it is swallowed so the
        // screen still opens.
        try {
            getSupportActionBar().hide();
        } catch (Exception e) {
        }

        setContentView(R.layout.activity_question_list);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The database opened here is kept for the activity's lifetime and is used by the level
        // listener and loadQuestionList.
        dbOpenHelper = new ExternalDbOpenHelper(QuestionListActivity.this, DB_NAME);
        database = dbOpenHelper.openDataBase();

        backToLevelListImageButton = findViewById(R.id.backToLevelListImageButton);
        backToLevelListImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Game.playButtonSound(SoundType.CLICK, getApplicationContext());
                finish();
            }
        });
        levelNumberTextView = findViewById(R.id.levelNumberTextView);
        previousLevelImageButton = findViewById(R.id.previousLevelImageButton);
        previousLevelImageButton.setOnClickListener(prevOrNextLevelImageButtonListener);
        nextLevelImageButton = findViewById(R.id.nextLevelImageButton);
        nextLevelImageButton.setOnClickListener(prevOrNextLevelImageButtonListener);
        questionListListView = findViewById(R.id.questionListListView);
        reloadImagesInQuestionListFloatingActionButton = findViewById(R.id.reloadImagesInQuestionListFloatingActionButton);
        // The reload button hides itself and rebuilds the whole list; the same button is passed to
        // the adapter in loadQuestionList.
        reloadImagesInQuestionListFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Game.playButtonSound(SoundType.CLICK, getApplicationContext());
                reloadImagesInQuestionListFloatingActionButton.hide();
                loadQuestionList();
            }
        });

        Intent intentFromLevelListActivity = getIntent();
        // Falls back to level 1 when the intent carries no LEVEL_NUMBER extra.
        levelNumber = intentFromLevelListActivity.getIntExtra(LEVEL_NUMBER, 1);

        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        // Counted once in onCreate and not refreshed on resume.
        numberOfQuestionsInCurrentGameMode = Game.getNumberOfQuestions(database, Game.getCurrentTableNameSubject());

        coinsAndPaymentsManager = new CoinsAndPaymentsManager(QuestionListActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume reads c_is_guessed again, so flags changed while another
        // screen was open show up when this one returns.
        loadQuestionList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor gets the result first; only results it does not handle reach the
        // default handling.
        if (!coinsAndPaymentsManager.getBillingProcessor().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // Billing is released before super.onDestroy. A failure while closing the database helper
        // is ignored.
        coinsAndPaymentsManager.releaseBillingProcessor();
        super.onDestroy();
        try {
            dbOpenHelper.close();
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the label and the adapter for levelNumber.
     */
    private void loadQuestionList() {
        levelNumberTextView.setText(getString(R.string.level_name) + " " + levelNumber);

        ArrayList<Question[]> listOfQuestions = new ArrayList<>();

        double numberOfQuestionsInLevel = Game.getNumberOfQuestionsInLevel(levelNumber, database, Game.getCurrentTableNameSubject());
        // Floating-point division makes a partial last row count as a row. For example, 10
        // questions with 3 per row give 3.33, so the loop builds rows 0 to 3, four rows in all.
        double numberOfRows = numberOfQuestionsInLevel / NUMBER_OF_QUESTIONS_IN_ONE_ROW_LISTVIEW;

        for (int row = 0; row < numberOfRows; row++) {
            Question[] triadOfQuestions = new Question[NUMBER_OF_QUESTIONS_IN_ONE_ROW_LISTVIEW];

            for (int col = 0; col < NUMBER_OF_QUESTIONS_IN_ONE_ROW_LISTVIEW; col++) {
                Question triadValue = null;
                int questionId;
                // The level's first question number is (levelNumber - 1) *
                // MAX_NUMBER_OF_QUESTIONS_IN_ONE_LEVEL + 1, offset by the row and column. With 20
                // per level and 3 per row, level 2, row 1, column 2 give 21 + 3 + 2 = 26.
                int numberInQuiz = (((levelNumber - 1) * MAX_NUMBER_OF_QUESTIONS_IN_ONE_LEVEL) + 1) + row * NUMBER_OF_QUESTIONS_IN_ONE_ROW_LISTVIEW + col;

                // Slots whose number exceeds the game mode's total stay null and are not queried.
                if (numberInQuiz <= numberOfQuestionsInCurrentGameMode) {
                    // Every number up to the total must have a matching row, because the result of
                    // moveToFirst is not checked and getInt on an empty cursor throws. Column 0 is
                    // the id; a value of 1 in column 1 means guessed.
                    Cursor c = database.rawQuery("select c_id, c_is_guessed from " + Game.getCurrentTableNameSubject()
                            + " where c_number_in_quiz = " + numberInQuiz, null);
                    c.moveToFirst();
                    questionId = c.getInt(0);
                    boolean isGuessed = c.getInt(1) == 1;
                    triadValue = new Question(questionId, numberInQuiz, isGuessed);
                    c.close();
                }

                triadOfQuestions[col] = triadValue;
            }

            listOfQuestions.add(triadOfQuestions);
        }

        // The activity is passed twice, once as a context and once as the activity, together with
        // the reload button.
        CustomAdapterForQuestionsListListView customAdapterForQuestionsListListView =
                new CustomAdapterForQuestionsListListView(listOfQuestions, QuestionListActivity.this,
                        this, reloadImagesInQuestionListFloatingActionButton);

        questionListListView.setAdapter(customAdapterForQuestionsListListView);
    }
}
