/*
 * Immutable value describing one row of the level list: its number, its question total, its
 * guessed count and how many more guesses unlock it. LevelListActivity builds one per level and
 * hands the list to the list adapter, and every field is set only in the constructor.
 */
package net.prirenia.carphotoquiz;

public class Level {

    private int levelNumber;
    private int numberOfQuestions;
    private int numberOfGuessedQuestions;
    private int numberOfQuestionsToUnlockLevel;

    public Level(int levelNumber, int numberOfQuestions, int numberOfGuessedQuestions, int numberOfQuestionsToUnlockLevel) {
        this.levelNumber = levelNumber;
        this.numberOfQuestions = numberOfQuestions;
        this.numberOfGuessedQuestions = numberOfGuessedQuestions;
        this.numberOfQuestionsToUnlockLevel = numberOfQuestionsToUnlockLevel;
    }
//====================================================================================================
    public int getLevelNumber() {
        return levelNumber;
    }
//====================================================================================================
    public int getNumberOfQuestions() {
        return numberOfQuestions;
    }
//====================================================================================================
    public boolean isAvailable() {
        // A level counts as open only when no further guesses are needed; LevelListActivity passes
        // 0 when all levels are unlocked outside pack mode.
        return numberOfQuestionsToUnlockLevel == 0;
    }
//====================================================================================================
    public int getNumberOfGuessedQuestions() {
        return numberOfGuessedQuestions;
    }
//====================================================================================================
    public int getNumberOfQuestionsToUnlockLevel() {
        return numberOfQuestionsToUnlockLevel;
    }
//====================================================================================================
}
