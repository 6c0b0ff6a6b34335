package net.prirenia.carphotoquiz;

/**
 * The extra button a coins dialog may carry.
 */
enum ButtonTypeInDialogWindow {
    DOUBLE_YOUR_BONUS,
    WATCH_ADS_VIDEO_AGAIN
}
