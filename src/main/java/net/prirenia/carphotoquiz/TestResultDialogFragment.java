/*
 * Shows the end-of-quiz result in a modal dialog that offers to play again or return to the menu.
 * One factory stores guesses and right answers in the fragment arguments, and the other stores a
 * point total. onCreateDialog reads Game.behaviour and Game.mode to choose which stored values and
 * message to show. Play again resets the quiz through the parent fragment, so the dialog must be
 * shown as a child of the quiz fragment matching the current mode.
 */
package net.prirenia.carphotoquiz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class TestResultDialogFragment extends DialogFragment {

    /**
     * Values go into the arguments Bundle rather than fields, so they survive the fragment being
     * recreated.
     */
    public static TestResultDialogFragment newInstance(int totalNumberOfGuesses, int numberOfRightAnswers) {
        TestResultDialogFragment testResultDialogFragment = new TestResultDialogFragment();
        Bundle args = new Bundle();
        args.putInt("TOTAL_NUMBER_OF_GUESSES", totalNumberOfGuesses);
        args.putInt("NUMBER_OF_RIGHT_ANSWERS", numberOfRightAnswers);
        testResultDialogFragment.setArguments(args);
        return testResultDialogFragment;
    }

    /**
     * Used for competitive play, where the message shows only the point total.
     */
    public static TestResultDialogFragment newInstance(int numberOfPoints) {
        TestResultDialogFragment testResultDialogFragment = new TestResultDialogFragment();
        Bundle args = new Bundle();
        args.putInt("NUMBER_OF_POINTS", numberOfPoints);
        testResultDialogFragment.setArguments(args);
        return testResultDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // Together with setCanceledOnTouchOutside(false), the player must choose one of the
        // buttons. The fragment's own flag is set too, as it overrides the dialog's when shown.
        dialogBuilder.setCancelable(false);
        setCancelable(false);

        if (Game.behaviour== GameBehaviour.COMPETITIVE){
            dialogBuilder.setMessage(getResources().getString(R.string.results_competitive,
                    getArguments().getInt("NUMBER_OF_POINTS")));
        }
        else if (Game.mode==GameMode.ARCADE || Game.mode==GameMode.CLASSIC){
            // The product is cast to double before dividing, so the percentage keeps its fraction:
            // 7 right of 10 gives 700 / 10 = 70.0, and 2 of 3 gives about 66.67.
            dialogBuilder.setMessage(getResources().getString(R.string.results, getArguments().getInt("TOTAL_NUMBER_OF_GUESSES"),
                    (double) (getArguments().getInt("NUMBER_OF_RIGHT_ANSWERS")*100)/getArguments().getInt("TOTAL_NUMBER_OF_GUESSES")));
        }
        else if (Game.mode==GameMode.YESNO){
            dialogBuilder.setMessage(getResources().getString(R.string.results_yes_no, getArguments().getInt("NUMBER_OF_RIGHT_ANSWERS"),
                    getArguments().getInt("TOTAL_NUMBER_OF_GUESSES")));
        }
        dialogBuilder.setPositiveButton(R.string.play_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Game.playButtonSound(SoundType.CLICK, getActivity());
                if (Game.mode == GameMode.ARCADE) {
                    // Arcade quizzes run in QuizFragmentSeveralPictures and every other mode in
                    // QuizFragment; each cast fails if the parent is of the other type.
                    QuizFragmentSeveralPictures fragment = (QuizFragmentSeveralPictures) getParentFragment();
                    fragment.resetQuiz();
                }
                else {
                    QuizFragment fragment = (QuizFragment) getParentFragment();
                    fragment.resetQuiz();
                }
            }
        });
        dialogBuilder.setNeutralButton(R.string.go_back_to_menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Game.playButtonSound(SoundType.CLICK, getActivity());
                // Finishing the host activity leaves the quiz and returns to the activity beneath
                // it.
                getActivity().finish();
            }
        });
        Dialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog alertDialog = (AlertDialog)dialog;
                // Buttons only exist once the dialog is shown, so they are styled here. System
                // click sounds are turned off because each click handler already plays the game's
                // own sound.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setSoundEffectsEnabled(false);
                alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setSoundEffectsEnabled(false);

                //Set text colour for buttons
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                        TestResultDialogFragment.this.getResources().getColor(R.color.correct_answer));
                alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(
                        TestResultDialogFragment.this.getResources().getColor(R.color.black));
            }
        });

        return dialog;
    }
}
