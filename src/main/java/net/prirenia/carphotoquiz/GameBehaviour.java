package net.prirenia.carphotoquiz;

/**
 * FREE plays a set number of questions; COMPETITIVE plays against the clock for points.
 */
public enum GameBehaviour {
    FREE,
    COMPETITIVE
}
