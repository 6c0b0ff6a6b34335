/*
 * Keeps a running quiz score that starts at 0 and changes by a fixed amount per answer, chosen by
 * game mode. Each answer method adds its delta to value and returns it as text: correct answers
 * get a leading "+", and wrong answers carry the minus sign of the number itself. A mode with no
 * matching case changes nothing and returns "+0" or "0".
 */
package net.prirenia.carphotoquiz;

public class Score {
    private int value;

    public Score() {
        value = 0;
    }

    public void reset() {
        value = 0;
    }

    public int getValue() {
        return value;
    }

    public String correctAnswer(GameMode gameMode) {
        int deltaValue = 0;

        if (gameMode == GameMode.CLASSIC || gameMode == GameMode.YESNO) {
            deltaValue = 100;
        }

        value += deltaValue;

        return "+" + deltaValue;
    }

    /**
     * In arcade mode, fewer earlier successes earn more: a count of 1 gives +100 and 4 gives +20.
     * Any other count, such as 0 or 5, adds nothing.
     */
    public String correctAnswer(GameMode gameMode, int numberOfSuccessfulGuesses) {
        int deltaValue = 0;

        if (gameMode == GameMode.ARCADE) {
            switch (numberOfSuccessfulGuesses) {
                case 1:
                    deltaValue = 100;
                    break;
                case 2:
                    deltaValue = 60;
                    break;
                case 3:
                    deltaValue = 40;
                    break;
                case 4:
                    deltaValue = 20;
                    break;
            }
        }

        value += deltaValue;

        return "+" + deltaValue;
    }

    public String wrongAnswer(GameMode gameMode) {
        int deltaValue = 0;

        if (gameMode == GameMode.CLASSIC) {
            deltaValue = -60;
        } else if (gameMode == GameMode.YESNO) {
            deltaValue = -80;
        }

        value += deltaValue;

        return String.valueOf(deltaValue);
    }

    /**
     * Arcade penalties depend on the count: 0 gives -100, and 1 to 4 give -20 to -50. For example,
     * a score of 100 followed by a wrong answer with count 1 becomes 80, and the method returns
     * "-20".
     */
    public String wrongAnswer(GameMode gameMode, int numberOfSuccessfulGuesses) {
        int deltaValue = 0;

        if (gameMode == GameMode.ARCADE) {
            switch (numberOfSuccessfulGuesses) {
                case 0:  deltaValue = -100; break;
                case 1:  deltaValue = -20;  break;
                case 2:  deltaValue = -30;  break;
                case 3:  deltaValue = -40;  break;
                case 4:  deltaValue = -50;  break;
            }
        }

        value += deltaValue;

        return String.valueOf(deltaValue);
    }
}
