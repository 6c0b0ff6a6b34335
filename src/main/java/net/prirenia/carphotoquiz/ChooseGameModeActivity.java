/*
 * Lets the player choose a quiz mode and whether the next game is free or competitive. All three
 * mode buttons share one listener. It reads the radio button at the moment of the tap, stores mode
 * and behaviour in Game's static fields and starts the matching screen. Nothing is put in the
 * Intent, so the chosen screen gets the choice only through those fields, which are set before
 * startActivity.
 */
package net.prirenia.carphotoquiz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lets the player choose the quiz mode and whether to play it free or against the clock.
 */
public class ChooseGameModeActivity extends AppCompatActivity {
    private RadioButton competitiveRadioButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_game_mode);
        competitiveRadioButton = findViewById(R.id.competitiveRadioButton);
        findViewById(R.id.classicModeButton).setOnClickListener(modeButtonListener);
        findViewById(R.id.yesNoModeButton).setOnClickListener(modeButtonListener);
        findViewById(R.id.arcadeModeButton).setOnClickListener(modeButtonListener);
    }

    private final View.OnClickListener modeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Game.playButtonSound(SoundType.CLICK, getApplicationContext());
            // When the competitive button is not checked, including when neither radio is checked,
            // the game is FREE.
            Game.behaviour = competitiveRadioButton.isChecked() ? GameBehaviour.COMPETITIVE : GameBehaviour.FREE;
            if (v.getId() == R.id.arcadeModeButton) {
                Game.mode = GameMode.ARCADE;
                startActivity(new Intent(ChooseGameModeActivity.this, MainActivitySeveralPictures.class));
            } else {
                // Only the arcade, yes/no and classic buttons carry this listener, so any id left
                // here is the classic button's.
                Game.mode = v.getId() == R.id.yesNoModeButton ? GameMode.YESNO : GameMode.CLASSIC;
                startActivity(new Intent(ChooseGameModeActivity.this, MainActivity.class));
            }
        }
    };
}
