/*
 * Runs the several-pictures quiz screen. It sets up the window according to Game.behaviour, locks
 * phones to portrait, and connects a billing processor for the ad-removal purchase. Setting
 * changes reach the quiz fragment in two ways: the listener applies them at once and restarts the
 * quiz, and the preferencesChanged flag makes onStart reapply the question and choice counts,
 * reset the quiz and hand over the billing processor. mMenu is shared between menu creation and
 * the purchase callback, so a completed purchase can remove the ad-off item.
 */
package net.prirenia.carphotoquiz;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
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

public class MainActivitySeveralPictures extends AppCompatActivity implements BillingProcessor.IBillingHandler{

    /**
     * Compared with the changed key in the preference listener; only these two keys and the
     * language key trigger a restart there.
     */
    public static final String CHOICES = "pref_numberOfChoices";
    public static final String QUESTIONS = "pref_numberOfQuestionsFreeMode";
    private boolean phoneDevice = true; // по умолчанию - устройство на телефоне
    /**
     * Starts true, so the first onStart always configures the fragment and passes it bp; the
     * listener sets it back to true on every change, so returning from settings reapplies
     * everything.
     */
    private boolean preferencesChanged = true; // были ли изменения в настройках приложения
    private ShareActionProvider mShareActionProvider;
    private Menu mMenu;
    /**
     * Created and initialized in onCreate and released in onDestroy; the purchase, result handling
     * and ads-off check all go through this one instance.
     */
    BillingProcessor bp;


    // конфигурация приложения
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so competitive mode sets up a
        // titleless fullscreen window here. Any exception from hiding the action bar, such as a
        // missing bar, is swallowed.
        if(Game.behaviour == GameBehaviour.COMPETITIVE) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

            // Hide the action bar, should be done in OnCreate()
            try{
                getSupportActionBar().hide();
            }
            catch (Exception ignored){}
        }

        setContentView(R.layout.activity_main_several_pictures);

        // Outside competitive mode the up arrow is shown; pressing it reaches the
        // android.R.id.home branch, which finishes the activity.
        if(Game.behaviour != GameBehaviour.COMPETITIVE) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // регистрируем обработчик изменения настроек приложения
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // Defaults are written first; passing false keeps values the user already chose. The
        // listener is a field, so it lives as long as this activity, and onDestroy unregisters it.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(preferenceChangeListener);

        // проверяем: планшет или телефон?
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The screen layout is masked down to its size bits. Large or xlarge counts as a tablet;
        // for example, a normal-size screen leaves phoneDevice true and gets locked to portrait.
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            phoneDevice = false; // текущее устройство — не телефон
        if (phoneDevice) {
            // если на телефоне, виды вращения экрана должны быть только портретными
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The activity passes itself as the handler, so billing events arrive in the callbacks at
        // the bottom; initialize starts the connection.
        bp = BillingProcessor.newBillingProcessor(this, getString(R.string.app_license_key), this);
        bp.initialize();

    }

    @Override
    protected void onStart() {
        super.onStart();

        //если пользователь в настройках поменял параметры теста, то при следующем старте приложения нужно будет их учесть
        if (preferencesChanged) {
            // The fragment is taken from the framework fragment manager. If it is not found, the
            // calls below throw, since there is no null check.
            QuizFragmentSeveralPictures quizFragmentSeveralPictures = (QuizFragmentSeveralPictures)
                    getFragmentManager().findFragmentById(R.id.quizFragmentSeveralPictures);
            quizFragmentSeveralPictures.updateNumberOfQuestionsInFreeGameMode(
                    PreferenceManager.getDefaultSharedPreferences(this));
            quizFragmentSeveralPictures.updateGuessRows(
                    PreferenceManager.getDefaultSharedPreferences(this));
            quizFragmentSeveralPictures.resetQuiz();
            // bp is handed to the fragment each time this block runs, after the quiz has been
            // reset.
            quizFragmentSeveralPictures.putBillingProcessor(bp);
            preferencesChanged = false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) { // вызывается когда Activity уже полностью сформирована
        super.onWindowFocusChanged(hasFocus);
        //надо здесь взять image View и узнать его размеры
        if (hasFocus) {
            // View sizes are only final once the window has focus, so the fragment measures its
            // image views here, again each time focus returns.
            QuizFragmentSeveralPictures quizFragmentSeveralPictures = (QuizFragmentSeveralPictures)
                    getFragmentManager().findFragmentById(R.id.quizFragmentSeveralPictures);

            quizFragmentSeveralPictures.getPartImageViewSize();
        }
    }

    // обработка результатов покупки
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The billing processor gets the first chance at the result; only codes it does not handle
        // go to the default handling.
        if (!bp.handleActivityResult(requestCode, resultCode, intent)) {
            super.onActivityResult(requestCode, resultCode, intent);
        }

    }


    @Override
    public void onDestroy() {
        if (bp != null) {
            bp.release();
        }
        // Pairs with the registration in onCreate, so the listener no longer touches the fragment
        // after destruction.
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        super.onDestroy();
    }

    // создание меню в action bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // меню создаётся только для бесплатного портретного режима
        if(Game.behaviour == GameBehaviour.FREE) {
            // Orientation is judged from the real display size. For example, 1080x2340 gives width
            // < height, so the menu is inflated; landscape, or any mode other than FREE, returns
            // false and shows no menu.
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getRealSize(size);
            int width = size.x;
            int height = size.y;
            boolean portraitMode;
            if (width < height) portraitMode = true;
            else portraitMode = false; // ландшафтный режим

            if (portraitMode) {
                getMenuInflater().inflate(R.menu.main, menu);

                // если режим advertising off куплен ранее, то убираем сам пункт в меню.
                if (CoinsAndPaymentsManager.isAdsOff(this, bp, getSharedPreferences("carphotoquizsharedpreferences", MODE_PRIVATE))) {
                    menu.removeItem(R.id.action_off_advertising);
                }

                // Kept so onProductPurchased can remove the item later; it stays null if no menu
                // was built.
                mMenu = menu;

                return true;
            }
        }
        return false;
    }


    // функция, вызываемая при выборе в настройках какой-нибудь новой опции, отличающейся от предыдущей
    private OnSharedPreferenceChangeListener preferenceChangeListener =
            new OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(
                        SharedPreferences sharedPreferences, String key) {
                    // Set for every key, including ones not handled below, so the next onStart
                    // also resets the quiz.
                    preferencesChanged = true; // были изменения

                    QuizFragmentSeveralPictures quizFragmentSeveralPictures = (QuizFragmentSeveralPictures)
                            getFragmentManager().findFragmentById(R.id.quizFragmentSeveralPictures);

                    // For choices or questions, the matching count is updated, the first-image
                    // flag is cleared, and the quiz is reset with a toast; a language change only
                    // clears and resets. Any exception, such as a null fragment or a null key, is
                    // ignored.
                    try {
                        if (key.equals(CHOICES)) { // изменено количество вариантов
                            quizFragmentSeveralPictures.updateGuessRows(sharedPreferences);
                            quizFragmentSeveralPictures.setFirstImageWithQuestionMarkAlreadyShown(false);
                            quizFragmentSeveralPictures.resetQuiz();
                            Toast.makeText(MainActivitySeveralPictures.this,
                                    R.string.restarting_quiz, Toast.LENGTH_SHORT).show();
                        }
                        else if (key.equals(QUESTIONS)) { // изменено количество вопросов

                            quizFragmentSeveralPictures.updateNumberOfQuestionsInFreeGameMode(sharedPreferences);
                            quizFragmentSeveralPictures.setFirstImageWithQuestionMarkAlreadyShown(false);
                            quizFragmentSeveralPictures.resetQuiz();

                            Toast.makeText(MainActivitySeveralPictures.this,
                                    R.string.restarting_quiz, Toast.LENGTH_SHORT).show();
                        }

                        else if (key.equals(IConst.PREF_QUESTIONS_LANGUAGE)) {
                            quizFragmentSeveralPictures.setFirstImageWithQuestionMarkAlreadyShown(false);
                            quizFragmentSeveralPictures.resetQuiz();

                            Toast.makeText(MainActivitySeveralPictures.this,
                                    R.string.restarting_quiz, Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (Exception ignored) {}


                }
            };


    // обработка нажатий на пункты меню в action bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // получить идентификатор выбранного пункта
        int itemId = item.getItemId();

        // There is no return here, so after finish the id is still checked against the items below
        // and finally reaches the superclass handler.
        if (item.getItemId() == android.R.id.home) {
            this.finish();

        }

        if (itemId == R.id.action_settings) { // пользователь выбрал опцию Settings
            Intent preferencesIntent = new Intent(this, SettingsActivity.class);
            startActivity(preferencesIntent);
            return true;
        }

        else if (itemId == R.id.action_reset_quiz) { // пользователь выбрал Reset Quiz
            // сбрасываем тест
            QuizFragmentSeveralPictures quizFragmentSeveralPictures = (QuizFragmentSeveralPictures)
                    getFragmentManager().findFragmentById(R.id.quizFragmentSeveralPictures);
            quizFragmentSeveralPictures.resetQuiz();
            return true;
        }

        // делимся ссылкой на приложение
        else if(itemId == R.id.action_share_applink){
        // The share text goes out as plain text through a chooser titled with the share_method
        // string.
        Intent mShareIntent = new Intent();

        mShareIntent.setAction(Intent.ACTION_SEND);
        mShareIntent.putExtra(Intent.EXTRA_TEXT, this.getResources().getString(R.string.share_text));
        mShareIntent.setType("text/plain");
            startActivity(Intent.createChooser(mShareIntent, this.getResources().getString(R.string.share_method)));
            return true;

    }

        else if (itemId == R.id.action_off_advertising) { // Off Advertising

            // Starts the purchase flow. Its result comes back through onActivityResult into bp,
            // which then calls onProductPurchased on success.
            bp.purchase(this, getString(R.string.product_id_off_ads));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // уведомление успешности покупки
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // после того, как покупка совершилась, убираем пунктик, отвечающий за покупку.
        if (mMenu != null) {
            // The item is only removed if a menu was created; the confirmation toast is shown
            // either way.
            mMenu.removeItem(R.id.action_off_advertising);
        }
        Toast.makeText(this, R.string.off_advertising_complete, Toast.LENGTH_LONG).show();
    }

    /**
     * Restored history, billing errors and initialization trigger no action on this screen.
     */
    @Override
    public void onPurchaseHistoryRestored() {}

    @Override
    public void onBillingError(int errorCode, Throwable error) {}

    @Override
    public void onBillingInitialized() {}
}
