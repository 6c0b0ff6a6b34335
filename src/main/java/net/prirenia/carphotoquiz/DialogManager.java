/*
 * Builds and shows one dialog per call from a fixed layout. The caption and text are always set,
 * and the image view is hidden when no image is given. buttonType configures the extra button:
 * each kind asks the rewarded video manager to show a video for a number of coins, and closes the
 * dialog only when that call returns true. With no type the button is hidden. The close button is
 * wired, the window animation is set, and the optional sound plays after the dialog appears.
 */
package net.prirenia.carphotoquiz;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the game's message dialogs: a caption, a text, an optional image, a close button and, for
 * the coin dialogs, one extra button that plays a rewarded video.
 */
public class DialogManager implements IConst {

    /**
     * isCancelable: whether Back closes the dialog as well as its close button.
     */
    public void showDialogWindowWithCaptionAndTextAndCloseButton(final Activity activity, String caption, String text,
                                                                 Drawable image, ButtonTypeInDialogWindow buttonType,
                                                                 final RewardedVideoAdManager rewardedVideoAdManager,
                                                                 boolean isCancelable, SoundType sound) {
        // A new Dialog is made on every call and no reference is kept, so a second call shows a
        // second dialog.
        final Dialog dialog = new Dialog(activity, R.style.myAlertDialogLight);
        dialog.setContentView(R.layout.dialog_window_with_caption_and_text);
        dialog.setCancelable(isCancelable);
        ((TextView) dialog.findViewById(R.id.dialogCaptionTextView)).setText(caption);
        ((TextView) dialog.findViewById(R.id.dialogTextTextView)).setText(text);
        ImageView dialogImageView = dialog.findViewById(R.id.dialogImageView);
        if (image != null) {
            dialogImageView.setImageDrawable(image);
        } else {
            // GONE rather than INVISIBLE, so a missing image takes no space in the layout.
            dialogImageView.setVisibility(View.GONE);
        }

        Button dialogExtraButton = dialog.findViewById(R.id.dialogExtraButton);
        if (buttonType == ButtonTypeInDialogWindow.DOUBLE_YOUR_BONUS) {
            dialogExtraButton.setText(R.string.double_your_bonus);
            dialogExtraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Game.playButtonSound(SoundType.CLICK, activity.getApplicationContext());
                    // The daily bonus amount is passed as the coins the video grants. When the
                    // call returns false the dialog stays open, so the player can try again or
                    // close it.
                    if (rewardedVideoAdManager.showRewardedVideoAd(DAILY_COINS_BONUS,
                            ButtonTypeInDialogWindow.DOUBLE_YOUR_BONUS, null)) {
                        dialog.dismiss();
                    }
                }
            });
        } else if (buttonType == ButtonTypeInDialogWindow.WATCH_ADS_VIDEO_AGAIN) {
            dialogExtraButton.setText(activity.getString(R.string.watch_video_for_coins,
                    NUMBER_OF_ADD_COINS_FOR_WATCHING_ADS_VIDEO_AGAIN));
            dialogExtraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Game.playButtonSound(SoundType.CLICK, activity.getApplicationContext());
                    // Grants NUMBER_OF_ADD_COINS_FOR_WATCHING_ADS_VIDEO_AGAIN, the same number
                    // shown in the button text; when the call returns false the dialog stays open.
                    if (rewardedVideoAdManager.showRewardedVideoAd(NUMBER_OF_ADD_COINS_FOR_WATCHING_ADS_VIDEO_AGAIN,
                            ButtonTypeInDialogWindow.WATCH_ADS_VIDEO_AGAIN, ButtonTypeInDialogWindow.WATCH_ADS_VIDEO_AGAIN)) {
                        dialog.dismiss();
                    }
                }
            });
        } else {
            // A null buttonType lands here. rewardedVideoAdManager may then be null, since only
            // the extra button's listeners use it.
            dialogExtraButton.setVisibility(View.GONE);
        }

        dialog.findViewById(R.id.dialogCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Game.playButtonSound(SoundType.CLICK, activity.getApplicationContext());
                dialog.dismiss();
            }
        });
        // The window animation is set before show() so that it applies to the dialog's opening.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogThemeSlideUpAndDownAnimation;
        dialog.show();
        // Played after show() so it sounds together with the dialog; a null sound means the dialog
        // opens silently.
        if (sound != null) {
            Game.playButtonSound(sound, activity.getApplicationContext());
        }
    }
}
