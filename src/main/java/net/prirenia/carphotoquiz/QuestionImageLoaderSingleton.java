package net.prirenia.carphotoquiz;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Process-wide image loader. It holds the context from the first getInstance call and one shared
 * error toast, both in static fields.
 */
public class QuestionImageLoaderSingleton {
    private static QuestionImageLoaderSingleton instance;
    private static Context applicationContext;
    private static Toast errorToast;

    private QuestionImageLoaderSingleton(Context context) {
        applicationContext = context;
        createErrorToast();
    }

    /**
     * Only the first caller's context is kept; the context passed on later calls is ignored. The
     * callers shown here pass the application context.
     */
    public static synchronized QuestionImageLoaderSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new QuestionImageLoaderSingleton(context);
        }

        return instance;
    }

    /**
     * Builds a new toast each time, so a toast that was cancelled is never shown again.
     */
    private void createErrorToast() {
        errorToast = Toast.makeText(applicationContext,
                R.string.an_error_occurred_while_loading_the_image_please_check_your_internet_connection,
                Toast.LENGTH_LONG);
    }

    /**
     * Images are grouped on the server by the current subject table name in lower case, so the URL
     * follows whatever Game reports at call time.
     */
    private String getFolderNameWithImages() {
        return Game.getCurrentTableNameSubject().toLowerCase();
    }

    /**
     * Asynchronously loads an image based on the passed parameters and displays it
     * on the passed ImageView. <br><br>
     * <p>
     * imageId - the id of the question from the database table, according to which
     * the name of the image file is determined. <br>
     * sizeFolder - the name of the directory on the server where images of the desired size are stored in JPEG format. <br>
     * imageViewToWhichWillSetImage - ImageView, it is necessary to upload an image to it. <br>
     * activity - Activity in which called the method. <br>
     * progressBarContainingAsset - progress bar shown while the image is loading. <br>
     * viewDisplayingWhenError - the view that will be displayed if errors occur during loading. <br>
     * floatingActionButtonToDisplayWhenError is the floating action button that should be made visible if an error occurs. <br>
     * quizFragment is an object of the attached QuizFragmentSeveralPictures. <br>
     *
     * @param imageId                          primary key
     * @param sizeFolder                       image dimensions
     * @param imageViewToWhichWillSetImage     ImageView with attached picture
     * @param activity                         activity in which is called
     * @param progressBarContainingAsset       progress bar indicating that an image loading process is in progress
     * @param viewDisplayingWhenError          failed to load image from the Internet
     * @param floatingActionButtonToDisplayWhenError floating reload image button
     * @param quizFragment                     object of the attached QuizFragmentSeveralPictures
     */
    public synchronized void loadImageToImageView(final String imageId,
                                                  final String sizeFolder,
                                                  ImageView imageViewToWhichWillSetImage,
                                                  Activity activity,
                                                  ProgressBar progressBarContainingAsset,
                                                  View viewDisplayingWhenError,
                                                  FloatingActionButton floatingActionButtonToDisplayWhenError,
                                                  QuizFragmentSeveralPictures quizFragment) {
        try {
            // Clears the previous picture first, so an old image never stays visible while the new
            // one loads or after it fails.
            imageViewToWhichWillSetImage.setImageDrawable(null);

            if (progressBarContainingAsset != null) {
                progressBarContainingAsset.setVisibility(View.VISIBLE);
            }

            if (viewDisplayingWhenError != null) {
                viewDisplayingWhenError.setVisibility(View.GONE);
            }

            // Example: subject "Car", sizeFolder "w1280" and imageId "42" give
            // .../carphotoquiz/car/w1280/42.jpg.
            Glide.with(activity)
                    .load("https://images.example/images/carphotoquiz/" + getFolderNameWithImages() + "/" + sizeFolder + "/" + imageId + ".jpg")
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            actionsWhenImageLoadFail(progressBarContainingAsset, viewDisplayingWhenError, floatingActionButtonToDisplayWhenError);
                            // Returning false leaves Glide's default failure handling on the
                            // target in place.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            actionsWhenImageLoadSuccess(progressBarContainingAsset, viewDisplayingWhenError, quizFragment);
                            // Returning false lets Glide put the drawable into the ImageView
                            // itself.
                            return false;
                        }
                    })
                    .into(imageViewToWhichWillSetImage);
        } catch (Exception e) {
        }
    }

    /**
     * On success, hides the progress bar and the error view, then calls the fragment only when one
     * was passed.
     */
    private void actionsWhenImageLoadSuccess(ProgressBar progressBar,
                                             View viewDisplayingWhenError,
                                             QuizFragmentSeveralPictures quizFragment) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (viewDisplayingWhenError != null) {
            viewDisplayingWhenError.setVisibility(View.GONE);
        }

        if (quizFragment != null) {
            quizFragment.loadQuestionCharacterImage();
        }
    }

    /**
     * On failure, shows the error view and the reload button where they were given, and always
     * shows the toast.
     */
    private void actionsWhenImageLoadFail(ProgressBar progressBar,
                                          View viewDisplayingWhenError,
                                          FloatingActionButton floatingActionButtonToDisplayWhenError) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (viewDisplayingWhenError != null) {
            viewDisplayingWhenError.setVisibility(View.VISIBLE);
        }

        if (floatingActionButtonToDisplayWhenError != null) {
            floatingActionButtonToDisplayWhenError.show();
        }

        // Cancels the toast still on screen and shows a fresh one, so repeated failures replace
        // the message instead of queueing several.
        errorToast.cancel();
        createErrorToast();
        errorToast.show();
    }
}
