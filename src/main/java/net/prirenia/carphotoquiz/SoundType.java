/*
 * Names the sound effects passed to Game.playButtonSound, such as CLICK for button presses.
 */
package net.prirenia.carphotoquiz;

enum SoundType {
    CLICK,
    RIGHT,
    WRONG,
    COINS,
    NOTIFICATION
}
