package net.prirenia.carphotoquiz;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app from its launcher in the Robolectric host (README: the start command), prints what
 * the main menu shows and saves a picture of it to target/main-menu.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.start(true);
        MainMenuActivity menu = Host.launch();
        System.out.println("Main menu: guessed " + Host.text(menu, R.id.currentNumberOfGuessedQuestionsInGameTextView)
                + ", " + Host.text(menu, R.id.percentageOfGuessedQuestionsInGameTextView)
                + ", coins " + Host.text(menu, R.id.currentCoinsBalanceTextView));
        View decor = menu.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-menu.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/main-menu.png");
        Host.stop();
    }
}
