/*
 * Hosts the quiz screen: it sets up the window for the current Game behaviour, applies the saved
 * settings to QuizFragment and connects an in-app billing processor used for removing ads. A
 * preference listener reacts to each settings change at once and also sets a flag, so that onStart
 * re-applies the guess rows and the free-mode question count, resets the quiz and hands the
 * billing processor to the fragment. The options menu is shown only in free mode and in portrait.
 * It opens settings, resets the quiz, shares a link or starts the ad-removal purchase, whose
 * result arrives in onProductPurchased. onDestroy releases billing and unregisters the listener.
 */
package net.prirenia.carphotoquiz;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

public class MainActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler
{
    /**
     * Preference keys that the listener below compares against to decide which fragment setting to
     * refresh.
     */
    public static final String CHOICES = "pref_numberOfChoices";
    public static final String QUESTIONS = "pref_numberOfQuestionsFreeMode";

    private boolean phoneDevice = true; // used to force portrait mode
    /**
     * Starts true so the first onStart always configures the fragment; the listener sets it again
     * on each change.
     */
    private boolean preferencesChanged = true; // did preferences change?
    private Menu mMenu;
    private ShareActionProvider mShareActionProvider;


    /**
     * Created in onCreate and released in onDestroy; it is also passed to QuizFragment and to the
     * ad check in the menu.
     */
    BillingProcessor bp;
//=====================================================================================================
    // called when the activity is first created
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState); // pass Bundle to superclass

//FULLSCREEN
        if (Game.behaviour == GameBehaviour.COMPETITIVE) {
            // Only competitive mode runs fullscreen without a title, and these requests come
            // before setContentView as the window requires.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            try {
                getSupportActionBar().hide();
            } catch (Exception e) {
            }


        }
//----------------------------------------------------------------------------------------------------

        setContentView(R.layout.activity_main); // inflate the GUI

        // Other modes keep the action bar and show an up arrow, which onOptionsItemSelected
        // handles as android.R.id.home.
        if(Game.behaviour != GameBehaviour.COMPETITIVE) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


        // set default preference values
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // register listener for SharedPreferences changes
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(preferenceChangeListener);

        // determine screen size
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // Large and extra-large screens count as tablets and keep free rotation, while every other
        // size is locked to portrait.
        if(screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            phoneDevice = false; // not a phone-sized device

        if (phoneDevice)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //initialize BillingProcessor with IBillingHandler
        bp = BillingProcessor.newBillingProcessor(this, getString(R.string.app_license_key), this);
        //initialized service and connect it
        bp.initialize();
    }/*end method onCreate*/

    @Override
    protected void onStart()
    {
        super.onStart(); // called when the activity becomes visible


        // Settings are applied before resetQuiz so the new quiz uses the current number of choices
        // and questions; the flag then stays cleared until the next preference change.
        if (preferencesChanged)
        {
            QuizFragment quizFragment =
                    (QuizFragment) getFragmentManager().findFragmentById(R.id.quizFragment);
            quizFragment.updateNumberOfQuestionsInFreeGameMode(PreferenceManager.getDefaultSharedPreferences(this));
            quizFragment.updateGuessRows(PreferenceManager.getDefaultSharedPreferences(this));
            quizFragment.resetQuiz();
            quizFragment.putBillingProcessor(bp);
            preferencesChanged = false;
        }

    }/*end method onStart*/
//-----------------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //handle in-app purchases
        if(!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }
//-----------------------------------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        // The listener is unregistered here because it was registered in onCreate and refers to
        // this activity's fragment.
        if (bp != null)
            bp.release(); //destroy service and disconnect it
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        super.onDestroy();
    }
//=====================================================================================================
    // called when the user accesses the options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu exists only in free game mode and, judged by the real display size including
        // the system bars, in portrait; returning false shows no menu.
        if (Game.behaviour == GameBehaviour.FREE) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getRealSize(size);

            if (size.x < size.y)  // menu only in portrait orientation
            {
                getMenuInflater().inflate(R.menu.main, menu); // inflate the menu

                SharedPreferences sharedPreferences =
                        getSharedPreferences(IConst.APP_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
                // If isAdsOff reports that ads are already off, the ad-removal item is removed
                // before the menu is shown.
                if (CoinsAndPaymentsManager.isAdsOff(this, bp, sharedPreferences))
                    menu.removeItem(R.id.action_off_advertising);

                // Kept so that onProductPurchased can remove the ad-removal item later; it stays
                // null when no menu was inflated.
                mMenu = menu;
                return true;
            }
        }
        return false;
    }
//---------------------------------------------------------------------------------------------------
    // called when the user selects an option from the menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // switch the user's choice
        int itemID = item.getItemId();

        // Up finishes the activity; its id then matches none of the branches below and reaches the
        // super call.
        if (item.getItemId() == android.R.id.home)
            finish();

        if (itemID == R.id.action_settings)
        {
            Intent preferencesIntent =
                    new Intent(this, SettingsActivity.class);
            startActivity(preferencesIntent); // open the SettingsActivity
            return true;
        }
        else if (itemID == R.id.action_reset_quiz)
        {
            // get a reference to the QuizFragment and reset the quiz
            QuizFragment quizFragment =
                    (QuizFragment) getFragmentManager().
                            findFragmentById(R.id.quizFragment);
            quizFragment.resetQuiz();
            return true;
        }
        else if (itemID == R.id.action_share_applink) {
            // The share text goes through a chooser, so the user picks the target app each time.
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text));
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_method)));

            return true;
        }
        else if (itemID == R.id.action_off_advertising) {
                // Starts the purchase flow; the billing processor receives the returning result
                // through onActivityResult and then calls onProductPurchased or onBillingError.
                bp.purchase(this, getString(R.string.product_id_off_ads));

            return true;
        }

        return super.onOptionsItemSelected(item); // call super's method
    }
//-----------------------------------------------------------------------------------------------------

    // listener for changes to the app's SharedPreferences
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener()
            {
                // called when the user changes the app's preferences
                @Override
                public void onSharedPreferenceChanged(
                        SharedPreferences sharedPreferences, String key)
                {
                    // Flagging every change means the next onStart re-applies both settings and
                    // resets the quiz again, even when a branch below already did.
                    preferencesChanged = true; // user changed app setting

                    QuizFragment quizFragment = (QuizFragment)
                            getFragmentManager().findFragmentById(R.id.quizFragment);

                    // Exceptions such as a missing fragment are swallowed, so a failed refresh
                    // does not crash the listener.
                    try
                    {
                        if (key.equals(CHOICES)) // # of choices to display changed
                        {
                            // The fragment's rows are refreshed before the reset so the restarted
                            // quiz is built with the new count.
                            quizFragment.updateGuessRows(sharedPreferences);
                            quizFragment.resetQuiz();
                            Toast.makeText(MainActivity.this, R.string.restarting_quiz,
                                    Toast.LENGTH_SHORT).show();
                        }
                        else if (key.equals(QUESTIONS)) // # questions in free game mode changed
                        {
                            quizFragment.updateNumberOfQuestionsInFreeGameMode(sharedPreferences);
                            quizFragment.resetQuiz();
                            Toast.makeText(MainActivity.this, R.string.restarting_quiz,
                                    Toast.LENGTH_SHORT).show();
                        }
                        else if (key.equals(IConst.PREF_QUESTIONS_LANGUAGE)) // # questions language
                        // changed
                        {
                            quizFragment.resetQuiz();
                            Toast.makeText(MainActivity.this, R.string.restarting_quiz,
                                    Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {}

                }
            }; // end OnSharedPreferenceChangeListener
//=====================================================================================================
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Called after a successful purchase; the only purchase started from this screen is ad
        // removal, so its menu item is removed.
        mMenu.removeItem(R.id.action_off_advertising);
        Toast.makeText(this, R.string.off_advertising_complete, Toast.LENGTH_LONG).show();
    }
//-----------------------------------------------------------------------------------------------------
    @Override
    public void onPurchaseHistoryRestored() {
    }
//-----------------------------------------------------------------------------------------------------
    @Override
    public void onBillingError(int errorCode, Throwable e) {

    }
//-----------------------------------------------------------------------------------------------------
    @Override
    public void onBillingInitialized() {
    }
//=====================================================================================================
} /* end MainActivity*/
