/*
 * Runs one picture quiz round: a car photo is split into four quarter tiles, each first covered by
 * a quarter of a question-mark image, and up to three rows of buttons offer car names read from an
 * SQLite table. resetQuiz loads every car id in random order, builds the list of ids to ask, and
 * calls loadNextQuestion, which picks the answer, requests its photo from
 * QuestionImageLoaderSingleton and fills the buttons, keeping each id in a button's hint and the
 * name in its text. loadQuestionCharacterImage then covers the tiles and enables input, tiles
 * reveal quarters of the loaded photo through cutImage, and guessButtonListener scores a guess and
 * schedules the next question through the Handler. In competitive behaviour a CountDownTimer ends
 * the round and each question takes one guess; in free behaviour the round ends when the correct
 * count reaches QUESTIONS_IN_QUIZ_THIS_ROUND. updateGuessRows has to run before resetQuiz, because
 * guessRows decides which buttons loadNextQuestion fills.
 */
package net.prirenia.carphotoquiz;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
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

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Names such as DB_NAME, TAG and IMAGE_SIZE_MEDIUM are used unqualified and reach this class
 * through the IConst interface.
 */
public class QuizFragmentSeveralPictures extends Fragment implements IConst {

    /* информация о текущем вопросе */
    private TextView questionsNumberTextViewSeveralPictures;
    /**
     * Always three rows, filled in onCreateView; only the first guessRows rows are shown, filled,
     * enabled or disabled.
     */
    private LinearLayout[] guessLinearLayout;
    private LinearLayout retryLoadSignLinearLayoutSeveralPictures;
    /**
     * The tile listener treats a non-null drawable as a tile that can still be opened, so
     * loadNextQuestion sets all four to null between questions.
     */
    private ImageView partImageView1, partImageView2, partImageView3, partImageView4;// 4 разделенных части целого изображения (верхняя левая, верхняя правая, нижняя левая, нижняя правая) соответственно
    private TextView answerTextView;
    private ProgressBar processLoadingSignProgressBarSeveralPictures;
    /**
     * Holds the whole photo; cutImage casts its drawable to BitmapDrawable, so a bitmap must be
     * loaded here before any tile is opened or a guess is right.
     */
    private ImageView currentQuestionImage;

    private Animation shakeAnimation, leftToRightAnimation, rightToLeftShakeAnimation; // анимация при неправильном и правильном ответах

    /**
     * Set by updateGuessRows to 3 in competitive behaviour or choices / 3 in free behaviour; it
     * stays 0 until then, and every row loop runs zero times.
     */
    private int guessRows; //количество видимых строк с вариантами ответа
    private SecureRandom random; //для генерации случайных чисел
    /**
     * Created with no arguments inside onCreateView, so it is bound to that thread's looper and
     * the delayed next-question runnable runs there too.
     */
    private Handler handler; //для задержки загрузки следующего знака

    /* для покупок и рекламы */
    BillingProcessor bp;
    /**
     * A new instance is created each time showInterstitialAd runs, and the listener shows it once
     * it has loaded.
     */
    private InterstitialAd mInterstitialAd;

    /* для работы с БД EXTERNAL */
    private ExternalDbOpenHelper dbOpenHelper;
    /**
     * Opened in onCreateView and queried by resetQuiz and getName; onDestroy closes the helper
     * that opened it.
     */
    private SQLiteDatabase database;

    /* обработчик нажатия на кнопки с вариантами ответа */
    private OnClickListener guessButtonListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Button guessButton = (Button) v;
            // Counts every press, wrong ones included; competitive questions end after one press,
            // so there totalGuesses + 1 is also the number of the current question.
            ++totalGuesses; //увеличиваем число попыток

            //Если выбран правильный ответ
            if (guessButton.getHint().toString().equals(correctAnswer)) {
                // Buttons and tiles are locked at once, so a second tap during the delay before
                // the next question cannot be counted.
                disableButtons();
                Game.playButtonSound(SoundType.RIGHT, getActivity());
                //передать ссылку на текущее изображение вопроса этим элементам, указав под каким номером отображать это изображение
                partImageView1.setImageDrawable(cutImage(currentQuestionImage.getDrawable(), 1, -1));
                partImageView2.setImageDrawable(cutImage(currentQuestionImage.getDrawable(), 2, -1));
                partImageView3.setImageDrawable(cutImage(currentQuestionImage.getDrawable(), 3, -1));
                partImageView4.setImageDrawable(cutImage(currentQuestionImage.getDrawable(), 4, -1));

                ++correctAnswers;
                answerTextView.setText(R.string.correct_answer);
                answerTextView.setTextColor(getResources().getColor(R.color.correct_answer));
                if (Game.behaviour == GameBehaviour.COMPETITIVE) {
                    receivedPointsForPreviousAnswerTextViewSeveralPictures.startAnimation(rightToLeftShakeAnimation);
                    // Points depend on numberOfOpenedPartsOfImage, which counts tiles opened for
                    // this question and is only raised in competitive behaviour.
                    receivedPointsForPreviousAnswerTextViewSeveralPictures.setText(score.correctAnswer(Game.mode, numberOfOpenedPartsOfImage));
                    receivedPointsForPreviousAnswerTextViewSeveralPictures.setTextColor(getResources()
                            .getColor(R.color.correct_answer));
                }
                guessButton.setBackgroundColor(getResources().getColor(R.color.correct_answer));

                //если правильные ответы количеством равны числу вопросов в викторине
                if (Game.behaviour != GameBehaviour.COMPETITIVE && correctAnswers == QUESTIONS_IN_QUIZ_THIS_ROUND) {
                    showInterstitialAd();
                    TestResultDialogFragment
                            .newInstance(totalGuesses, QUESTIONS_IN_QUIZ_THIS_ROUND)
                            .show(getChildFragmentManager(), "quiz results");
                } else {
                    loadNextQuestionWithDelay();
                }
            }
            //Если выбран неправильный ответ
            else {
                // In free behaviour only the pressed button is locked and the same question stays,
                // so the player keeps guessing until right.
                guessButton.setEnabled(false);
                Game.playButtonSound(SoundType.WRONG, getActivity());
                answerTextView.setText(R.string.incorrect_answer);
                answerTextView.setTextColor(getResources().getColor(R.color.incorrect_answer));
                if (Game.behaviour != GameBehaviour.COMPETITIVE) {
                    answerTextView.startAnimation(shakeAnimation);
                }
                // In competitive behaviour one wrong guess ends the question: the photo is
                // revealed, the right button is marked and the next question is scheduled.
                if (Game.behaviour == GameBehaviour.COMPETITIVE) {
                    receivedPointsForPreviousAnswerTextViewSeveralPictures.startAnimation(leftToRightAnimation);
                    receivedPointsForPreviousAnswerTextViewSeveralPictures.setText(score.wrongAnswer(Game.mode, numberOfOpenedPartsOfImage));
                    receivedPointsForPreviousAnswerTextViewSeveralPictures.setTextColor(getResources().getColor(R.color.incorrect_answer));
                    //передать ссылку на текущее изображение вопроса этим элементам, указав под каким номером отображать это изображение
                    disableButtons();
                    partImageView1.setImageDrawable(cutImage(currentQuestionImage.getDrawable(), 1, -1));
                    partImageView2.setImageDrawable(cutImage(currentQuestionImage.getDrawable(), 2, -1));
                    partImageView3.setImageDrawable(cutImage(currentQuestionImage.getDrawable(), 3, -1));
                    partImageView4.setImageDrawable(cutImage(currentQuestionImage.getDrawable(), 4, -1));

                    // The break only leaves the inner column loop, so the remaining rows are still
                    // scanned; the hint marks the button holding correctAnswer.
                    for (int row = 0; row < guessRows; row++) {
                        LinearLayout currentGuessRow = guessLinearLayout[row];
                        for (int column = 0; column < currentGuessRow.getChildCount(); column++) {
                            if (((Button) currentGuessRow.getChildAt(column)).getHint().toString().equals(correctAnswer)) {
                                ((Button) currentGuessRow.getChildAt(column)).setBackgroundColor(getResources().getColor(R.color.correct_answer));
                                break;
                            }
                        }
                    }
                    guessButton.setBackgroundColor(getResources().getColor(R.color.incorrect_answer));
                    loadNextQuestionWithDelay();
                }
            }

            // Runs after either outcome so the total shown includes the points just won or lost.
            if (Game.behaviour == GameBehaviour.COMPETITIVE) {
                currentScoreTextViewSeveralPictures.setText(getResources().getString(R.string.current_score, score.getValue()));
            }
        }
    };

    /* обработчик нажатия на части изображения */
    private int numberOfOpenedPartsOfImage = 0;

    private OnClickListener partImageViewListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageView touchedPartImageView = (ImageView) v;
            // After a tile is opened it holds a non-null revealed quarter, so the
            // setEnabled(false) at the end is what prevents a second count.
            if (touchedPartImageView.getDrawable() != null) {//часть ещё закрыта изображением со знаком вопроса
                Game.playButtonSound(SoundType.CLICK, getActivity());
                if (Game.behaviour == GameBehaviour.COMPETITIVE) {
                    numberOfOpenedPartsOfImage++;
                }
                // The view id picks which quarter, numbered as in cutImage: 1 top left, 2 top
                // right, 3 bottom left, 4 bottom right.
                switch (v.getId()) {
                    case R.id.partImageView1:
                        partImageView1.setImageDrawable(cutImage(currentQuestionImage.getDrawable(), 1, -1));
                        break;
                    case R.id.partImageView2:
                        partImageView2.setImageDrawable(cutImage(currentQuestionImage.getDrawable(), 2, -1));
                        break;
                    case R.id.partImageView3:
                        partImageView3.setImageDrawable(cutImage(currentQuestionImage.getDrawable(), 3, -1));
                        break;
                    case R.id.partImageView4:
                        partImageView4.setImageDrawable(cutImage(currentQuestionImage.getDrawable(), 4, -1));
                        break;
                }
                v.setEnabled(false);//заблокировать повторное открытие
            }
        }
    };

    /* Конструктор */
    public QuizFragmentSeveralPictures() {

    }

    /* Создание фрагмента */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_quiz_fragment_several_pictures, container, false);


        // The database is opened once per view creation and is needed by resetQuiz and getName
        // before any question loads.
        dbOpenHelper = new ExternalDbOpenHelper(getActivity(), DB_NAME);
        database = dbOpenHelper.openDataBase();
        allIdsList = new ArrayList<>();
        quizIdsList = new ArrayList<>();

        random = new SecureRandom();
        handler = new Handler();

        currentScoreTextViewSeveralPictures = view.findViewById(R.id.currentScoreTextViewSeveralPictures);
        receivedPointsForPreviousAnswerTextViewSeveralPictures = view.findViewById(R.id.receivedPointsForPreviousAnswerTextViewSeveralPictures);
        timerProgressBarSeveralPictures = view.findViewById(R.id.timerProgressBarSeveralPictures);
        questionsNumberTextViewSeveralPictures = view.findViewById(R.id.questionsNumberTextViewSeveralPictures);
        partImageView1 = view.findViewById(R.id.partImageView1);
        partImageView2 = view.findViewById(R.id.partImageView2);
        partImageView3 = view.findViewById(R.id.partImageView3);
        partImageView4 = view.findViewById(R.id.partImageView4);
        currentQuestionImage = view.findViewById(R.id.currentQuestionImageImageView);
        processLoadingSignProgressBarSeveralPictures = view.findViewById(R.id.processLoadingSignProgressBarSeveralPictures);
        retryLoadSignLinearLayoutSeveralPictures = view.findViewById(R.id.retryLoadSignLinearLayoutSeveralPictures);
        // Retrying hides the retry sign and asks the loader again for the photo of the current
        // correctAnswer, with the same views as loadNextQuestion.
        retryLoadSignLinearLayoutSeveralPictures.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Game.playButtonSound(SoundType.CLICK, getActivity().getApplicationContext());
                retryLoadSignLinearLayoutSeveralPictures.setVisibility(View.GONE);
                QuestionImageLoaderSingleton.getInstance(getActivity().getApplicationContext()).loadImageToImageView(
                        correctAnswer,
                        IMAGE_SIZE_MEDIUM,
                        currentQuestionImage,
                        getActivity(),
                        processLoadingSignProgressBarSeveralPictures,
                        retryLoadSignLinearLayoutSeveralPictures,
                        null,
                        QuizFragmentSeveralPictures.this
                );
            }
        });
        // The array size is fixed at three, matching the three rows in the layout.
        guessLinearLayout = new LinearLayout[3];
        guessLinearLayout[0] = view.findViewById(R.id.row1LinearLayoutSeveralPictures);
        guessLinearLayout[1] = view.findViewById(R.id.row2LinearLayoutSeveralPictures);
        guessLinearLayout[2] = view.findViewById(R.id.row3LinearLayoutSeveralPictures);
        answerTextView = view.findViewById(R.id.answerTextViewSeveralPictures);

        partImageView1.setOnClickListener(partImageViewListener);
        partImageView2.setOnClickListener(partImageViewListener);
        partImageView3.setOnClickListener(partImageViewListener);
        partImageView4.setOnClickListener(partImageViewListener);

        // Every button in all three rows gets the listener here, even rows that updateGuessRows
        // later hides.
        for (LinearLayout row : guessLinearLayout) {
            for (int column = 0; column < row.getChildCount(); column++) {
                Button button = (Button) row.getChildAt(column);
                button.setOnClickListener(guessButtonListener);
            }
        }

        questionsNumberTextViewSeveralPictures.setText(getResources().getString(R.string.first_question));

        // Each behaviour loads only the animations its branches use: shake for free, the two slide
        // animations for competitive.
        if (Game.behaviour == GameBehaviour.COMPETITIVE) {
            score = new Score();
            // The bar counts whole seconds, and each onTick sets it to the seconds left.
            timerProgressBarSeveralPictures.setMax(Game.NUMBER_OF_SECONDS_IN_COMPETITIVE_MODE);

            // The extra second makes the bar start full: with a 60 second limit the timer runs
            // 61000 ms, the first ticks divide to 60 or more, and ProgressBar keeps values above
            // its max at the max.
            timer = new CountDownTimer((Game.NUMBER_OF_SECONDS_IN_COMPETITIVE_MODE + 1) * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // A tick can arrive after the view is gone, so any exception is ignored rather
                    // than stopping the timer.
                    try {
                        timerProgressBarSeveralPictures.setProgress((int) (millisUntilFinished / 1000));
                    } catch (Exception ex) {
                        //do nothing
                    }
                }

                @Override
                public void onFinish() {
                    // Ends a competitive round: inputs are locked, an ad may show, the score
                    // dialog opens and the score is sent to the leaderboard; any failure, such as
                    // a missing activity or account, is swallowed.
                    try {
                        disableButtons();
                        showInterstitialAd();
                        //выводим окно , что викторина закончена на мобильном устройстве
                        TestResultDialogFragment.newInstance(score.getValue())
                                .show(getChildFragmentManager(), "quiz results");

                        //закрепляем значение цены рекорда в таблице рекордов
                        Games.getLeaderboardsClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity()))
                                .submitScore(getString(R.string.leaderboard_arcade), score.getValue());
                    } catch (Exception ex) {
                        //do nothing
                    }
                }
            };

            leftToRightAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.left_to_right);
            rightToLeftShakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.right_to_left);
        } else if (Game.behaviour == GameBehaviour.FREE) {
            timerProgressBarSeveralPictures.setVisibility(View.GONE);
            currentScoreTextViewSeveralPictures.setVisibility(View.GONE);
            receivedPointsForPreviousAnswerTextViewSeveralPictures.setVisibility(View.GONE);
            shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        }

        // guessRows is still 0 here, so this only locks the four tiles; the buttons are locked per
        // question in loadNextQuestion.
        disableButtons();
        return view;
    }


    // размеры части изображения, по которым масштабируются вырезанные части
    private int partImageViewWidth = 0;
    /**
     * Both stay 0 until getPartImageViewSize runs, and while either is 0 cutImage returns the
     * unscaled quarter.
     */
    private int partImageViewHeight = 0;

    /**
     * Only the first tile is measured, so all four tiles are treated as the same size; before
     * layout, getWidth and getHeight return 0.
     */
    public void getPartImageViewSize() {
        partImageViewWidth = partImageView1.getWidth();
        partImageViewHeight = partImageView1.getHeight();
    }

    private boolean isFirstImageWithQuestionMarkAlreadyShown = false;

    public void setFirstImageWithQuestionMarkAlreadyShown(boolean is) {
        isFirstImageWithQuestionMarkAlreadyShown = is;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is only created in competitive behaviour, so it is cancelled only then; the
        // try blocks keep one failure from skipping the database close.
        if (Game.behaviour == GameBehaviour.COMPETITIVE) {
            try {
                timer.cancel();
            } catch (Exception ex) {
                //do nothing
            }
        }
        try {
            dbOpenHelper.close();
        } catch (Exception ex) {
            //do nothing
        }
    }

    /**
     * Hides all rows first, so switching from more rows to fewer leaves none of the old rows
     * visible.
     */
    public void updateGuessRows(SharedPreferences sharedPreferences) {
        for (LinearLayout layout : guessLinearLayout) {
            layout.setVisibility(View.GONE);
        }

        if (Game.behaviour == GameBehaviour.COMPETITIVE) {
            guessRows = 3;
        } else if (Game.behaviour == GameBehaviour.FREE) {
            String choices = sharedPreferences.getString(MainActivitySeveralPictures.CHOICES,
                    getString(R.string.default_number_of_choices));
            // The choice count is divided by three buttons per row: "6" gives 2 rows, "9" gives 3,
            // and "8" truncates to 2; a non-numeric value makes parseInt throw
            // NumberFormatException.
            guessRows = Integer.parseInt(choices) / 3;
        }
        // display appropriate number of guess LinearLayouts
        for (int row = 0; row < guessRows; row++)
            guessLinearLayout[row].setVisibility(View.VISIBLE);
    }

    /**
     * QUESTIONS_IN_QUIZ is the count from settings; QUESTIONS_IN_QUIZ_THIS_ROUND is that count
     * capped in resetQuiz by how many ids the table holds.
     */
    private int QUESTIONS_IN_QUIZ = 10; // количество вопросов в викторине в свободном режиме
    private int QUESTIONS_IN_QUIZ_THIS_ROUND = 10;

    public void updateNumberOfQuestionsInFreeGameMode(SharedPreferences sharedPreferences) {
        // Sets both fields to the stored choice; a non-numeric value makes parseInt throw
        // NumberFormatException.
        QUESTIONS_IN_QUIZ = QUESTIONS_IN_QUIZ_THIS_ROUND = Integer.parseInt(
                sharedPreferences.getString(
                        MainActivitySeveralPictures.QUESTIONS,
                        getString(R.string.default_number_of_questions_free_mode)
                )
        );
    }

    /**
     * Only read by showInterstitialAd, where it helps decide whether ads are off.
     */
    public void putBillingProcessor(BillingProcessor bp) {
        this.bp = bp;
    }

    /* начало новой игры */

    private Score score;
    private String correctAnswer; //правильный ответ
    private TextView currentScoreTextViewSeveralPictures, receivedPointsForPreviousAnswerTextViewSeveralPictures;
    private List<String> allIdsList; //список идентификаторов всех автомобилей из БД
    private List<String> quizIdsList; //список идентификаторов автомобилей для текущей викторины

    private int correctAnswers; //количество правильных ответов
    private int totalGuesses; //количество всего попыток

    /**
     * Starts a round: every id is read, counters are cleared, the round's id list is built for the
     * current behaviour, and the first question is loaded.
     */
    public void resetQuiz() {
        allIdsList.clear(); //очистить список идентификаторов
        // Ordering by RANDOM() gives a fresh order of all ids on every reset.
        Cursor cursor = database.query("Car",
                new String[]{"c_id"}, null, null, null, null, "RANDOM()");
        // On an empty table moveToFirst fails, isAfterLast is true and nothing is added.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            allIdsList.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        correctAnswers = 0;
        totalGuesses = 0;
        quizIdsList.clear(); //очистить предыдущий список для викторины

        if (Game.behaviour == GameBehaviour.COMPETITIVE) {
            // Competitive mode uses every id in a fresh copy, so removals in loadNextQuestion
            // never shrink allIdsList, which supplies the answer options.
            quizIdsList = new ArrayList<>(allIdsList);
        } else if (Game.behaviour == GameBehaviour.FREE) {
            int numberOfIds = allIdsList.size();
            // With 7 ids and 10 questions chosen, the round is cut to 7 questions.
            if (numberOfIds < QUESTIONS_IN_QUIZ) {
                QUESTIONS_IN_QUIZ_THIS_ROUND = numberOfIds;
            } else {
                QUESTIONS_IN_QUIZ_THIS_ROUND = QUESTIONS_IN_QUIZ;
            }
            // The loop draws random indices and skips ids already chosen. It only ends because
            // QUESTIONS_IN_QUIZ_THIS_ROUND was capped above at the number of ids.
            for (int i = 1; i <= QUESTIONS_IN_QUIZ_THIS_ROUND; ) {
                // Each draw covers the whole list, so draws that hit an id already chosen are
                // repeated until enough distinct ids are taken.
                int randomIndex = random.nextInt(numberOfIds);
                String id = allIdsList.get(randomIndex);
                if (!quizIdsList.contains(id)) {
                    quizIdsList.add(id);
                    i++;
                }
            }
        }

        // The score, its text and the timer are reset before the first question so the round
        // starts at full time.
        if (Game.behaviour == GameBehaviour.COMPETITIVE) {
            score.reset();
            currentScoreTextViewSeveralPictures.setText(getResources().getString(R.string.current_score, score.getValue()));
            receivedPointsForPreviousAnswerTextViewSeveralPictures.setText("");
            timer.start();
        }
        loadNextQuestion();
    }

    // загружает следующий вопрос
    private void loadNextQuestion() {
        Collections.shuffle(quizIdsList);
        correctAnswer = quizIdsList.remove(0); // получаем первый элемент списка
        answerTextView.setText("");

        if (Game.behaviour == GameBehaviour.COMPETITIVE) {
            questionsNumberTextViewSeveralPictures
                    .setText(getResources().getString(R.string.question_competitive, totalGuesses + 1));
            // Opened tiles are counted from zero for each competitive question.
            numberOfOpenedPartsOfImage = 0;
        } else if (Game.behaviour == GameBehaviour.FREE) {
            //подставить номер текущей попытки и общее число попыток
            questionsNumberTextViewSeveralPictures.setText(
                    getResources().getString(R.string.question, correctAnswers + 1, QUESTIONS_IN_QUIZ_THIS_ROUND));
        }

        // Clearing the tiles hides the previous photo's quarters while the new one loads and makes
        // the tile listener ignore taps until the question mark is drawn.
        partImageView1.setImageDrawable(null);
        partImageView2.setImageDrawable(null);
        partImageView3.setImageDrawable(null);
        partImageView4.setImageDrawable(null);

        // Asks the loader to place the medium-size photo of correctAnswer in currentQuestionImage,
        // handing it the progress and retry views and this fragment.
        QuestionImageLoaderSingleton.getInstance(getActivity().getApplicationContext()).loadImageToImageView(
                correctAnswer,
                IMAGE_SIZE_MEDIUM,
                currentQuestionImage,
                getActivity(),
                processLoadingSignProgressBarSeveralPictures,
                retryLoadSignLinearLayoutSeveralPictures,
                null,
                QuizFragmentSeveralPictures.this
        );

        // After shuffling, the answer is moved to the last index; buttons only take ids from
        // indices below the last, so no other button can show the answer.
        Collections.shuffle(allIdsList); // мешаем список со всеми автомобилями местами

        // переносим правильный ответ в конец списка allIdsList
        int correctAnswerIndex = allIdsList.indexOf(correctAnswer);
        allIdsList.add(allIdsList.remove(correctAnswerIndex));

        ArrayList<Button> arrayListWithoutCorrectAnswerButton = new ArrayList<>();

        //настраиваем список с автомобилями из allIdsList так, что бы на кнопку добавлялся соответствующий ей автомобиль
        for (int row = 0; row < guessRows; row++) {
            for (int column = 0; column < guessLinearLayout[row].getChildCount(); column++) {
                Button newGuessButton = (Button) guessLinearLayout[row].getChildAt(column);

                // With 20 ids the last index is 19 and all nine slots (0 to 8) are shown; with 5
                // ids only slots 0 to 3 are shown and 4 to 8 are hidden.
                int lastIndexInAllIdsList = allIdsList.size() - 1;
                // The slot index assumes three buttons per row.
                int allIdsListRequiredIndex = row * 3 + column;
                if (lastIndexInAllIdsList > allIdsListRequiredIndex) {
                    newGuessButton.setVisibility(View.VISIBLE);
                    // The background is reset because the previous question may have coloured this
                    // button green or red.
                    newGuessButton.setBackground(getResources().getDrawable(R.drawable.answer_button_shape));
                    newGuessButton.setText(getName(allIdsList.get(allIdsListRequiredIndex)));
                    newGuessButton.setHint(allIdsList.get(allIdsListRequiredIndex));

                    arrayListWithoutCorrectAnswerButton.add(newGuessButton);
                } else {
                    newGuessButton.setText("");
                    newGuessButton.setVisibility(View.GONE);
                }
                // All buttons start locked; loadQuestionCharacterImage enables the visible ones.
                newGuessButton.setEnabled(false);
            }
        }

        // случайной кнопке задаем текст правильного ответа
        Button randomButton = arrayListWithoutCorrectAnswerButton.get(random.nextInt(arrayListWithoutCorrectAnswerButton.size()));
        randomButton.setText(getName(correctAnswer));
        randomButton.setHint(correctAnswer);
    }

    //Показывает на частях изображение со знаком вопроса и делает доступными части и видимые кнопки с вариантами ответа
    public void loadQuestionCharacterImage() {
        // The photo can arrive after the player has left the quiz, when nothing is left to show.
        if (getActivity() == null) {
            return;
        }
        // The question-mark image is cut into quarters just like the photo so each tile shows its
        // own quarter of it.
        AssetManager am = getActivity().getAssets();

        // отображает изображение
        try (InputStream questionStream = am.open("question.png")) {
            // Drawable.createFromStream decodes a PNG into a BitmapDrawable, which cutImage needs
            // for its cast.
            Drawable drawable = Drawable.createFromStream(questionStream, "question.png");
            // Black fills any tile area the scaled quarter does not cover; Color.BLACK differs
            // from -1, the value cutImage reads as no fill, while Color.WHITE equals -1 and could
            // not be requested as a fill.
            partImageView1.setImageDrawable(cutImage(drawable, 1, Color.BLACK));
            partImageView2.setImageDrawable(cutImage(drawable, 2, Color.BLACK));
            partImageView3.setImageDrawable(cutImage(drawable, 3, Color.BLACK));
            partImageView4.setImageDrawable(cutImage(drawable, 4, Color.BLACK));
        } catch (IOException ex) {
            // If the asset cannot be read the tiles keep their null drawables; they are still
            // enabled below, but the tile listener ignores taps on them.
            Log.e(TAG, "ОШИБКА ЗАГРУЗКИ question.png", ex);
        }
        // Tiles and visible buttons are enabled only here, so no input is possible until this
        // method runs for the question.
        partImageView1.setEnabled(true);
        partImageView2.setEnabled(true);
        partImageView3.setEnabled(true);
        partImageView4.setEnabled(true);

        //видимые кнопки доступны для нажатия
        for (int row = 0; row < guessRows; row++) {
            LinearLayout currentGuessRow = guessLinearLayout[row];
            for (int column = 0; column < currentGuessRow.getChildCount(); column++) {
                if (currentGuessRow.getChildAt(column).getVisibility() == View.VISIBLE) {
                    currentGuessRow.getChildAt(column).setEnabled(true);
                }
            }
        }
    }

    // загрузка следующего вопроса с задержкой
    private void loadNextQuestionWithDelay() {
        // The delay comes from Game; any exception from loadNextQuestion, such as after the
        // fragment loses its activity, is ignored.
        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        loadNextQuestion();
                                    } catch (Exception ex) {
                                        //do nothing
                                    }
                                }
                            }, Game.getStopTimeBeforeLoadingNextQuestion(getActivity())
        );
    }

    // Метод блокирует кнопки с вариантами ответа и части изображения
    private void disableButtons() {
        // Only the first guessRows rows are touched; hidden rows keep whatever state they had.
        for (int row = 0; row < guessRows; row++) {
            LinearLayout currentGuessRow = guessLinearLayout[row];
            for (int i = 0; i < currentGuessRow.getChildCount(); i++)
                currentGuessRow.getChildAt(i).setEnabled(false);
        }
        partImageView1.setEnabled(false);
        partImageView2.setEnabled(false);
        partImageView3.setEnabled(false);
        partImageView4.setEnabled(false);
    }

    /**
     * Looks up a car name by id in the language column, so for language code X the column read is
     * c_name_X; with no matching row the result is "", and with several rows the last one wins.
     */
    private String getName(String answerToWhichFindsName) {
        String name = "";
        Cursor cursor = database.query("Car",
                new String[]{"c_name_" + Game.getLanguage(getActivity().getApplicationContext())}, "c_id = ?",
                new String[]{answerToWhichFindsName}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            name = cursor.getString(0).trim();
            cursor.moveToNext();
        }
        cursor.close();
        return name;
    }

    // ЛОГИКА ВЫРЕЗАНИЯ нужного участка изображения
    private Drawable cutImage(Drawable sourceImage, int part, int paintBackgroundIntoColor) {
        Bitmap sourceBitmap = ((BitmapDrawable) sourceImage).getBitmap();
        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();
        int width2 = width / 2;
        int height2 = height / 2;

        Bitmap croppedBitmap = null;

        switch (part) {
            case 1:
                croppedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, width2, height2);
                break;
            case 2:
                croppedBitmap = Bitmap.createBitmap(sourceBitmap, width2, 0, width - width2, height2);
                break;
            case 3:
                croppedBitmap = Bitmap.createBitmap(sourceBitmap, 0, height2, width2, height - height2);
                break;
            case 4:
                croppedBitmap = Bitmap.createBitmap(sourceBitmap, width2, height2, width - width2, height - height2);
                break;
        }

        if (partImageViewWidth == 0 || partImageViewHeight == 0) {
            return new BitmapDrawable(getResources(), croppedBitmap);
        } else {
            // The four checks first scale the quarter up until it covers the tile, then down until
            // it fits, keeping its aspect ratio; a tile of 200 by 150 and a quarter of 100 by 100
            // grow to 200 by 200, then shrink to 150 by 150.
            double destinationWidth = croppedBitmap.getWidth();
            double destinationHeight = croppedBitmap.getHeight();

            if (destinationWidth < partImageViewWidth) { //на всякий случай масштабируем что бы изображение было не меньше
                // ширины
                // ImageView
                double diff = partImageViewWidth / destinationWidth;
                destinationWidth *= diff;
                destinationHeight *= diff;
            }

            if (destinationHeight < partImageViewHeight) { //на всякий случай масштабируем что бы изображение было не меньше
                // высоты
                // ImageView
                double diff = partImageViewHeight / destinationHeight;
                destinationWidth *= diff;
                destinationHeight *= diff;
            }


            if (destinationWidth > partImageViewWidth) { //на всякий случай масштабируем что бы изображение было не больше ширины
                // ImageView
                double diff = destinationWidth / partImageViewWidth;
                destinationWidth /= diff;
                destinationHeight /= diff;
            }

            if (destinationHeight > partImageViewHeight) { //на всякий случай масштабируем что бы изображение было не больше
                // высоты
                // ImageView
                double diff = destinationHeight / partImageViewHeight;
                destinationWidth /= diff;
                destinationHeight /= diff;
            }

            // The casts truncate, so the scaled quarter can be up to one pixel smaller than the
            // tile in either direction.
            int scaledWidth = (int) destinationWidth;
            int scaledHeight = (int) destinationHeight;
            croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap, scaledWidth, scaledHeight, true);
            // A new ARGB_8888 bitmap starts fully transparent, so with fill -1 the uncovered area
            // stays see-through.
            Bitmap backgroundBitmap = Bitmap.createBitmap(partImageViewWidth, partImageViewHeight, Bitmap.Config
                    .ARGB_8888);
            Canvas canvas = new Canvas(backgroundBitmap);

            if (paintBackgroundIntoColor != -1) {
                Paint paint = new Paint();
                paint.setColor(paintBackgroundIntoColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPaint(paint); //закрашивает весь холст одним цветом
            }

            // рисуем часть у того угла, которым она примыкает к центру целого изображения
            switch (part) {
                case 1:
                    // Continuing the 200 by 150 example, quarter 1 is drawn at x 50, y 0 so it
                    // meets the tile's bottom right corner, next to the centre of the whole
                    // picture.
                    canvas.drawBitmap(croppedBitmap, partImageViewWidth - scaledWidth,
                            partImageViewHeight - scaledHeight, null);
                    break;
                case 2:
                    canvas.drawBitmap(croppedBitmap, 0f, partImageViewHeight - scaledHeight, null);
                    break;
                case 3:
                    canvas.drawBitmap(croppedBitmap, partImageViewWidth - scaledWidth, 0f, null);
                    break;
                case 4:
                    canvas.drawBitmap(croppedBitmap, 0f, 0f, null);
                    break;
            }
            return new BitmapDrawable(getResources(), backgroundBitmap);
        }
    }

    // Показывает рекламу
    private void showInterstitialAd() {
        // Ads are skipped when CoinsAndPaymentsManager reports them off for these preferences and
        // the billing processor.
        SharedPreferences sharedPref = getActivity().getSharedPreferences("carphotoquizsharedpreferences", Context.MODE_PRIVATE);
        boolean isAdsOff = CoinsAndPaymentsManager.isAdsOff(getActivity(), bp, sharedPref);
        if (!isAdsOff) {
            int adsId;
            // Free and any other behaviour use the first ad unit; competitive uses the fourth.
            if (Game.behaviour == GameBehaviour.FREE) {
                adsId = R.string.mobile_ads_block1_id;
            } else if (Game.behaviour == GameBehaviour.COMPETITIVE) {
                adsId = R.string.mobile_ads_block4_id;
            } else {
                adsId = R.string.mobile_ads_block1_id;
            }
            mInterstitialAd = new InterstitialAd(getActivity());
            mInterstitialAd.setAdUnitId(getString(adsId));
            // The ad is shown as soon as it has loaded, not at a later moment.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    mInterstitialAd.show();
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
    }


    /* игра на время */
    private CountDownTimer timer;
    private ProgressBar timerProgressBarSeveralPictures;
}
