/*
 * Shows the levels of the current subject table as a list, each with its guessed count and how
 * many more correct answers unlock it. onCreate opens the quiz database and keeps it for the life
 * of the activity. Every onResume rebuilds the whole list from that database through
 * loadLevelList, and onPause saves the list's scroll state so the rebuild puts the user back where
 * they were. Unlock rules come from Game and from CoinsAndPaymentsManager, which can unlock all
 * levels. onDestroy releases billing and closes the database helper.
 */
package net.prirenia.carphotoquiz;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class LevelListActivity extends AppCompatActivity implements IConst {

    private SQLiteDatabase database;
    private ExternalDbOpenHelper dbOpenHelper;
    private TextView currentNumberOfGuessedQuestionsTextView;
    private ImageButton backToMainMenuImageButton;
    private ListView levelListListView;
    /**
     * Scroll state saved in onPause; it is null until the first pause, so the first load starts at
     * the top.
     */
    private Parcelable listViewState = null;
    private CoinsAndPaymentsManager coinsAndPaymentsManager;
//====================================================================================================
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
//---------------------------------------------------------------------------------------------------------------
//FULLSCREEN
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window features must be requested before setContentView, which is why this block comes
        // first.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        try {
            // If there is no support action bar the call throws, and the empty catch lets start-up
            // go on.
            getSupportActionBar().hide();
        }
        catch(Exception e){}
//---------------------------------------------------------------------------------------------------------------
        setContentView(R.layout.activity_level_list);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        dbOpenHelper = new ExternalDbOpenHelper(this, IConst.DB_NAME);
        // This handle stays open until onDestroy closes the helper, and loadLevelList reads
        // through it on each resume.
        database = dbOpenHelper.openDataBase();
        
        backToMainMenuImageButton = findViewById(R.id.backToMainMenuImageButton);
        backToMainMenuImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Game.playButtonSound(SoundType.CLICK, getApplicationContext());
                finish();
            }
        });
        currentNumberOfGuessedQuestionsTextView = findViewById(R.id.currentNumberOfGuessedQuestionsTextView);
        levelListListView = findViewById(R.id.levelListListView);
        coinsAndPaymentsManager = new CoinsAndPaymentsManager(this);

    }
//====================================================================================================
    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloading on every resume makes the counts reflect answers given while another screen
        // was on top.
        loadLevelList();
    }
//====================================================================================================
    @Override
    public void onPause()
    {
        try {
            // The saved position is used by loadLevelList after it sets a new adapter.
            listViewState = levelListListView.onSaveInstanceState(); //this can throw null exception
        }
        catch(Exception e)
        {}

        super.onPause();
    }
//====================================================================================================
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //handle in-app purchases
        if(!coinsAndPaymentsManager.getBillingProcessor().handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }
//====================================================================================================
    @Override
    public void onDestroy()
    {
        // Billing is released before super.onDestroy; closing the database comes after it and is
        // wrapped so a failure there does not interrupt teardown.
        coinsAndPaymentsManager.releaseBillingProcessor();  //destroy service and disconnect it
        super.onDestroy();
        try {
            dbOpenHelper.close();
        }
        catch(Exception e){}

    }
//====================================================================================================
    public synchronized void loadLevelList()
    {
        // The subject-wide guessed total feeds both the header, shown as guessed/total such as
        // 23/90, and the unlock threshold of every level.
        int numberOfGuessedQuestions = Game.getNumberOfGuessedQuestions(database, Game.getCurrentTableNameSubject());
        currentNumberOfGuessedQuestionsTextView.setText(
                numberOfGuessedQuestions + "/" + Game.getNumberOfQuestions(database, Game.getCurrentTableNameSubject()));

        ArrayList<Level> levels = new ArrayList<Level>();

        int numberOfLevels = Game.getNumberOfLevels(database, Game.getCurrentTableNameSubject());
        for(int levelCounter = 1; levelCounter <= numberOfLevels; levelCounter++)
        {
            // Counts the guessed rows whose quiz number falls in this level's block; for level 3
            // the range is 31 to 45 inclusive.
            String SQL = "select count(*) from " + Game.getCurrentTableNameSubject() + " where c_is_guessed = 1 and c_number_in_quiz >= "
                    + ((levelCounter - 1) * IConst.MAX_NUMBER_OF_QUESTIONS_IN_ONE_LEVEL + 1) + " and c_number_in_quiz <= "
                    + levelCounter * IConst.MAX_NUMBER_OF_QUESTIONS_IN_ONE_LEVEL;
            Cursor cursorTotalGuessedQuestionsInOneLevel = database.rawQuery(SQL, null);
            // count(*) yields exactly one row, so column 0 holds 0 when the level has no guessed
            // rows.
            cursorTotalGuessedQuestionsInOneLevel.moveToFirst();
            int numberOfGuessedQuestionsInOneLevel = cursorTotalGuessedQuestionsInOneLevel.getInt(0);
            cursorTotalGuessedQuestionsInOneLevel.close();

            int numberOfQuestionsToUnlockLevel = 0;

            // Outside pack guessing, buying all levels leaves the threshold at 0 so every level is
            // open; otherwise Game derives it from the level number and the subject-wide guessed
            // total.
            if(!Game.isChosePackGuessing() && coinsAndPaymentsManager.areAllLevelsUnlock()) {}
            else
            {
                numberOfQuestionsToUnlockLevel =
                        Game.getNumberOfQuestionsToUnlockLevel(levelCounter, numberOfGuessedQuestions);
            }

            levels.add(new Level(levelCounter,
                    Game.getNumberOfQuestionsInLevel(levelCounter, database, Game.getCurrentTableNameSubject()),
                    numberOfGuessedQuestionsInOneLevel,
                    numberOfQuestionsToUnlockLevel));
        }

        // A new adapter is built on each load, coloured from the level_list_background_colors
        // array.
        CustomAdapterForLevelListListView levelListViewAdapter =
                new CustomAdapterForLevelListListView(levels, this, getResources().getIntArray(R.array.level_list_background_colors));
        levelListListView.setAdapter(levelListViewAdapter);
        try {
            // Restored after setAdapter, which would otherwise leave the list at the top; any
            // error is ignored and the list stays where the adapter put it.
            if (listViewState != null) {
                levelListListView.onRestoreInstanceState(listViewState);
            }
        }
        catch(Exception e)
        {}
    }

//====================================================================================================
}
