/*
 * Shows one question image as a pager page, keeping the question id in the fragment arguments so a
 * recreated fragment still knows it. The image is loaded through QuestionImageLoaderSingleton at
 * medium size; the loader receives the progress bar and the retry layout together with the image
 * view. Tapping a loaded image opens ScaledImageViewer with the same id.
 */
package net.prirenia.carphotoquiz;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

public class PageQuestionImageFragment extends Fragment {
    /**
     * Set in onCreate from the arguments; it is an empty string when no arguments were given.
     */
    private String id;

    /**
     * Stores the id in a Bundle instead of a field so it survives when the system recreates the
     * fragment.
     */
    public static PageQuestionImageFragment newInstance(String id) {
        PageQuestionImageFragment pageQuestionImageFragment = new PageQuestionImageFragment();

        Bundle args = new Bundle();
        args.putString(IConst.SUBJECT_COLUMN_ID, id);
        pageQuestionImageFragment.setArguments(args);

        return pageQuestionImageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        id = (getArguments() != null ? getArguments().getString(IConst.SUBJECT_COLUMN_ID) : "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question_image, container, false);

        ImageView imageForGuessingImageView = view.findViewById(R.id.imageForGuessingImageView);
        imageForGuessingImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a loaded image opens the viewer; taps while it is loading or after a
                // failure do nothing.
                if (imageForGuessingImageView.getDrawable() != null) {
                    Game.playButtonSound(SoundType.CLICK, getActivity().getApplicationContext());

                    Intent intent = new Intent(getActivity(), ScaledImageViewer.class);
                    intent.putExtra(IConst.SUBJECT_COLUMN_ID, id);
                    startActivity(intent);
                }
            }
        });
        final ProgressBar processLoadingImageForGuessingProgressBar = view.findViewById(R.id.processLoadingImageForGuessingProgressBar);
        final LinearLayout retryLoadImageForGuessingLinearLayout = view.findViewById(R.id.retryLoadImageForGuessingLinearLayout);
        retryLoadImageForGuessingLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Game.playButtonSound(SoundType.CLICK, getActivity().getApplicationContext());
                // Hides the retry view and repeats the first load with the same views and the same
                // IMAGE_SIZE_MEDIUM size.
                retryLoadImageForGuessingLinearLayout.setVisibility(View.GONE);
                QuestionImageLoaderSingleton.getInstance(getActivity().getApplicationContext()).loadImageToImageView(id, IConst.IMAGE_SIZE_MEDIUM, imageForGuessingImageView, getActivity(),
                        processLoadingImageForGuessingProgressBar, retryLoadImageForGuessingLinearLayout, null, null);
            }
        });

        // First load, with the same arguments the retry click reuses; the two trailing nulls are
        // passed the same way in both calls.
        QuestionImageLoaderSingleton.getInstance(getActivity().getApplicationContext()).loadImageToImageView(id, IConst.IMAGE_SIZE_MEDIUM, imageForGuessingImageView, getActivity(),
                processLoadingImageForGuessingProgressBar, retryLoadImageForGuessingLinearLayout, null, null);

        return view;
    }
}
