/*
 * Drives the quiz's main menu. On create it opens the bundled question database, starts the ads
 * and analytics services, builds a CoinsAndPaymentsManager bound to the balance view, and wires
 * each button. Every resume does four things: it resets the current subject table, clears saved
 * game states if the device language changed, redraws progress and balance, and grants a
 * once-per-day coin bonus shortly after. The menu's flags live in the manager's SharedPreferences,
 * so that manager must exist before initView or onResume run. A lazily made Volley queue fetches
 * the other-apps list, and onStop cancels those requests by tag.
 */
package net.prirenia.carphotoquiz;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Constants such as DB_NAME, TABLE_NAME_SUBJECT, TABLE_NAMES_PACKS, DAILY_COINS_BONUS and the
 * preference keys come from IConst.
 */
public class MainMenuActivity extends AppCompatActivity implements IConst {

    /**
     * Progress views, filled by loadCurrentGameProgress on each resume.
     */
    ProgressBar numberOfGuessedQuestionsInGameProgressBar;
    TextView percentageOfGuessedQuestionsInGameTextView;
    TextView currentNumberOfGuessedQuestionsInGameTextView;

    ImageButton newLevelsImageButton;
    ImageView newPacksAvailableImageView;
    Button playButton;
    ImageButton rateImageButton;
    ImageButton otherAppsButton;
    ImageButton shopButton;
    ImageButton settingsImageButton;
    Button otherGameModesButton;

    /**
     * The database is opened once in onCreate and shared by the progress counts and the language
     * reset. The helper is closed in onDestroy.
     */
    private ExternalDbOpenHelper dbOpenHelper;
    private SQLiteDatabase database;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Holds the coin balance and the SharedPreferences behind every menu flag read or written
     * here.
     */
    private CoinsAndPaymentsManager coinsAndPaymentsManager;

    /**
     * Created on the first opening of the other-apps dialog, then reused. It stays null if that
     * dialog is never opened, which is why onStop checks it.
     */
    private RequestQueue requestQueue = null;
    /**
     * Set on every other-apps request so onStop can cancel them all together.
     */
    public static final String TAG_FOR_CANCEL_REQUEST = "TagForOurAppsRequest";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView below, otherwise the window
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        // When no action bar exists, getSupportActionBar returns null and the resulting exception
        // from hide is swallowed.
        try {
            getSupportActionBar().hide();
        }
        catch (Exception e) {
            //do nothing
        }
        setContentView(R.layout.activity_main_menu);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Opened before initView and the first onResume, because loadCurrentGameProgress and
        // checkGameLanguageChanging query it.
        dbOpenHelper = new ExternalDbOpenHelper(this, DB_NAME);
        database = dbOpenHelper.openDataBase();

        //initialization MobileAds
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        //initialize mFirebaseAnalytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //[BEGIN OF COINS AND PAYMENTS MANAGER AREA]
        coinsAndPaymentsManager = new CoinsAndPaymentsManager(
                this,
                findViewById(R.id.currentCoinsBalanceTextView),
                getString(R.string.mobile_ads_rewarded_video_for_double_daily_coins_bonus),
                mFirebaseAnalytics,
                false);
        //[END OF COINS AND PAYMENTS MANAGER AREA]

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the menu is resumed, resets the shared current subject table to
        // TABLE_NAME_SUBJECT, undoing any change made by another screen.
        Game.setCurrentTableNameSubject(TABLE_NAME_SUBJECT);
        // The language check and the progress reload both use the database. The bonus check below
        // is deferred and runs after both.
        checkGameLanguageChanging();
        loadCurrentGameProgress();
        try {
            // Posted to run 600 ms later on this thread's looper, where it may add coins and open
            // a dialog. Any exception while posting is ignored.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //check if we can add a daily coins bonus and add it
                    checkDailyCoinsBonus();
                }
            }, 600);
        }
        catch (Exception e) {
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the helper when the activity is destroyed; a failure here is ignored.
        try {
            dbOpenHelper.close();
        }
        catch (Exception e) {
            //do nothing
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels in-flight other-apps requests so their listeners do not touch the dialog views
        // after the screen stops. Volley delivers no response for a cancelled request.
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG_FOR_CANCEL_REQUEST);
        }
    }

    /**
     * Looks up each menu view and attaches its click handler; every handler plays the click sound
     * first.
     */
    private void initView() {
        numberOfGuessedQuestionsInGameProgressBar = findViewById(R.id.numberOfGuessedQuestionsInGameProgressBar);
        percentageOfGuessedQuestionsInGameTextView = findViewById(R.id.percentageOfGuessedQuestionsInGameTextView);
        currentNumberOfGuessedQuestionsInGameTextView = findViewById(R.id.currentNumberOfGuessedQuestionsInGameTextView);

        newLevelsImageButton = findViewById(R.id.newLevelsImageButton);
        newLevelsImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Game.playButtonSound(SoundType.CLICK, getApplicationContext());
                //Hide the new packs indicator once the user has opened the pack list
                if (!coinsAndPaymentsManager.getSharedPreferences().getBoolean(USER_WAS_LOOKED_NEW_AVAILABLE_PACKS, false)) {
                    SharedPreferences.Editor editor = coinsAndPaymentsManager.getSharedPreferences().edit();
                    editor.putBoolean(USER_WAS_LOOKED_NEW_AVAILABLE_PACKS, true);
                    editor.apply();
                    newPacksAvailableImageView.clearAnimation();
                    newPacksAvailableImageView.setVisibility(View.GONE);
                }
                Intent intent = new Intent(MainMenuActivity.this, PackListActivity.class);
                startActivity(intent);
            }
        });
        // The button pulses whatever the flag says; only the badge below depends on the flag.
        newLevelsImageButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pulse));

        // Looked up after the click handler above is attached, which works because that handler
        // reads this field only when clicked.
        newPacksAvailableImageView = findViewById(R.id.newPacksAvailableImageView);
        // The flag defaults to false, so a fresh install shows the pulsing badge until the pack
        // list has been opened once.
        if (!coinsAndPaymentsManager.getSharedPreferences().getBoolean(USER_WAS_LOOKED_NEW_AVAILABLE_PACKS, false)) {
            newPacksAvailableImageView.setVisibility(View.VISIBLE);
            newPacksAvailableImageView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pulse));
        }
        else newPacksAvailableImageView.setVisibility(View.GONE);

        playButton = findViewById(R.id.playButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Game.playButtonSound(SoundType.CLICK, getApplicationContext());
                // Sets the subject table again right before launching the level list.
                Game.setCurrentTableNameSubject(TABLE_NAME_SUBJECT);
                Intent intent = new Intent(MainMenuActivity.this, LevelListActivity.class);
                MainMenuActivity.this.startActivity(intent);
            }
        });

        rateImageButton = findViewById(R.id.rateImageButton);
        rateImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Final so the inner button handler can dismiss it.
                final Dialog rankDialog;
                Game.playButtonSound(SoundType.CLICK, getApplicationContext());
                // Until a star rating has been submitted, the button shows the rating dialog;
                // after that it goes straight to the store page.
                if (!coinsAndPaymentsManager.getSharedPreferences().getBoolean(USER_ALREADY_PRESSED_RATE_BUTTON_WITH_SELECTING_STARS, false)) {
                    rankDialog = new Dialog(MainMenuActivity.this, R.style.myAlertDialogLight);
                    rankDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    rankDialog.setContentView(R.layout.rank_dialog);
                    final RatingBar ratingBar = rankDialog.findViewById(R.id.dialogRatingBar);
                    // Preselects five stars, so submitting without touching the bar counts as 5.
                    ratingBar.setRating(5.0f);
                    final Button rankDialogButton = rankDialog.findViewById(R.id.rankDialogButton);
                    rankDialogButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Game.playButtonSound(SoundType.CLICK, getApplicationContext());
                            SharedPreferences.Editor editor = coinsAndPaymentsManager.getSharedPreferences().edit();
                            // The flag is set only from this button; closing the dialog any other
                            // way leaves it unset, so the dialog appears again next time.
                            editor.putBoolean(USER_ALREADY_PRESSED_RATE_BUTTON_WITH_SELECTING_STARS, true);
                            editor.apply();
                            // Logs the stars cast to int (3.5 stars logs 3), together with the
                            // current coin balance.
                            Game.logEventFirebaseAnalytics(mFirebaseAnalytics, "rank_dialog_rate_button_pressed",
                                    new PairStringAndT<>("number_of_stars", (int) ratingBar.getRating()),
                                    new PairStringAndT<>("coins_balance", coinsAndPaymentsManager.getCOINS()));
                            // Ratings of 4, 4.5 or 5 open the store page; lower ratings only show
                            // a thank-you toast.
                            if (ratingBar.getRating() >= 4.0)
                                openThisAppPageInPlayMarket();
                            else Toast.makeText(MainMenuActivity.this, R.string.thanks_for_rate, Toast.LENGTH_SHORT).show();
                            rankDialog.dismiss();
                        }
                    });
                    // The slide animation is set before show so it applies to this opening.
                    rankDialog.getWindow().getAttributes().windowAnimations = R.style.DialogThemeSlideUpAndDownAnimation;
                    rankDialog.show();
                }
                else {
                    // Uses a different event name from the dialog path and logs only the balance.
                    Game.logEventFirebaseAnalytics(mFirebaseAnalytics, "rate_button_pressed",
                            new PairStringAndT<>("coins_balance", coinsAndPaymentsManager.getCOINS()));
                    openThisAppPageInPlayMarket();
                }


            }
        });
        rateImageButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate360_often));

        otherAppsButton = findViewById(R.id.otherAppsButton);
        otherAppsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Game.playButtonSound(SoundType.CLICK, getApplicationContext());
                // A new full-screen dialog is built on each press, and its list is filled
                // asynchronously when the request answers.
                final Dialog otherAppsDialog = new Dialog(MainMenuActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                otherAppsDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                otherAppsDialog.setContentView(R.layout.other_our_apps_dialog);
                ImageButton otherOurAppsDialogCloseImageButton = otherAppsDialog.findViewById(R.id.otherOurAppsDialogCloseImageButton);
                otherOurAppsDialogCloseImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Game.playButtonSound(SoundType.CLICK, getApplicationContext());
                        otherAppsDialog.dismiss();
                    }
                });

                final TextView otherOurAppsNeedInternetConnectionTextView = otherAppsDialog.findViewById(R.id.otherOurAppsNeedInternetConnectionTextView);
                final ListView otherOurAppsListListView = otherAppsDialog.findViewById(R.id.otherOurAppsListListView);

                // The queue is made once and kept in a field so onStop can cancel this request by
                // its tag.
                if (requestQueue == null) {
                    requestQueue = Volley.newRequestQueue(getApplicationContext());
                }
                // Runs on the main thread with the raw JSON text. It expects an object with an
                // "apps" array whose entries carry name, applicationId, imagePath and a
                // semicolon-separated availableLanguages string.
                Response.Listener<String> responseListener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            String currentLanguage = Game.getLanguage(MainMenuActivity.this);
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray jsonArray = jsonObject.getJSONArray("apps");
                            ArrayList<OurApp> ourApps = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // For example, "en;de" becomes [en, de], and the entry is kept
                                // when the current language is de.
                                List<String> availableLanguages = Arrays.asList(jsonArray.getJSONObject(i).getString("availableLanguages").split(";"));
                                // Drops the entry whose applicationId equals this app's own
                                // package name, so the app never lists itself. It also drops
                                // entries not offered in the current language.
                                if (!jsonArray.getJSONObject(i).getString("applicationId").equals(getBaseContext().getPackageName())
                                        && (availableLanguages.size() == 0 || availableLanguages.contains(currentLanguage))) {
                                    ourApps.add(new OurApp(
                                            jsonArray.getJSONObject(i).getString("name"),
                                            jsonArray.getJSONObject(i).getString("applicationId"),
                                            jsonArray.getJSONObject(i).getString("imagePath")));
                                }
                            }
                            // The adapter is set only after the whole array has parsed. A single
                            // malformed entry throws JSONException, and the connection message
                            // replaces the list instead.
                            CustomAdapterForOurAppsListListView adapter = new CustomAdapterForOurAppsListListView(
                                    ourApps, MainMenuActivity.this, mFirebaseAnalytics);
                            otherOurAppsListListView.setAdapter(adapter);
                        } catch (JSONException e) {
                            otherOurAppsNeedInternetConnectionTextView.setVisibility(View.VISIBLE);
                            otherOurAppsListListView.setVisibility(View.GONE);
                        }

                    }
                };
                // Any network or HTTP failure shows the same message as a parse failure and hides
                // the list.
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        otherOurAppsNeedInternetConnectionTextView.setVisibility(View.VISIBLE);
                        otherOurAppsListListView.setVisibility(View.GONE);
                    }
                };
                // A plain GET for the apps list; the tag set next ties it to the cancel in onStop.
                StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://our-apps.example/ourapps/apps.json", responseListener, errorListener);
                stringRequest.setTag(TAG_FOR_CANCEL_REQUEST);
                requestQueue.add(stringRequest);

                // The dialog is shown at once, before the response arrives, with the list filled
                // in later.
                otherAppsDialog.getWindow().getAttributes().windowAnimations = R.style.DialogThemeSlideUpAndDownAnimation;
                otherAppsDialog.show();
            }
        });

        shopButton = findViewById(R.id.shopButton);
        shopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Game.playButtonSound(SoundType.CLICK, getApplicationContext());
                // Logs the class string of this screen as the source of the shop visit.
                Game.logEventFirebaseAnalytics(mFirebaseAnalytics, "open_shop",
                        new PairStringAndT<>("from_activity", MainMenuActivity.this.getClass().toString()));
                Intent intent = new Intent(MainMenuActivity.this, ShopActivity.class);
                MainMenuActivity.this.startActivity(intent);
            }
        });

        settingsImageButton = findViewById(R.id.settingsImageButton);
        settingsImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Game.playButtonSound(SoundType.CLICK, getApplicationContext());
                Intent intent = new Intent(MainMenuActivity.this, SettingsActivity.class);
                MainMenuActivity.this.startActivity(intent);
            }
        });

        otherGameModesButton = findViewById(R.id.otherGameModesButton);
        otherGameModesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Game.playButtonSound(SoundType.CLICK, getApplicationContext());
                // Like the play button, it fixes the subject table before the mode chooser opens.
                Game.setCurrentTableNameSubject(TABLE_NAME_SUBJECT);
                Intent intent = new Intent(MainMenuActivity.this, ChooseGameModeActivity.class);
                MainMenuActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * Opens this app's store page through the market: scheme. If no app handles that scheme, it
     * falls back to the store's web page for the same package id.
     */
    private void openThisAppPageInPlayMarket() {
        Uri uri = Uri.parse("market://details?id=" + getBaseContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // To count with Play market backstack, After pressing back button,
        // to take back to our application, we need to add following flags to intent.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getBaseContext().getPackageName())));
        }
    }

    /**
     * Grants DAILY_COINS_BONUS once per calendar day by comparing today's day-of-year with the
     * stored one. The default -1 never matches a real day (1 to 366), so the first launch always
     * gets the bonus.
     */
    private void checkDailyCoinsBonus() {
        Calendar cal = Calendar.getInstance();
        int today = cal.get(Calendar.DAY_OF_YEAR);
        int dayOfTheLastGameStart = coinsAndPaymentsManager.getSharedPreferences().getInt(USER_DATE_OF_LAST_GAME_START, -1);
        // Example: with 45 stored and today 46, the bonus is added and 46 is stored. A second
        // resume on day 46 finds the values equal and does nothing.
        if (today != dayOfTheLastGameStart) {
            //add daily coins bonus and show dialog window about it
            SharedPreferences.Editor editor = coinsAndPaymentsManager.getSharedPreferences().edit();
            // The new day is stored before the coins are added and the dialog is shown.
            editor.putInt(USER_DATE_OF_LAST_GAME_START, today);
            editor.apply();
            coinsAndPaymentsManager.updateCoinsBalance(DAILY_COINS_BONUS);
            // The dialog offers a double-your-bonus button backed by the manager's rewarded video
            // manager and plays the coins sound.
            coinsAndPaymentsManager.getDialogManager().showDialogWindowWithCaptionAndTextAndCloseButton(
                    MainMenuActivity.this,
                    getString(R.string.congratulations),
                    getString(R.string.you_have_received_the_daily_coin_bonus, DAILY_COINS_BONUS),
                    getResources().getDrawable(R.drawable.ic_coins),
                    ButtonTypeInDialogWindow.DOUBLE_YOUR_BONUS,
                    coinsAndPaymentsManager.getRewardedVideoAdManager(),
                    false,
                    SoundType.COINS);
        }
    }

    /**
     * Reads guessed and total question counts for the main subject table and shows them as a bar,
     * a percentage and a fraction, then refreshes the balance text.
     */
    private void loadCurrentGameProgress() {
        int totalNumberOfGuessedQuestions = Game.getNumberOfGuessedQuestions(database, TABLE_NAME_SUBJECT);
        int totalNumberOfQuestions = Game.getNumberOfQuestions(database, TABLE_NAME_SUBJECT);
        // An integer percentage, truncated: 37 guessed of 120 gives 3700 / 120 = 30, shown as 30%
        // and 37/120.
        int percentages = (totalNumberOfGuessedQuestions * 100)/totalNumberOfQuestions;
        numberOfGuessedQuestionsInGameProgressBar.setProgress(percentages);
        percentageOfGuessedQuestionsInGameTextView.setText(percentages + "%");
        currentNumberOfGuessedQuestionsInGameTextView.setText(totalNumberOfGuessedQuestions + "/" + totalNumberOfQuestions);

        //Update the coins balance
        coinsAndPaymentsManager.getCoinsBalanceFromSharedPreferencesAndOutputToTextView();
    }

    /*
    method of checking the change of the game language while staying in the main menu activity
    (i.e, the method is called in OnResume)
     */
    private void checkGameLanguageChanging() {
        // A null default marks a first run: the language is only recorded and no saved state is
        // cleared.
        String oldLanguage = coinsAndPaymentsManager.getSharedPreferences().getString(USER_CURRENT_GAME_LANGUAGE, null);
        if (oldLanguage == null) {
            SharedPreferences.Editor editor = coinsAndPaymentsManager.getSharedPreferences().edit();
            editor.putString(USER_CURRENT_GAME_LANGUAGE, Game.getLanguage(MainMenuActivity.this));
            editor.apply();
        }
        else if (!oldLanguage.equals(Game.getLanguage(MainMenuActivity.this))) {
            //clear the current game state in all tables
            database.execSQL("update Car set c_current_game_state = ''");
            // Each pack table named in TABLE_NAMES_PACKS gets the same reset as the Car table.
            for (int i = 0; i < TABLE_NAMES_PACKS.length; i++) {
                database.execSQL("update " + TABLE_NAMES_PACKS[i] +" set c_current_game_state = ''");
            }
            //write to SharedPreferences the new game language
            SharedPreferences.Editor editor = coinsAndPaymentsManager.getSharedPreferences().edit();
            // Stored after clearing, so the next resume finds the languages equal and clears
            // nothing.
            editor.putString(USER_CURRENT_GAME_LANGUAGE, Game.getLanguage(MainMenuActivity.this));
            editor.apply();
        }
    }

}
