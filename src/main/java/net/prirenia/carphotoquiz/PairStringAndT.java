/*
 * Holds a String together with a value of any type, both set only by the constructor.
 */
package net.prirenia.carphotoquiz;

public class PairStringAndT<T> {
    private String first;
    private T second;

    public PairStringAndT(String first, T second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public T getSecond() {
        return second;
    }

    /**
     * Returns the runtime class of the value; a null value throws NullPointerException.
     */
    public Class<? extends Object> getSecondClass() {
        return second.getClass();
    }
}
