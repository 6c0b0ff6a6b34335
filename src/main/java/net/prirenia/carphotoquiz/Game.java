/*
 * Holds static state that every screen shares: the chosen mode and behaviour, the table being
 * played, and one lazily created ToneGenerator. Each counting helper runs a count(*) query on a
 * table name joined into the SQL. The level arithmetic splits a table into blocks of
 * MAX_NUMBER_OF_QUESTIONS_IN_ONE_LEVEL questions by c_number_in_quiz. When the current table is a
 * pack, the unlock rules use their pack constants, so setCurrentTableNameSubject must run before
 * levels are counted or unlocked.
 */
package net.prirenia.carphotoquiz;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.Locale;

/**
 * Game-wide state (mode, behaviour, the table being played) and the rules of levels, language and
 * sounds that every screen shares.
 */
public class Game implements IConst {
    /**
     * Static, so the choice made on the mode screen stays until another choice is made or the
     * process ends.
     */
    public static GameBehaviour behaviour = GameBehaviour.FREE;
    public static GameMode mode = GameMode.CLASSIC;
    public static final int NUMBER_OF_SECONDS_IN_COMPETITIVE_MODE = 60;

    /**
     * Starts at the main subject table; tapping a pack switches it to that pack's table.
     */
    private static String currentTableNameSubject = TABLE_NAME_SUBJECT;
    private static ToneGenerator toneGenerator;

    public static String getCurrentTableNameSubject() {
        return currentTableNameSubject;
    }

    public static void setCurrentTableNameSubject(String tableName) {
        currentTableNameSubject = tableName;
    }

    public static boolean isChosePackGuessing() {
        // True when the current table is one of TABLE_NAMES_PACKS; the comparison uses equals, so
        // the name must match exactly.
        return Arrays.asList(TABLE_NAMES_PACKS).contains(currentTableNameSubject);
    }

    /**
     * "en" or "ru": the player's choice in the settings, else the device's language when it is one
     * of the two, else "en".
     */
    public static String getLanguage(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_QUESTIONS_LANGUAGE, null);
        if (language == null) {
            language = Locale.getDefault().getLanguage();
        }
        // A stored preference other than "ru", such as "de", also gives "en". The result becomes
        // the suffix of the c_name_ column that is read.
        return language.equals("ru") ? "ru" : "en";
    }

    private static int count(SQLiteDatabase database, String SQL, String... args) {
        // A count(*) query always returns exactly one row, so moveToFirst lands on it and column 0
        // holds the count.
        Cursor cursor = database.rawQuery(SQL, args);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public static int getNumberOfQuestions(SQLiteDatabase database, String tableName) {
        // The table name is joined into the SQL because a placeholder cannot stand for an
        // identifier; only the comparison values are bound.
        return count(database, "select count(*) from " + tableName);
    }

    public static int getNumberOfGuessedQuestions(SQLiteDatabase database, String tableName) {
        return count(database, "select count(*) from " + tableName + " where c_is_guessed = ?", "1");
    }

    public static int getNumberOfLevels(SQLiteDatabase database, String tableName) {
        int numberOfQuestions = getNumberOfQuestions(database, tableName);
        // This is ceiling division. With 20 questions per level, 41 questions give (41 + 19) / 20
        // = 3 levels, the last holding one question; 0 questions give 0 levels.
        return (numberOfQuestions + MAX_NUMBER_OF_QUESTIONS_IN_ONE_LEVEL - 1) / MAX_NUMBER_OF_QUESTIONS_IN_ONE_LEVEL;
    }

    public static int getNumberOfQuestionsInLevel(int levelNumber, SQLiteDatabase database, String tableName) {
        // Counts rows in a range of quiz numbers, so a shorter last level reports its real count.
        // With 20 per level, level 3 covers numbers 41 to 60.
        return count(database, "select count(*) from " + tableName + " where c_number_in_quiz >= ? and c_number_in_quiz <= ?",
                String.valueOf((levelNumber - 1) * MAX_NUMBER_OF_QUESTIONS_IN_ONE_LEVEL + 1),
                String.valueOf(levelNumber * MAX_NUMBER_OF_QUESTIONS_IN_ONE_LEVEL));
    }

    public static int getLevelNumber(int questionNumber) {
        // Question numbers start at 1. With 20 per level, question 40 gives 39 / 20 + 1 = 2, and
        // question 41 gives 3.
        return (questionNumber - 1) / MAX_NUMBER_OF_QUESTIONS_IN_ONE_LEVEL + 1;
    }

    /**
     * 0 when the level is open, else how many more guessed questions of the table open it.
     */
    public static int getNumberOfQuestionsToUnlockLevel(int levelNumber, int numberOfGuessedQuestions) {
        int unlockedLevelsAtStart = isChosePackGuessing() ? NUMBER_OF_UNLOCKED_LEVELS_AT_START_PACK : NUMBER_OF_UNLOCKED_LEVELS_AT_START;
        int questionsPerLevel = isChosePackGuessing() ? NUMBER_OF_GUESSED_QUESTIONS_IN_ONE_LEVEL_TO_UNLOCK_NEXT_LEVEL_PACK
                : NUMBER_OF_GUESSED_QUESTIONS_IN_ONE_LEVEL_TO_UNLOCK_NEXT_LEVEL;
        // Example with 2 levels open at the start and 10 guessed questions per level: level 4 with
        // 15 guessed needs (4 − 2) × 10 − 15 = 5 more. Level 2 gives −15, which is clamped to 0.
        int needed = (levelNumber - unlockedLevelsAtStart) * questionsPerLevel - numberOfGuessedQuestions;
        return Math.max(needed, 0);
    }

    public static int getStopTimeBeforeLoadingNextQuestion(Activity activity) {
        return 1000;
    }

    public static void playButtonSound(SoundType soundType, Context context) {
        int tone;
        // CLICK, and any type not listed here, falls to the default beep.
        switch (soundType) {
            case RIGHT: tone = ToneGenerator.TONE_PROP_ACK; break;
            case WRONG: tone = ToneGenerator.TONE_PROP_NACK; break;
            case COINS: tone = ToneGenerator.TONE_CDMA_PIP; break;
            case NOTIFICATION: tone = ToneGenerator.TONE_PROP_PROMPT; break;
            default: tone = ToneGenerator.TONE_PROP_BEEP;
        }
        try {
            // Created once and reused for every sound. If construction fails it stays null, so the
            // next sound tries again.
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
            }
            toneGenerator.startTone(tone, 150);
        } catch (RuntimeException e) {
            // no audio output: the game goes on silently
        }
    }

    public static void logEventFirebaseAnalytics(FirebaseAnalytics firebaseAnalytics, String event, PairStringAndT<?>... pairs) {
        Bundle bundle = new Bundle();
        for (PairStringAndT<?> pair : pairs) {
            // A pair that reports Integer as its class goes in as an int; every other value, null
            // included, is stored as its String.valueOf text.
            if (pair.getSecondClass() == Integer.class) {
                bundle.putInt(pair.getFirst(), (Integer) pair.getSecond());
            } else {
                bundle.putString(pair.getFirst(), String.valueOf(pair.getSecond()));
            }
        }
        firebaseAnalytics.logEvent(event, bundle);
    }

    public static boolean isGoogleSignedIn(Context context) {
        // True whenever GoogleSignIn still holds a last signed-in account on this device.
        return GoogleSignIn.getLastSignedInAccount(context) != null;
    }
}
