package net.prirenia.carphotoquiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * This activity pop ups at the very beginning when the game is started.
 * It is usually closed very quickly and switches to the menu.
 */
public class SplashActivity extends Activity {

    /**
     * This opens the main menu and finishes at once, so Back from the menu does not return here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainMenuActivity.class);
        startActivity(intent);
        finish();
    }
}
