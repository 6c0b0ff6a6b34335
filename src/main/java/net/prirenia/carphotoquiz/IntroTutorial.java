/*
 * Runs a three-slide introduction built from custom layouts, locked to portrait, and closes itself
 * whether the user skips it or reaches the end.
 */
package net.prirenia.carphotoquiz;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro2;
import com.github.appintro.AppIntroCustomLayoutFragment;

public class IntroTutorial extends AppIntro2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Slides appear in the order they are added.
        addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.intro_tutorial1));
        addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.intro_tutorial2));
        addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.intro_tutorial3));

    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Skip and done both run the base handler first and then finish, so either button ends the
        // activity.
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        finish();
    }

}
