package net.prirenia.carphotoquiz;

/**
 * Quiz modes chosen in ChooseGameModeActivity: CLASSIC and YESNO run in MainActivity, ARCADE in
 * MainActivitySeveralPictures.
 */
public enum GameMode {
    CLASSIC,
    YESNO,
    ARCADE
}
