/*
 * Holds one question's id, its number and whether it was already guessed; all three are set in the
 * constructor and have no setters.
 */
package net.prirenia.carphotoquiz;

public class Question {
    private int id;
    private int number;
    private boolean isAlreadyGuessed = false;

    public Question(int id, int number, boolean isAlreadyGuessed) {
        this.id = id;
        this.number = number;
        this.isAlreadyGuessed = isAlreadyGuessed;
    }

    public int getId() {
        return id;
    }

    public int getNumber() {
        return number;
    }

    public boolean isAlreadyGuessed() {
        return isAlreadyGuessed;
    }
}
