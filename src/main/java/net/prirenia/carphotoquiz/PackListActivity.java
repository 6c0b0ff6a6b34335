/*
 * Shows the list of question packs with sorting controls, a coin balance and a Play Games sign-in
 * button. onCreate opens the external database, sets up the views and creates the
 * CoinsAndPaymentsManager that the click handlers and pack rows use. loadPackList starts a
 * LoadPackListTask, which builds one Pack per pack table in the background, orders it with sort()
 * and hands it to a new adapter. The sort choices are saved in shared preferences as child indexes
 * of the two radio groups. Play Games events with a positive value unlock the matching packs in
 * preferences and trigger a reload.
 */
package net.prirenia.carphotoquiz;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.event.Event;
import com.google.android.gms.games.event.EventBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PackListActivity extends AppCompatActivity implements IConst {
    private ConstraintLayout mainLayoutForPackListActivityConstraintLayout;
    private ImageButton backToMainMenuImageButton;
    private LinearLayout coinsBalanceLinearLayout;
    private ImageButton getMoreCoinsImageButton;
    private ConstraintLayout needInternetConnectionConstraintLayout;
    private ImageButton hideConstraintLayoutAboutNeedInternetConnectionImageButton;
    private RadioGroup sortTypeRadioGroup;
    private RadioGroup sortTypeDownUpRadioGroup;
    private ProgressBar processLoadingPackListProgressBar;
    private ListView packListListView;
    private FloatingActionButton signInGooglePlayGamesFloatingActionButton;

    private ExternalDbOpenHelper dbOpenHelper;
    private SQLiteDatabase database;

    /**
     * Scroll state saved in onPause and restored after the next load; the sort listener clears it
     * so a new order starts at the top.
     */
    private Parcelable listViewState = null;

    /**
     * Null until onCreate assigns it after initView, which is why the sort listener checks for
     * null.
     */
    private CoinsAndPaymentsManager coinsAndPaymentsManager = null;

    /**
     * Uses String.compareTo, so names order by UTF-16 code units and upper case sorts before lower
     * case.
     */
    static Comparator<Pack> compareByName = new Comparator<Pack>() {
        @Override
        public int compare(Pack p1, Pack p2) {
            return p1.getPackName().compareTo(p2.getPackName());
        }
    };

    /**
     * Request code that onActivityResult compares against to recognise a Play Games sign-in
     * result.
     */
    public static final int RC_SIGN_IN_GOOGLE_PLAY_GAMES = 8558;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        try {
            // getSupportActionBar may return null; the resulting exception is swallowed so the
            // screen still opens.
            getSupportActionBar().hide();
        } catch (Exception e) {
        }

        setContentView(R.layout.activity_pack_list);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The database stays open for the activity's lifetime because LoadPackListTask reads it
        // off the main thread; onDestroy closes the helper.
        dbOpenHelper = new ExternalDbOpenHelper(PackListActivity.this, DB_NAME);
        database = dbOpenHelper.openDataBase();

        initView();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Created after initView, so the listeners registered there reach the manager only when
        // clicked.
        coinsAndPaymentsManager = new CoinsAndPaymentsManager(PackListActivity.this,
                findViewById(R.id.currentNumberOfCoinsTextView),
                getString(R.string.mobile_ads_rewarded_video_for_getting_coins_in_pack_list_activity),
                mFirebaseAnalytics, true);

        // Runs on every creation so that events already recorded for a signed-in account unlock
        // packs without a new sign-in.
        checkPacksPurchasingViaGooglePlayGamesEvents();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Packs depend on the billing processor, so the list is loaded here only once it is
        // initialized; before that this path loads nothing.
        if (coinsAndPaymentsManager.getBillingProcessor().isInitialized()) {
            loadPackList();
        }
    }

    @Override
    public void onPause() {
        try {
            // Kept in a try so a failure while saving the scroll state cannot skip super.onPause.
            listViewState = packListListView.onSaveInstanceState();
        } catch (Exception e) {
        }
        super.onPause();
    }

    public void onDestroy() {
        // Billing is released before super.onDestroy. A running load is cancelled, so it fills no
        // list, and the database is closed after it; close errors are ignored.
        coinsAndPaymentsManager.releaseBillingProcessor();
        if (loadPackListTask != null) {
            loadPackListTask.cancel(true);
        }
        super.onDestroy();
        try {
            dbOpenHelper.close();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor gets the result first; the sign-in branch runs only for results it
        // does not handle.
        if (!coinsAndPaymentsManager.getBillingProcessor().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);

            if (RC_SIGN_IN_GOOGLE_PLAY_GAMES == requestCode) {
                GoogleSignInResult task = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

                // Both the returned result and Game.isGoogleSignedIn must agree; otherwise the
                // failure toast is shown and the button stays visible.
                if (task.isSuccess() && Game.isGoogleSignedIn(getApplicationContext()))  {
                    Toast.makeText(getApplicationContext(), getString(R.string.successful_sign_in), Toast.LENGTH_SHORT).show();

                    signInGooglePlayGamesFloatingActionButton.hide();

                    // Checks events right after sign-in so that purchases recorded for this
                    // account unlock packs now.
                    checkPacksPurchasingViaGooglePlayGamesEvents();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void initView() {
        mainLayoutForPackListActivityConstraintLayout = findViewById(R.id.mainLayoutForPackListActivityConstraintLayout);

        backToMainMenuImageButton = findViewById(R.id.backToMainMenuImageButton);
        backToMainMenuImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Game.playButtonSound(SoundType.CLICK, getApplicationContext());
                finish();
            }
        });

        coinsBalanceLinearLayout = findViewById(R.id.coinsBalanceLinearLayout);

        getMoreCoinsImageButton = findViewById(R.id.getMoreCoinsImageButton);
        getMoreCoinsImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Game.playButtonSound(SoundType.CLICK, getApplicationContext());
                coinsAndPaymentsManager.showGetCoinsDialog(mFirebaseAnalytics);
            }
        });

        needInternetConnectionConstraintLayout = findViewById(R.id.needInternetConnectionConstraintLayout);
        // The hide button below writes this flag through coinsAndPaymentsManager's preferences.
        if (getSharedPreferences(APP_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(USER_CLOSED_CAPTION_ABOUT_NEED_INTERNET_CONNECTION_FOR_PLAYING_PACKS, false)) {
            needInternetConnectionConstraintLayout.setVisibility(View.GONE);
        }

        hideConstraintLayoutAboutNeedInternetConnectionImageButton = findViewById(R.id.hideConstraintLayoutAboutNeedInternetConnectionImageButton);
        hideConstraintLayoutAboutNeedInternetConnectionImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Game.playButtonSound(SoundType.CLICK, getApplicationContext());
                SharedPreferences sharedPreferences = coinsAndPaymentsManager.getSharedPreferences();
                SharedPreferences.Editor e = sharedPreferences.edit();
                e.putBoolean(USER_CLOSED_CAPTION_ABOUT_NEED_INTERNET_CONNECTION_FOR_PLAYING_PACKS, true);
                e.apply();
                needInternetConnectionConstraintLayout.setVisibility(View.GONE);
            }
        });

        sortTypeRadioGroup = findViewById(R.id.sortTypeRadioGroup);
        // The stored value is a child index written by the sort listener below; when nothing is
        // saved, 0 selects the first child.
        RadioButton radioButton = (RadioButton)sortTypeRadioGroup.getChildAt(getSharedPreferences(APP_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(USER_SAVED_STATE_SORT_TYPE_FOR_PACKS_LIST, 0));
        // No listener fires here, because listeners are attached only further down.
        radioButton.setChecked(true);

        sortTypeDownUpRadioGroup = findViewById(R.id.sortTypeDownUpRadioGroup);
        radioButton = (RadioButton)sortTypeDownUpRadioGroup.getChildAt(getSharedPreferences(APP_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(USER_SAVED_STATE_SORT_TYPE_DOWN_UP_FOR_PACKS_LIST, 0));
        radioButton.setChecked(true);

        // Sorting stays disabled until LoadPackListTask finishes and onPostExecute enables it
        // again.
        setSortRadioButtonsEnabled(false);

        RadioGroup.OnCheckedChangeListener radioGroupOnCheckedChangeListener =
                new RadioGroup.OnCheckedChangeListener() {
                    @SuppressWarnings("ConstantConditions")
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        Game.playButtonSound(SoundType.CLICK, getApplicationContext());
                        // Before billing is ready, a change is neither saved nor loaded, though
                        // the click sound still plays.
                        if (coinsAndPaymentsManager == null || !coinsAndPaymentsManager.getBillingProcessor().isInitialized()) {
                            return;
                        }

                        listViewState = null;

                        // find the radiobutton by returned id
                        for (int i=0; i< group.getChildCount(); i++) {
                            if (group.getChildAt(i).getId() == checkedId) {
                                SharedPreferences sharedPreferences = coinsAndPaymentsManager.getSharedPreferences();
                                SharedPreferences.Editor e = sharedPreferences.edit();
                                e.putInt(group == sortTypeRadioGroup ? USER_SAVED_STATE_SORT_TYPE_FOR_PACKS_LIST : USER_SAVED_STATE_SORT_TYPE_DOWN_UP_FOR_PACKS_LIST, i);
                                e.apply();
                                break;
                            }
                        }

                        loadPackList();
                    }
                };

        sortTypeRadioGroup.setOnCheckedChangeListener(radioGroupOnCheckedChangeListener);
        sortTypeDownUpRadioGroup.setOnCheckedChangeListener(radioGroupOnCheckedChangeListener);

        processLoadingPackListProgressBar = findViewById(R.id.processLoadingPackListProgressBar);

        packListListView = findViewById(R.id.packListListView);

        signInGooglePlayGamesFloatingActionButton = findViewById(R.id.signInGooglePlayGamesFloatingActionButton);
        signInGooglePlayGamesFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Game.isGoogleSignedIn(getApplicationContext())) {
                    Game.playButtonSound(SoundType.CLICK, getApplicationContext());

                    coinsAndPaymentsManager.showWindowWithOfferForSignInGooglePlayGamesInPackListActivity();

                }
            }
        });

        // The button is offered only while the user is not signed in to Google.
        if (!Game.isGoogleSignedIn(getApplicationContext())) {
            signInGooglePlayGamesFloatingActionButton.show();
        } else {
            signInGooglePlayGamesFloatingActionButton.hide();
        }

        packListListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // When not signed in, the button hides once row 0 scrolls out of view and shows
                // again at the top; when signed in, the scroll listener leaves it alone.
                if (!Game.isGoogleSignedIn(getApplicationContext())) {
                    // if vertical offset of listView not on top position, then you scroll it and hide FABbutton
                    if (packListListView.getFirstVisiblePosition() > 0) {
                        signInGooglePlayGamesFloatingActionButton.hide();
                    } else {
                        signInGooglePlayGamesFloatingActionButton.show();
                    }
                }
            }
        });
    }

    /**
     * The newest load task; loadPackList replaces it and onDestroy cancels it.
     */
    LoadPackListTask loadPackListTask = null;
    /**
     * An older task is cancelled first, so under AsyncTask rules its onPostExecute is skipped and
     * only the newest task fills the list.
     */
    public synchronized void loadPackList() {
        if (loadPackListTask != null) {
            try {
                loadPackListTask.cancel(true);
            } catch (Exception e) {
            }
        }
        loadPackListTask = new LoadPackListTask();
        loadPackListTask.execute();
    }

    class LoadPackListTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled by doInBackground and read by onPostExecute; it stays null if the list cannot be
         * created.
         */
        ArrayList<Pack> packs = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Hides the list and disables sorting while loading, and refreshes the coin
                // display from preferences.
                setSortRadioButtonsEnabled(false);
                packListListView.setVisibility(View.INVISIBLE);
                processLoadingPackListProgressBar.setVisibility(View.VISIBLE);

                coinsAndPaymentsManager.getCoinsBalanceFromSharedPreferencesAndOutputToTextView();
            } catch (Exception e) {
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                packs = new ArrayList<>();

                // Index i selects the table and the same entry in every resource array, so each
                // array needs at least TABLE_NAMES_PACKS.length entries; unavailable languages are
                // split on ';'.
                for (int i = 0; i < TABLE_NAMES_PACKS.length; i++) {
                    packs.add(new Pack(i,
                            getResources().getStringArray(R.array.names_of_packs_of_levels)[i],
                            Game.getNumberOfGuessedQuestions(database, TABLE_NAMES_PACKS[i]),
                            Game.getNumberOfQuestions(database, TABLE_NAMES_PACKS[i]),
                            coinsAndPaymentsManager,
                            getResources().getStringArray(R.array.product_ids_open_pack)[i],
                            getResources().getStringArray(R.array.open_pack_events_ids_in_google_play_games)[i],
                            getResources().getIntArray(R.array.coins_price_of_packs_of_levels)[i],
                            getResources().getStringArray(R.array.unavailable_languages_in_packs_of_levels)[i].split(";"),
                            getResources().getIntArray(R.array.pack_list_background_colors)[i]));
                }

                // If an exception occurs in the loop or in sort, packs keeps whatever was built by
                // then, possibly unsorted, and the error is swallowed.
                packs = sort(packs);
            } catch (Exception e) {
            }

            return null;
        }

        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            try {
                processLoadingPackListProgressBar.setVisibility(View.GONE);
                packListListView.setVisibility(View.VISIBLE);
                // A new adapter is built on each load, which drops the previous scroll position
                // unless listViewState restores it.
                CustomAdapterForPackListListView customAdapterForPackListListView =
                        new CustomAdapterForPackListListView(packs, PackListActivity.this, mFirebaseAnalytics);
                packListListView.setAdapter(customAdapterForPackListListView);

                try {
                    if (listViewState != null) {
                        // Restoring is optional; if it fails, the list stays at the top.
                        packListListView.onRestoreInstanceState(listViewState);
                    }
                } catch (Exception e) {
                }

                // Sorting is enabled again only after the new adapter is set.
                setSortRadioButtonsEnabled(true);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Orders the packs, which arrive in table order, by the checked sort type and then applies the
     * up/down direction. If no sort id matches, the result is an empty list.
     */
    private ArrayList<Pack> sort(ArrayList<Pack> packs) {
        ArrayList<Pack> new_packs = new ArrayList<Pack>();

        switch (sortTypeRadioGroup.getCheckedRadioButtonId()) {
            case R.id.alphabetSortRadioButton:
                // Alphabetical sorting works in place and reuses the same list.
                Collections.sort(packs, compareByName);
                new_packs = packs;
                break;
            case R.id.popularSortRadioButton: case R.id.openSortRadioButton:
                // Each value in the popularity array is an index into the table-ordered list;
                // {2,0,1} yields packs 2, 0, 1. Packs not listed are left out and repeated indexes
                // appear twice.
                int[] levels_popularity = getResources().getIntArray(R.array.sort_by_popularity_packs_of_levels);
                for (int level_popularity : levels_popularity) {
                    new_packs.add(packs.get(level_popularity));
                }
                break;
            case R.id.newSortRadioButton:
                // Newest first is the reverse of table order.
                Collections.reverse(packs);
                new_packs = packs;
                break;
        }

        if (sortTypeRadioGroup.getCheckedRadioButtonId() == R.id.openSortRadioButton) {
            // move available packs to the front, keeping their relative order
            int counter = 0;
            // Scans from the end down to counter; an available pack is moved to index 0. After the
            // move, the element that was at i-1 now sits at i, so i++ followed by the loop's i--
            // checks it next. counter excludes packs already moved to the front. Example:
            // [A,B,C,D] with B and D available becomes [D,A,B,C], then [B,D,A,C].
            for (int i=new_packs.size()-1; i>=counter; i--) {
                if (new_packs.get(i).isAvailable()) {
                    new_packs.add(0, new_packs.remove(i));
                    i++;
                    counter++;
                }
            }
        }

        if (sortTypeDownUpRadioGroup.getCheckedRadioButtonId() == R.id.upSortRadioButton) {
            // Reverses the whole result, so with the open sort the available packs end up last.
            Collections.reverse(new_packs);
        }

        return new_packs;
    }

    /**
     * Changes every child of both groups, so the user cannot change the order while a load is
     * running.
     */
    private void setSortRadioButtonsEnabled(boolean enable) {
        for (int i = 0; i< sortTypeRadioGroup.getChildCount(); i++) {
            sortTypeRadioGroup.getChildAt(i).setEnabled(enable);
        }

        for (int i=0; i< sortTypeDownUpRadioGroup.getChildCount(); i++) {
            sortTypeDownUpRadioGroup.getChildAt(i).setEnabled(enable);
        }
    }

    public ConstraintLayout getMainLayoutForPackListActivityConstraintLayout() {
        return mainLayoutForPackListActivityConstraintLayout;
    }

    public LinearLayout getCoinsBalanceLinearLayout() {
        return coinsBalanceLinearLayout;
    }

    /**
     * When signed in, reloads the account's Play Games events from the server with forceReload
     * true. Each event with a positive value is looked up in the open-pack event array, and its
     * index selects the USER_OPEN_LEVELS_PACKS key to set. Unknown event ids give -1 and are
     * skipped, and packs that are already open are not written again. The list reloads only if a
     * pack was newly opened and billing is ready. Errors in starting the request are swallowed.
     */
    public void checkPacksPurchasingViaGooglePlayGamesEvents() {
        if (Game.isGoogleSignedIn(getApplicationContext())) {
            try {
                Games.getEventsClient(PackListActivity.this, GoogleSignIn.getLastSignedInAccount(PackListActivity.this)).load(true)
                        .addOnCompleteListener(new OnCompleteListener<AnnotatedData<EventBuffer>>() {
                            @Override
                            public void onComplete(@NonNull Task<AnnotatedData<EventBuffer>> task) {
                                boolean openPack = false;
                                if (task.isSuccessful()) {
                                    List<String> eventsIds = Arrays.asList(getResources().getStringArray(R.array.open_pack_events_ids_in_google_play_games));
                                    int packIndex;
                                    SharedPreferences.Editor e;
                                    for (Event ev : task.getResult().get()) {
                                        if (ev.getValue() > 0) {
                                            packIndex = eventsIds.indexOf(ev.getEventId());
                                            if (packIndex != -1 && !coinsAndPaymentsManager.getSharedPreferences().getBoolean(USER_OPEN_LEVELS_PACKS[packIndex], false)) {
                                                SharedPreferences sharedPreferences = coinsAndPaymentsManager.getSharedPreferences();
                                                e = sharedPreferences.edit();
                                                e.putBoolean(USER_OPEN_LEVELS_PACKS[packIndex], true);
                                                e.apply();
                                                openPack = true;
                                            }
                                        }
                                    }
                                }

                                if (openPack && coinsAndPaymentsManager.getBillingProcessor().isInitialized()) {
                                    loadPackList();
                                }
                            }
                        });
            } catch (Exception e) {
            }
        }
    }
}
