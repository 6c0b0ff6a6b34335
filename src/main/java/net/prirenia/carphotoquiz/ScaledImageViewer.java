/*
 * Full-screen activity that shows one question image at large size in a zoomable PhotoView. It
 * reads the image id from the intent and asks the shared QuestionImageLoaderSingleton to load it,
 * passing the progress bar and the retry layout. When loading fails, the loader shows that layout;
 * tapping it hides the layout and starts the same load again. No floating button or quiz fragment
 * is passed, so the loader skips the steps that use them.
 */
package net.prirenia.carphotoquiz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.github.chrisbanes.photoview.PhotoView;

public class ScaledImageViewer extends AppCompatActivity implements IConst {
    private ImageButton backFromScaledImageViewerImageButton;
    private String id;
    private PhotoView scalingPhotoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView; a missing
        // support action bar is tolerated by the empty catch.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        try {
            getSupportActionBar().hide();
        } catch(Exception e) {}

        setContentView(R.layout.activity_scaled_image_viewer);

        backFromScaledImageViewerImageButton = findViewById(R.id.backFromScaledImageViewerImageButton);
        backFromScaledImageViewerImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Game.playButtonSound(SoundType.CLICK, getApplicationContext());
                finish();
            }
        });

        Intent intent = getIntent();
        // The SUBJECT_COLUMN_ID extra becomes the image file name in the URL.
        id = intent.getStringExtra(SUBJECT_COLUMN_ID);
        scalingPhotoView = findViewById(R.id.scalingPhotoView);
        final ProgressBar processLoadingImageScalingProgressBar = findViewById(R.id.processLoadingImageScalingProgressBar);
        final LinearLayout retryLoadImageScalingLinearLayout = findViewById(R.id.retryLoadImageScalingLinearLayout);
        // The layout hides itself before retrying, and the loader then shows the progress bar and
        // shows the layout again if the load fails again.
        retryLoadImageScalingLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Game.playButtonSound(SoundType.CLICK, getApplicationContext());
                retryLoadImageScalingLinearLayout.setVisibility(View.GONE);
                // The application context is passed so the singleton does not hold on to this
                // activity.
                QuestionImageLoaderSingleton.getInstance(getApplicationContext())
                        .loadImageToImageView(id,
                                IMAGE_SIZE_LARGE,
                                scalingPhotoView,
                                ScaledImageViewer.this,
                                processLoadingImageScalingProgressBar,
                                retryLoadImageScalingLinearLayout,
                                null,
                                null);
            }
        });
        // The first load starts straight from onCreate. Passing the activity to Glide ties the
        // request to its lifecycle.
        QuestionImageLoaderSingleton.getInstance(getApplicationContext())
                .loadImageToImageView(id,
                        IMAGE_SIZE_LARGE,
                        scalingPhotoView,
                        this,
                        processLoadingImageScalingProgressBar,
                        retryLoadImageScalingLinearLayout,
                        null,
                        null);
    }
}
