/*
 * Binds each Level to a row of the level list and reuses recycled rows. The row colour cycles
 * through the given colours, and the texts come from the level's counts. The lock line and the tap
 * behaviour both depend on isAvailable, which is read again at tap time. An open level starts
 * QuestionListActivity with the level number as an extra; a locked one plays the wrong sound and
 * shakes the row.
 */
package net.prirenia.carphotoquiz;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the level list: number, guessed/total and the row's colour. An open level opens its
 * questions; a locked one tells how many more guessed questions open it and refuses the tap.
 */
public class CustomAdapterForLevelListListView extends BaseAdapter implements IConst {
    private final ArrayList<Level> levels;
    private final Activity activity;
    private final int[] backgroundColors;

    public CustomAdapterForLevelListListView(ArrayList<Level> levels, Activity activity, int[] backgroundColors) {
        this.levels = levels;
        this.activity = activity;
        this.backgroundColors = backgroundColors;
    }

    @Override
    public int getCount() {
        return levels.size();
    }

    @Override
    public Object getItem(int position) {
        return levels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.level_row, parent, false);
        final Level level = levels.get(position);
        // Colours repeat by position: with three colours, rows 0, 3 and 6 share the first. The
        // array must hold at least one colour, since the modulo divides by its length.
        row.setBackgroundColor(backgroundColors[position % backgroundColors.length]);
        ((TextView) row.findViewById(R.id.levelRowNumberTextView)).setText(
                activity.getString(R.string.level_name) + " " + level.getLevelNumber());
        ((TextView) row.findViewById(R.id.levelRowGuessedTextView)).setText(
                level.getNumberOfGuessedQuestions() + "/" + level.getNumberOfQuestions());
        TextView levelRowLockTextView = row.findViewById(R.id.levelRowLockTextView);
        // Both branches set the visibility, because a recycled row may still show the lock line of
        // the level it held before.
        if (level.isAvailable()) {
            levelRowLockTextView.setVisibility(View.GONE);
        } else {
            levelRowLockTextView.setVisibility(View.VISIBLE);
            levelRowLockTextView.setText(activity.getString(R.string.guess_more_to_unlock,
                    level.getNumberOfQuestionsToUnlockLevel()));
        }
        // A new listener on every bind captures this position's level and replaces the one a
        // recycled row carried.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (level.isAvailable()) {
                    Game.playButtonSound(SoundType.CLICK, activity.getApplicationContext());
                    Intent intent = new Intent(activity, QuestionListActivity.class);
                    // The next screen gets only the level number; which table the level belongs to
                    // stays in Game's current table name.
                    intent.putExtra(LEVEL_NUMBER, level.getLevelNumber());
                    activity.startActivity(intent);
                } else {
                    Game.playButtonSound(SoundType.WRONG, activity.getApplicationContext());
                    row.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake));
                }
            }
        });
        return row;
    }
}
