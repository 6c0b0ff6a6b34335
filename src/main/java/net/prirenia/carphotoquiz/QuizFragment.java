/*
 * Runs one round of the car-photo quiz. resetQuiz reads every car id from the local database,
 * shuffles a question list and calls loadNextQuestion. loadNextQuestion pops the next id, loads
 * its photo and fills either the named buttons or the single Yes/No name. The click listeners
 * count guesses and hand off to rightAnswer or wrongAnswer, which either queue the next question
 * on the shared Handler or open the results dialog. The static Game.mode and Game.behaviour choose
 * the layout, the counter text and the end rule. In CLASSIC, updateGuessRows must run before
 * resetQuiz, since loadNextQuestion picks among the buttons of guessRows rows and fails with none.
 */
package net.prirenia.carphotoquiz;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The whole-photo quiz. CLASSIC shows up to three rows of three names to choose from; YESNO shows
 * one name, the right one or another, with Yes and No. FREE runs a set number of questions,
 * COMPETITIVE runs against a timer for points.
 */
public class QuizFragment extends Fragment implements IConst {

    private TextView questionNumberTextView;
    private TextView currentScoreTextView, receivedPointsForPreviousAnswerTextView;
    private ProgressBar timerProgressBar;
    private ImageView questionImageView;
    private ProgressBar processLoadingImageProgressBar;
    private LinearLayout retryLoadImageLinearLayout;
    /**
     * The three button rows. Only the first guessRows are shown and filled, and each is taken to
     * hold three buttons, since loadNextQuestion indexes names by row * 3 + column.
     */
    private LinearLayout[] guessLinearLayout;
    private LinearLayout yesNoLinearLayout;
    private TextView yesNoNameTextView;
    private Button yesButton, noButton;
    private TextView answerTextView;

    private Animation shakeAnimation;
    /**
     * Number of visible button rows, set by updateGuessRows. It is zero in YESNO and stays zero
     * until that method runs.
     */
    private int guessRows;
    private SecureRandom random;
    /**
     * Runs the delayed next-question loads. resetQuiz clears its queue so a load left from the
     * last round does not pop a question from the new one.
     */
    private Handler handler;

    BillingProcessor bp;
    private InterstitialAd mInterstitialAd;

    private ExternalDbOpenHelper dbOpenHelper;
    private SQLiteDatabase database;

    /**
     * Created only in COMPETITIVE by onCreateView and null otherwise, so every use sits behind a
     * COMPETITIVE check or in resetQuiz's non-FREE branch.
     */
    private Score score;
    /**
     * Built with score in onCreateView for COMPETITIVE only; it is started by resetQuiz and
     * cancelled by onDestroy.
     */
    private CountDownTimer timer;
    /**
     * Id of the car in the current photo. Answers are checked against this id, never against the
     * shown name.
     */
    private String correctAnswer;
    /**
     * In YESNO, the id whose name is shown with the photo: the right one or another.
     */
    private String shownAnswer;
    /**
     * Every car id in the database. loadNextQuestion reshuffles it for each CLASSIC question and
     * draws YESNO alternatives from it.
     */
    private List<String> allIdsList;
    /**
     * Ids still to be asked; each question removes its first element.
     */
    private List<String> quizIdsList;
    /**
     * Right answers this round. In CLASSIC FREE the round ends when this reaches
     * QUESTIONS_IN_QUIZ_THIS_ROUND.
     */
    private int correctAnswers;
    /**
     * Counts every click, right or wrong. YESNO ends on it, and the results dialog reports it.
     */
    private int totalGuesses;

    /**
     * Question count from the preferences, set by updateNumberOfQuestionsInFreeGameMode.
     */
    private int QUESTIONS_IN_QUIZ = 10;
    /**
     * The same count capped at the number of cars, recomputed by resetQuiz for each FREE round.
     */
    private int QUESTIONS_IN_QUIZ_THIS_ROUND = 10;

    private final OnClickListener guessButtonListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Button guessButton = (Button) v;
            ++totalGuesses;
            // Each button shows a name but keeps the car id in its hint, so two cars with the same
            // name still compare by id.
            if (guessButton.getHint().toString().equals(correctAnswer)) {
                disableButtons();
                guessButton.setBackgroundColor(getResources().getColor(R.color.correct_answer));
                rightAnswer();
            } else {
                // In FREE a wrong button is only disabled and the player keeps guessing the same
                // photo; in CLASSIC, wrongAnswer then loads nothing.
                guessButton.setEnabled(false);
                guessButton.setBackgroundColor(getResources().getColor(R.color.incorrect_answer));
                // COMPETITIVE allows one try per photo: every button is locked and the right one
                // is lit before the game moves on.
                if (Game.behaviour == GameBehaviour.COMPETITIVE) {
                    disableButtons();
                    for (int row = 0; row < guessRows; row++) {
                        for (int column = 0; column < guessLinearLayout[row].getChildCount(); column++) {
                            Button button = (Button) guessLinearLayout[row].getChildAt(column);
                            if (button.getHint().toString().equals(correctAnswer)) {
                                button.setBackgroundColor(getResources().getColor(R.color.correct_answer));
                            }
                        }
                    }
                }
                wrongAnswer();
            }
        }
    };

    private final OnClickListener yesNoButtonListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ++totalGuesses;
            disableButtons();
            boolean saidYes = v == yesButton;
            // A right answer is Yes to a shown name that is the answer, or No to one that is not.
            // For example, another car shown with No pressed gives false == false, a right answer.
            if (saidYes == shownAnswer.equals(correctAnswer)) {
                rightAnswer();
            } else {
                // On a wrong answer the shown name is replaced by the right one, so it is visible
                // during the delay before the next question.
                yesNoNameTextView.setText(getName(correctAnswer));
                wrongAnswer();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_quiz, container, false);

        // The database stays open for the fragment's life. getName and resetQuiz query it, and
        // onDestroy closes the helper.
        dbOpenHelper = new ExternalDbOpenHelper(getActivity(), DB_NAME);
        database = dbOpenHelper.openDataBase();
        allIdsList = new ArrayList<>();
        quizIdsList = new ArrayList<>();
        random = new SecureRandom();
        handler = new Handler();

        questionNumberTextView = view.findViewById(R.id.questionNumberTextView);
        currentScoreTextView = view.findViewById(R.id.currentScoreTextView);
        receivedPointsForPreviousAnswerTextView = view.findViewById(R.id.receivedPointsForPreviousAnswerTextView);
        timerProgressBar = view.findViewById(R.id.timerProgressBar);
        questionImageView = view.findViewById(R.id.questionImageView);
        processLoadingImageProgressBar = view.findViewById(R.id.processLoadingImageProgressBar);
        retryLoadImageLinearLayout = view.findViewById(R.id.retryLoadImageLinearLayout);
        // Tapping the retry panel hides it and loads the photo for the current correctAnswer
        // again.
        retryLoadImageLinearLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Game.playButtonSound(SoundType.CLICK, getActivity().getApplicationContext());
                retryLoadImageLinearLayout.setVisibility(View.GONE);
                loadImage();
            }
        });
        guessLinearLayout = new LinearLayout[]{view.findViewById(R.id.row1LinearLayout),
                view.findViewById(R.id.row2LinearLayout), view.findViewById(R.id.row3LinearLayout)};
        // Every button in all three rows gets the same listener, whether or not its row is shown
        // later.
        for (LinearLayout row : guessLinearLayout) {
            for (int column = 0; column < row.getChildCount(); column++) {
                row.getChildAt(column).setOnClickListener(guessButtonListener);
            }
        }
        yesNoLinearLayout = view.findViewById(R.id.yesNoLinearLayout);
        yesNoNameTextView = view.findViewById(R.id.yesNoNameTextView);
        yesButton = view.findViewById(R.id.yesButton);
        noButton = view.findViewById(R.id.noButton);
        yesButton.setOnClickListener(yesNoButtonListener);
        noButton.setOnClickListener(yesNoButtonListener);
        answerTextView = view.findViewById(R.id.answerTextView);
        shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);

        yesNoLinearLayout.setVisibility(Game.mode == GameMode.YESNO ? View.VISIBLE : View.GONE);
        yesNoNameTextView.setVisibility(Game.mode == GameMode.YESNO ? View.VISIBLE : View.GONE);
        questionNumberTextView.setText(getResources().getString(R.string.first_question));

        // COMPETITIVE builds its score and timer here, but only resetQuiz starts the timer, so no
        // countdown runs before the first question.
        if (Game.behaviour == GameBehaviour.COMPETITIVE) {
            score = new Score();
            timerProgressBar.setMax(Game.NUMBER_OF_SECONDS_IN_COMPETITIVE_MODE);
            // The extra second makes the first tick report the full number of seconds.
            timer = new CountDownTimer((Game.NUMBER_OF_SECONDS_IN_COMPETITIVE_MODE + 1) * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    try {
                        // Progress is the whole seconds left, rounded down; any exception during a
                        // tick is dropped.
                        timerProgressBar.setProgress((int) (millisUntilFinished / 1000));
                    } catch (Exception ex) {
                        //do nothing
                    }
                }

                @Override
                public void onFinish() {
                    // When time runs out, the steps are: lock the answers, maybe show an ad, show
                    // the points and send them to the leaderboard for the current mode. An
                    // exception at any step skips the remaining steps.
                    try {
                        disableButtons();
                        showInterstitialAd();
                        TestResultDialogFragment.newInstance(score.getValue())
                                .show(getChildFragmentManager(), "quiz results");
                        Games.getLeaderboardsClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity()))
                                .submitScore(getString(Game.mode == GameMode.YESNO ? R.string.leaderboard_yes_no
                                        : R.string.leaderboard_classic), score.getValue());
                    } catch (Exception ex) {
                        //do nothing
                    }
                }
            };
        } else {
            // Outside COMPETITIVE the timer and score views are hidden, and score and timer stay
            // null.
            timerProgressBar.setVisibility(View.GONE);
            currentScoreTextView.setVisibility(View.GONE);
            receivedPointsForPreviousAnswerTextView.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the countdown so its onFinish cannot open a dialog after the fragment is
        // destroyed.
        if (timer != null) {
            timer.cancel();
        }
        try {
            dbOpenHelper.close();
        } catch (Exception ex) {
            //do nothing
        }
    }

    /**
     * CLASSIC rows: three in COMPETITIVE, else pref_numberOfChoices / 3. YESNO shows no rows.
     */
    public void updateGuessRows(SharedPreferences sharedPreferences) {
        // All rows are hidden first, so a change from three rows to one leaves no stale row
        // visible.
        for (LinearLayout layout : guessLinearLayout) {
            layout.setVisibility(View.GONE);
        }
        if (Game.mode == GameMode.YESNO) {
            guessRows = 0;
        } else if (Game.behaviour == GameBehaviour.COMPETITIVE) {
            guessRows = 3;
        } else {
            // The preference holds the number of names as a string. For example, "6" gives 2 rows
            // and "9" gives 3; text that is not a number makes parseInt throw.
            guessRows = Integer.parseInt(sharedPreferences.getString(MainActivity.CHOICES,
                    getString(R.string.default_number_of_choices))) / 3;
        }
        for (int row = 0; row < guessRows; row++) {
            guessLinearLayout[row].setVisibility(View.VISIBLE);
        }
    }

    public void updateNumberOfQuestionsInFreeGameMode(SharedPreferences sharedPreferences) {
        // Sets both counts; resetQuiz later caps the per-round one at the number of cars.
        QUESTIONS_IN_QUIZ = QUESTIONS_IN_QUIZ_THIS_ROUND = Integer.parseInt(sharedPreferences.getString(
                MainActivity.QUESTIONS, getString(R.string.default_number_of_questions_free_mode)));
    }

    public void putBillingProcessor(BillingProcessor bp) {
        this.bp = bp;
    }

    public void resetQuiz() {
        allIdsList.clear();
        // Reads every id from the Car table in random order.
        Cursor cursor = database.query("Car", new String[]{"c_id"}, null, null, null, null, "RANDOM()");
        while (cursor.moveToNext()) {
            allIdsList.add(cursor.getString(0));
        }
        cursor.close();
        correctAnswers = 0;
        totalGuesses = 0;
        // Drops any next-question load still waiting from the previous round.
        handler.removeCallbacksAndMessages(null);
        quizIdsList = new ArrayList<>(allIdsList);
        Collections.shuffle(quizIdsList, random);
        if (Game.behaviour == GameBehaviour.FREE) {
            // For example, 20 questions requested with 15 cars gives a round of 15, and the
            // question list is cut to those 15.
            QUESTIONS_IN_QUIZ_THIS_ROUND = Math.min(QUESTIONS_IN_QUIZ, allIdsList.size());
            quizIdsList = new ArrayList<>(quizIdsList.subList(0, QUESTIONS_IN_QUIZ_THIS_ROUND));
        } else {
            // Outside FREE the round is timed. The score and its label are reset, and the timer is
            // cancelled before starting so a replay restarts from the full time.
            score.reset();
            currentScoreTextView.setText(getResources().getString(R.string.current_score, score.getValue()));
            receivedPointsForPreviousAnswerTextView.setText("");
            timer.cancel();
            timer.start();
        }
        loadNextQuestion();
    }

    private void loadNextQuestion() {
        // Takes the next question; an empty list throws here.
        correctAnswer = quizIdsList.remove(0);
        answerTextView.setText("");
        // COMPETITIVE counts clicks with no total. YESNO counts clicks, since each click ends a
        // question. CLASSIC counts right answers, since a wrong click keeps the same photo.
        if (Game.behaviour == GameBehaviour.COMPETITIVE) {
            questionNumberTextView.setText(getResources().getString(R.string.question_competitive, totalGuesses + 1));
        } else if (Game.mode == GameMode.YESNO) {
            questionNumberTextView.setText(getResources().getString(R.string.question, totalGuesses + 1, QUESTIONS_IN_QUIZ_THIS_ROUND));
        } else {
            questionNumberTextView.setText(getResources().getString(R.string.question, correctAnswers + 1, QUESTIONS_IN_QUIZ_THIS_ROUND));
        }
        loadImage();

        if (Game.mode == GameMode.YESNO) {
            // Half the time, by nextBoolean, the shown name is swapped for a random other car. The
            // loop redraws until the id differs, so it needs at least two ids.
            shownAnswer = correctAnswer;
            if (random.nextBoolean()) {
                do {
                    shownAnswer = allIdsList.get(random.nextInt(allIdsList.size()));
                } while (shownAnswer.equals(correctAnswer));
            }
            yesNoNameTextView.setText(getName(shownAnswer));
            yesButton.setEnabled(true);
            noButton.setEnabled(true);
            return;
        }

        // The right answer goes last, so the buttons take other names and one of them is then
        // given the right one.
        Collections.shuffle(allIdsList, random);
        allIdsList.add(allIdsList.remove(allIdsList.indexOf(correctAnswer)));
        List<Button> shownButtons = new ArrayList<>();
        for (int row = 0; row < guessRows; row++) {
            for (int column = 0; column < guessLinearLayout[row].getChildCount(); column++) {
                Button button = (Button) guessLinearLayout[row].getChildAt(column);
                // Buttons take ids 0 to guessRows*3-1 of the shuffled list. These all differ from
                // the right one only while the list has more ids than there are buttons.
                String id = allIdsList.get(row * 3 + column);
                button.setBackground(getResources().getDrawable(R.drawable.answer_button_shape));
                button.setText(getName(id));
                button.setHint(id);
                button.setEnabled(true);
                shownButtons.add(button);
            }
        }
        // One shown button, picked at random, is overwritten with the right name and id. So the
        // right answer appears on screen once, provided the other names differ.
        Button rightButton = shownButtons.get(random.nextInt(shownButtons.size()));
        rightButton.setText(getName(correctAnswer));
        rightButton.setHint(correctAnswer);
    }

    private void loadImage() {
        // Passes the current id at medium size, with the image view, progress bar and retry panel,
        // to the shared loader.
        QuestionImageLoaderSingleton.getInstance(getActivity().getApplicationContext()).loadImageToImageView(
                correctAnswer, IMAGE_SIZE_MEDIUM, questionImageView, getActivity(),
                processLoadingImageProgressBar, retryLoadImageLinearLayout, null, null);
    }

    private void rightAnswer() {
        ++correctAnswers;
        Game.playButtonSound(SoundType.RIGHT, getActivity());
        answerTextView.setText(R.string.correct_answer);
        answerTextView.setTextColor(getResources().getColor(R.color.correct_answer));
        // COMPETITIVE shows the points text returned by Score and moves on. FREE YESNO ends after
        // the set number of clicks, and FREE CLASSIC after that many right answers; for example,
        // 10 CLASSIC questions with 3 wrong clicks end on the 13th click.
        if (Game.behaviour == GameBehaviour.COMPETITIVE) {
            showPoints(score.correctAnswer(Game.mode), R.color.correct_answer);
            loadNextQuestionWithDelay();
        } else if (Game.mode == GameMode.YESNO ? totalGuesses == QUESTIONS_IN_QUIZ_THIS_ROUND
                : correctAnswers == QUESTIONS_IN_QUIZ_THIS_ROUND) {
            showResults();
        } else {
            loadNextQuestionWithDelay();
        }
    }

    private void wrongAnswer() {
        Game.playButtonSound(SoundType.WRONG, getActivity());
        answerTextView.setText(R.string.incorrect_answer);
        answerTextView.setTextColor(getResources().getColor(R.color.incorrect_answer));
        if (Game.behaviour == GameBehaviour.COMPETITIVE) {
            showPoints(score.wrongAnswer(Game.mode), R.color.incorrect_answer);
            loadNextQuestionWithDelay();
            return;
        }
        // The shake plays only outside COMPETITIVE.
        answerTextView.startAnimation(shakeAnimation);
        // In CLASSIC FREE nothing more happens here; the same photo waits for another guess.
        if (Game.mode == GameMode.YESNO) {
            if (totalGuesses == QUESTIONS_IN_QUIZ_THIS_ROUND) {
                showResults();
            } else {
                loadNextQuestionWithDelay();
            }
        }
    }

    private void showPoints(String points, int colorId) {
        receivedPointsForPreviousAnswerTextView.setText(points);
        receivedPointsForPreviousAnswerTextView.setTextColor(getResources().getColor(colorId));
        currentScoreTextView.setText(getResources().getString(R.string.current_score, score.getValue()));
    }

    private void showResults() {
        showInterstitialAd();
        // The dialog gets the click count and the number right. For YESNO that is correctAnswers,
        // since some answers are wrong; for CLASSIC it is the round length, since every question
        // ends with a right click.
        TestResultDialogFragment.newInstance(totalGuesses,
                Game.mode == GameMode.YESNO ? correctAnswers : QUESTIONS_IN_QUIZ_THIS_ROUND)
                .show(getChildFragmentManager(), "quiz results");
    }

    private void loadNextQuestionWithDelay() {
        // The wait length comes from Game; any exception when the load runs, such as an empty
        // question list, is dropped.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    loadNextQuestion();
                } catch (Exception ex) {
                    //do nothing
                }
            }
        }, Game.getStopTimeBeforeLoadingNextQuestion(getActivity()));
    }

    private void disableButtons() {
        // Locks every button in all three rows and both Yes/No buttons, whether shown or not.
        for (LinearLayout row : guessLinearLayout) {
            for (int i = 0; i < row.getChildCount(); i++) {
                row.getChildAt(i).setEnabled(false);
            }
        }
        yesButton.setEnabled(false);
        noButton.setEnabled(false);
    }

    private String getName(String id) {
        String name = "";
        // The name column is c_name_ followed by what Game.getLanguage returns. An id with no row
        // gives an empty name.
        Cursor cursor = database.query("Car",
                new String[]{"c_name_" + Game.getLanguage(getActivity().getApplicationContext())}, "c_id = ?",
                new String[]{id}, null, null, null);
        if (cursor.moveToFirst()) {
            name = cursor.getString(0).trim();
        }
        cursor.close();
        return name;
    }

    private void showInterstitialAd() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences(APP_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Ads are requested only when not turned off. COMPETITIVE and FREE use different ad units,
        // and the ad is shown as soon as it loads.
        if (!CoinsAndPaymentsManager.isAdsOff(getActivity(), bp, sharedPref)) {
            mInterstitialAd = new InterstitialAd(getActivity());
            mInterstitialAd.setAdUnitId(getString(Game.behaviour == GameBehaviour.COMPETITIVE
                    ? R.string.mobile_ads_block4_id : R.string.mobile_ads_block1_id));
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    mInterstitialAd.show();
                }
            });
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }
}
