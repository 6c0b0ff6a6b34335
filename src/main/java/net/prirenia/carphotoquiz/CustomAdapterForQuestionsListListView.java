/*
 * Binds one ListView row per array of questions, with three cells per row. A cell with a question
 * is made visible, shows or hides its guessed mark and gets its small image through the shared
 * QuestionImageLoaderSingleton. A tap on it opens GuessImageByLetterActivity with the question
 * number. A null entry hides its cell and drops its listener. Cell views are reached through three
 * parallel id arrays indexed by column.
 */
package net.prirenia.carphotoquiz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

/**
 * Rows of three question cells. Each cell shows its small photo and a mark when guessed; a null
 * question leaves its cell empty; a tap opens the guessing screen for that question.
 */
public class CustomAdapterForQuestionsListListView extends BaseAdapter implements IConst {
    /**
     * Index col in each array names the views of column col, so the three arrays and
     * NUMBER_OF_QUESTIONS_IN_ONE_ROW_LISTVIEW must agree in length.
     */
    private static final int[] CELL_IDS = {R.id.questionCell1, R.id.questionCell2, R.id.questionCell3};
    private static final int[] IMAGE_IDS = {R.id.questionImageView1, R.id.questionImageView2, R.id.questionImageView3};
    private static final int[] GUESSED_IDS = {R.id.questionGuessedTextView1, R.id.questionGuessedTextView2, R.id.questionGuessedTextView3};

    private final ArrayList<Question[]> rows;
    private final Context context;
    private final Activity activity;
    private final FloatingActionButton reloadImagesFloatingActionButton;

    public CustomAdapterForQuestionsListListView(ArrayList<Question[]> rows, Context context, Activity activity,
                                                 FloatingActionButton reloadImagesFloatingActionButton) {
        this.rows = rows;
        this.context = context;
        this.activity = activity;
        this.reloadImagesFloatingActionButton = reloadImagesFloatingActionButton;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.question_row, parent, false);
        // Each array needs at least NUMBER_OF_QUESTIONS_IN_ONE_ROW_LISTVIEW entries; a row with
        // fewer questions must fill the rest with null.
        Question[] questions = rows.get(position);
        for (int col = 0; col < NUMBER_OF_QUESTIONS_IN_ONE_ROW_LISTVIEW; col++) {
            View cell = row.findViewById(CELL_IDS[col]);
            final Question question = questions[col];
            if (question == null) {
                // INVISIBLE rather than GONE keeps the cell's width in the row, so the other cells
                // stay in their columns.
                cell.setVisibility(View.INVISIBLE);
                // A recycled row may have held a question in this cell; clearing the listener
                // drops that old question.
                cell.setOnClickListener(null);
                continue;
            }
            cell.setVisibility(View.VISIBLE);
            // Set both ways, because a recycled row keeps the mark of its previous question.
            row.findViewById(GUESSED_IDS[col]).setVisibility(question.isAlreadyGuessed() ? View.VISIBLE : View.GONE);
            // The question id, as a string, keys the small image. The loader gets the application
            // context and the reload button, and the other arguments are passed as null.
            QuestionImageLoaderSingleton.getInstance(context.getApplicationContext()).loadImageToImageView(
                    String.valueOf(question.getId()), IMAGE_SIZE_SMALL, (ImageView) row.findViewById(IMAGE_IDS[col]),
                    activity, null, null, reloadImagesFloatingActionButton, null);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Game.playButtonSound(SoundType.CLICK, context.getApplicationContext());
                    Intent intent = new Intent(activity, GuessImageByLetterActivity.class);
                    // Only the question's number in the quiz is passed; the game screen looks its
                    // row up by that number in Game's current table.
                    intent.putExtra(QUESTION_NUMBER, question.getNumber());
                    activity.startActivity(intent);
                }
            });
        }
        return row;
    }
}
