/*
 * Runs one question of a level: a ViewPager of the level's photos, answer cells for the car's name
 * and shuffled letter buttons. loadQuestion reads the current question's row from Game's current
 * table. It then either shows the guessed name or restores or builds the letter puzzle. Each later
 * tap changes the cells array and redraws through showCells. The state is then saved back to the
 * row, or, once every cell is full, the answer is checked. Swiping the pager changes the question
 * number and reloads, and the database opened in onCreate serves all these steps until onDestroy
 * closes it.
 */
package net.prirenia.carphotoquiz;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The main game screen: the level's photos in a pager, and under the photo the answer cells for the
 * car's name and the letter buttons to fill them. An unfinished answer is kept in
 * c_current_game_state.
 */
public class GuessImageByLetterActivity extends AppCompatActivity implements IConst {
    /**
     * Letter buttons per row; mixLetters rounds the letter count up to whole rows of this size.
     */
    private static final int LETTERS_IN_ONE_ROW = 8;
    /**
     * The minimum number of letters besides the name's own; rounding up to a full row can add
     * more.
     */
    private static final int EXTRA_LETTERS = 4;
    private static final String ENGLISH_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String RUSSIAN_LETTERS = "АБВГДЕЖЗИКЛМНОПРСТУФХЦЧШЭЮЯ";

    private ExternalDbOpenHelper dbOpenHelper;
    private SQLiteDatabase database;
    private CoinsAndPaymentsManager coinsAndPaymentsManager;

    private LinearLayout answerCellsLinearLayout;
    private LinearLayout lettersLinearLayout;
    private TextView rightAnswerTextView;

    /**
     * c_number_in_quiz of the question on screen; it changes on every page swipe.
     */
    private int currentQuestionNumber;
    /**
     * Quiz number of the level's first question; pager page p shows question
     * firstQuestionNumberInLevel + p.
     */
    private int firstQuestionNumberInLevel;
    private int numberOfQuestionsInThisLevel;

    /**
     * The name in upper case, the letter buttons' letters, and for each non-space character of the
     * name the index of the letter button that fills its cell, or -1.
     */
    private String answer;
    private String letters;
    private int[] cells;
    /**
     * Index i in cellButtons is cell i, and index i in letterButtons is letter i of letters;
     * showCells relies on both alignments.
     */
    private final List<Button> cellButtons = new ArrayList<>();
    private final List<Button> letterButtons = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        // Any failure to hide the action bar is ignored, and the screen carries on either way.
        try {
            getSupportActionBar().hide();
        } catch (Exception e) {
        }
        setContentView(R.layout.activity_guess_image_by_letter);

        dbOpenHelper = new ExternalDbOpenHelper(this, DB_NAME);
        database = dbOpenHelper.openDataBase();

        // Without the extra, the screen opens on question 1.
        currentQuestionNumber = getIntent().getIntExtra(QUESTION_NUMBER, 1);
        int levelNumber = Game.getLevelNumber(currentQuestionNumber);
        // With 20 questions per level, question 45 is in level 3, whose first question is 41, so
        // the pager opens on page 4.
        firstQuestionNumberInLevel = (levelNumber - 1) * MAX_NUMBER_OF_QUESTIONS_IN_ONE_LEVEL + 1;
        // Counted over a range of quiz numbers, so the last level may hold fewer than the maximum.
        numberOfQuestionsInThisLevel = Game.getNumberOfQuestionsInLevel(levelNumber, database, Game.getCurrentTableNameSubject());

        coinsAndPaymentsManager = new CoinsAndPaymentsManager(this, findViewById(R.id.currentNumberOfCoinsTextView),
                null, FirebaseAnalytics.getInstance(this), false);

        findViewById(R.id.backToQuestionListImageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Game.playButtonSound(SoundType.CLICK, getApplicationContext());
                finish();
            }
        });
        answerCellsLinearLayout = findViewById(R.id.answerCellsLinearLayout);
        lettersLinearLayout = findViewById(R.id.lettersLinearLayout);
        rightAnswerTextView = findViewById(R.id.rightAnswerTextView);

        ViewPager questionImageViewPager = findViewById(R.id.questionImageViewPager);
        QuestionImageFragmentPagerAdapter adapter = new QuestionImageFragmentPagerAdapter(getSupportFragmentManager());
        adapter.setParentActivity(this);
        questionImageViewPager.setAdapter(adapter);
        // Set before the listener is added, so this first positioning does not reload; the
        // loadQuestion call below loads the opening question once.
        questionImageViewPager.setCurrentItem(currentQuestionNumber - firstQuestionNumberInLevel);
        questionImageViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Page 0 is the level's first question, so page 3 of a level starting at 41 is
                // question 44.
                currentQuestionNumber = firstQuestionNumberInLevel + position;
                loadQuestion();
            }
        });
        loadQuestion();

        SharedPreferences sharedPreferences = coinsAndPaymentsManager.getSharedPreferences();
        // The flag is written before the tutorial starts, so the tutorial opens only on the first
        // visit, even if the player leaves it at once.
        if (!sharedPreferences.getBoolean(USER_WAS_SHOW_HINTS_ABOUT_USER_INTERFACE_DIALOG, false)) {
            coinsAndPaymentsManager.putTrueValueInSharedPreferences(USER_WAS_SHOW_HINTS_ABOUT_USER_INTERFACE_DIALOG);
            startActivity(new Intent(this, IntroTutorial.class));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Closes the helper together with the database handle it opened; any exception from
            // closing is ignored.
            dbOpenHelper.close();
        } catch (Exception e) {
        }
    }

    public int getNumberOfQuestionsInThisLevel() {
        return numberOfQuestionsInThisLevel;
    }

    public int getCurrentQuestionNumber() {
        return currentQuestionNumber;
    }

    /**
     * Runs on the shared database. The number must exist in the current table, because reading
     * column 0 of an empty cursor throws.
     */
    public String getQuestionIDByQuestionNumber(int questionNumber) {
        Cursor cursor = database.rawQuery("select c_id from " + Game.getCurrentTableNameSubject()
                + " where c_number_in_quiz = ?", new String[]{String.valueOf(questionNumber)});
        cursor.moveToFirst();
        String id = cursor.getString(0);
        cursor.close();
        return id;
    }

    private void loadQuestion() {
        // The name column is picked by language, c_name_en or c_name_ru, from Game.getLanguage.
        Cursor cursor = database.rawQuery("select c_name_" + Game.getLanguage(this) + ", c_is_guessed, c_current_game_state from "
                + Game.getCurrentTableNameSubject() + " where c_number_in_quiz = ?",
                new String[]{String.valueOf(currentQuestionNumber)});
        cursor.moveToFirst();
        // Trimmed so that a leading space does not make an empty first word and trailing spaces
        // add nothing.
        String name = cursor.getString(0).trim();
        boolean isGuessed = cursor.getInt(1) == 1;
        String gameState = cursor.getString(2);
        cursor.close();

        rightAnswerTextView.setText(name);
        // Returns before any cells or letters are built, so a solved question shows only its name.
        if (isGuessed) {
            showRightAnswer();
            return;
        }
        rightAnswerTextView.setVisibility(View.GONE);
        answerCellsLinearLayout.setVisibility(View.VISIBLE);
        lettersLinearLayout.setVisibility(View.VISIBLE);

        // Locale.ROOT keeps the upper-casing independent of the device locale.
        answer = name.toUpperCase(Locale.ROOT);
        // Spaces only separate words on screen; cells and the answer letters hold every other
        // character.
        String answerLetters = answer.replace(" ", "");
        // The limit −1 keeps trailing empty parts. The empty state written after a right answer
        // splits into one part and fails the check below.
        String[] savedState = gameState == null ? new String[0] : gameState.split("\\|", -1);
        // The saved letters are reused only when the stored cell count matches the name's length,
        // so a name of another length, for example after a language switch, starts a fresh puzzle.
        if (savedState.length == 2 && savedState[1].split(",").length == answerLetters.length()) {
            letters = savedState[0];
            String[] savedCells = savedState[1].split(",");
            cells = new int[savedCells.length];
            for (int i = 0; i < savedCells.length; i++) {
                cells[i] = Integer.parseInt(savedCells[i]);
            }
        } else {
            // The filler letters come from the alphabet of the question language.
            letters = mixLetters(answerLetters, Game.getLanguage(this).equals("ru") ? RUSSIAN_LETTERS : ENGLISH_LETTERS);
            cells = new int[answerLetters.length()];
            // −1 marks an empty cell.
            Arrays.fill(cells, -1);
        }
        buildAnswerCellsAndLetterButtons();
    }

    /**
     * The name's letters with some other letters of the alphabet, shuffled, filling whole rows.
     */
    static String mixLetters(String answerLetters, String alphabet) {
        Random random = new Random();
        List<Character> mixed = new ArrayList<>();
        for (char letter : answerLetters.toCharArray()) {
            mixed.add(letter);
        }
        // Rounds the name's length plus EXTRA_LETTERS up to a multiple of LETTERS_IN_ONE_ROW.
        // "AUDI" gives (4 + 4 + 7) / 8 × 8 = 8 buttons, four of them fillers; a 5-letter name
        // gives 16 buttons with 11 fillers.
        int total = (answerLetters.length() + EXTRA_LETTERS + LETTERS_IN_ONE_ROW - 1) / LETTERS_IN_ONE_ROW * LETTERS_IN_ONE_ROW;
        while (mixed.size() < total) {
            // Fillers are drawn at random with repeats and may match letters of the name.
            mixed.add(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        // Shuffling with the same Random mixes the name's letters among the fillers.
        Collections.shuffle(mixed, random);
        StringBuilder result = new StringBuilder();
        for (char letter : mixed) {
            result.append(letter);
        }
        return result.toString();
    }

    private void buildAnswerCellsAndLetterButtons() {
        answerCellsLinearLayout.removeAllViews();
        cellButtons.clear();
        int lettersInLongestWord = 0;
        for (String word : answer.split(" ")) {
            lettersInLongestWord = Math.max(lettersInLongestWord, word.length());
        }
        // narrower cells when the longest word would run past the screen edge; 2px margins each side
        View screen = (View) answerCellsLinearLayout.getParent();
        int widthForCells = getResources().getDisplayMetrics().widthPixels - screen.getPaddingLeft() - screen.getPaddingRight();
        // Cells are 36 dp wide unless the longest word needs less. At 720 px across with no
        // padding, a 12-letter word gives 720 / 12 − 4 = 56 px.
        int cellWidth = Math.min((int) (36 * getResources().getDisplayMetrics().density), widthForCells / lettersInLongestWord - 4);
        for (String word : answer.split(" ")) {
            LinearLayout wordLinearLayout = new LinearLayout(this);
            for (int i = 0; i < word.length(); i++) {
                // Taken before the add, so cell indexes keep counting across words and match
                // positions in cells, which hold the name without spaces.
                final int cellIndex = cellButtons.size();
                Button cellButton = createLetterButton(R.drawable.answer_cell_shape);
                cellButton.getLayoutParams().width = cellWidth;
                cellButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        returnLetter(cellIndex);
                    }
                });
                cellButtons.add(cellButton);
                wordLinearLayout.addView(cellButton);
            }
            answerCellsLinearLayout.addView(wordLinearLayout);
        }

        lettersLinearLayout.removeAllViews();
        letterButtons.clear();
        LinearLayout rowLinearLayout = null;
        for (int i = 0; i < letters.length(); i++) {
            // A new row layout starts every LETTERS_IN_ONE_ROW buttons; mixLetters makes the count
            // a whole number of rows.
            if (i % LETTERS_IN_ONE_ROW == 0) {
                rowLinearLayout = new LinearLayout(this);
                lettersLinearLayout.addView(rowLinearLayout);
            }
            // Final copy for the listener: index i in letters is the value a cell stores when this
            // letter is placed.
            final int letterIndex = i;
            Button letterButton = createLetterButton(R.drawable.answer_button_shape);
            letterButton.setTextColor(Color.WHITE);
            letterButton.setText(String.valueOf(letters.charAt(i)));
            letterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    putLetter(letterIndex);
                }
            });
            letterButtons.add(letterButton);
            rowLinearLayout.addView(letterButton);
        }
        // Draws the restored or fresh cells and hides the letters they use.
        showCells();
    }

    private Button createLetterButton(int backgroundResource) {
        Button button = new Button(this);
        button.setBackgroundResource(backgroundResource);
        // Both minimum widths are zeroed so the button can shrink to the 36 dp width, or to the
        // narrower cell width.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                (int) (36 * getResources().getDisplayMetrics().density), LinearLayout.LayoutParams.WRAP_CONTENT);
        // These 2 px margins are the 4 px subtracted per cell in the width calculation.
        layoutParams.setMargins(2, 2, 2, 2);
        button.setLayoutParams(layoutParams);
        return button;
    }

    private void showCells() {
        for (int i = 0; i < cells.length; i++) {
            // A cell shows the letter of the button it holds, so two equal letters from different
            // buttons stay separate.
            cellButtons.get(i).setText(cells[i] == -1 ? "" : String.valueOf(letters.charAt(cells[i])));
        }
        // Every button is shown first and the ones held by cells are hidden after, so a returned
        // letter reappears.
        for (int i = 0; i < letterButtons.size(); i++) {
            letterButtons.get(i).setVisibility(View.VISIBLE);
        }
        for (int cell : cells) {
            if (cell != -1) {
                letterButtons.get(cell).setVisibility(View.INVISIBLE);
            }
        }
    }

    private void putLetter(int letterIndex) {
        // Fills the leftmost empty cell. When none is empty, as after a wrong full answer, the tap
        // does nothing until a cell is cleared.
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] == -1) {
                Game.playButtonSound(SoundType.CLICK, getApplicationContext());
                cells[i] = letterIndex;
                showCells();
                // Filling the last cell checks the answer, and a wrong answer saves the state
                // there; otherwise the partial answer is saved at once.
                if (!hasEmptyCell()) {
                    checkAnswer();
                } else {
                    saveGameState();
                }
                return;
            }
        }
    }

    private boolean hasEmptyCell() {
        for (int cell : cells) {
            if (cell == -1) {
                return true;
            }
        }
        return false;
    }

    private void returnLetter(int cellIndex) {
        // A tap on an empty cell is ignored.
        if (cells[cellIndex] != -1) {
            Game.playButtonSound(SoundType.CLICK, getApplicationContext());
            cells[cellIndex] = -1;
            showCells();
            saveGameState();
        }
    }

    private void checkAnswer() {
        StringBuilder given = new StringBuilder();
        for (int cell : cells) {
            given.append(letters.charAt(cell));
        }
        // Compared letter by letter with the name without spaces, so any buttons carrying the
        // right letters in order are accepted.
        if (given.toString().equals(answer.replace(" ", ""))) {
            // Marks the question guessed and clears its saved state in one update.
            database.execSQL("update " + Game.getCurrentTableNameSubject()
                    + " set c_is_guessed = ?, c_current_game_state = ? where c_number_in_quiz = ?",
                    new Object[]{1, "", currentQuestionNumber});
            Game.playButtonSound(SoundType.RIGHT, getApplicationContext());
            // The reward follows the update. A guessed question never rebuilds its puzzle, so it
            // can pay only once.
            coinsAndPaymentsManager.updateCoinsBalance(NUMBER_OF_COINS_FOR_RIGHT_ANSWER);
            showRightAnswer();
        } else {
            // The full wrong arrangement is saved, so reopening the question shows the same
            // letters in the cells.
            saveGameState();
            Game.playButtonSound(SoundType.WRONG, getApplicationContext());
            answerCellsLinearLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
        }
    }

    private void showRightAnswer() {
        rightAnswerTextView.setVisibility(View.VISIBLE);
        answerCellsLinearLayout.setVisibility(View.GONE);
        lettersLinearLayout.setVisibility(View.GONE);
    }

    /**
     * Saved as "<letters>|<cell>,<cell>,...", for example "AUDIXQRT|0,1,-1,-1".
     */
    private void saveGameState() {
        String[] cellValues = new String[cells.length];
        for (int i = 0; i < cells.length; i++) {
            cellValues[i] = String.valueOf(cells[i]);
        }
        // The question number is bound as an argument, while the table name is joined in as in the
        // other queries.
        database.execSQL("update " + Game.getCurrentTableNameSubject()
                + " set c_current_game_state = ? where c_number_in_quiz = ?",
                new Object[]{letters + "|" + TextUtils.join(",", cellValues), currentQuestionNumber});
    }
}
