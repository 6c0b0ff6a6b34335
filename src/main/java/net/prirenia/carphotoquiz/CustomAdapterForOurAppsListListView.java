/*
 * Binds each OurApp to a row with its name and a picture loaded by Glide, reusing recycled rows. A
 * tap plays the click sound and logs an analytics event with the app's id. It then opens that
 * app's page in the store app, or the store's web page when nothing handles market links.
 */
package net.prirenia.carphotoquiz;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

/**
 * Rows of the other-apps dialog: the app's picture and name; a tap opens its store page.
 */
public class CustomAdapterForOurAppsListListView extends BaseAdapter implements IConst {
    private final ArrayList<OurApp> ourApps;
    private final Activity activity;
    private final FirebaseAnalytics firebaseAnalytics;

    public CustomAdapterForOurAppsListListView(ArrayList<OurApp> ourApps, Activity activity, FirebaseAnalytics firebaseAnalytics) {
        this.ourApps = ourApps;
        this.activity = activity;
        this.firebaseAnalytics = firebaseAnalytics;
    }

    @Override
    public int getCount() {
        return ourApps.size();
    }

    @Override
    public Object getItem(int position) {
        return ourApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is reused when the list hands one back; otherwise a fresh row is inflated
        // without attaching it, since the list attaches it itself.
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.our_app_row, parent, false);
        final OurApp ourApp = ourApps.get(position);
        ((TextView) row.findViewById(R.id.ourAppNameTextView)).setText(ourApp.getName());
        // A relative image path lies beside the apps list on the other-apps server.
        String imageUrl = ourApp.getImagePath().startsWith("http") ? ourApp.getImagePath()
                : URL_TO_OTHER_OUR_APPS_INFO + ourApp.getImagePath();
        // Glide loads the picture asynchronously and ties the request to the activity's lifecycle;
        // a recycled row's image view just receives the new request.
        Glide.with(activity).load(imageUrl).into((ImageView) row.findViewById(R.id.ourAppImageView));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Game.playButtonSound(SoundType.CLICK, activity.getApplicationContext());
                // Logged before leaving for the store, with the application id as a string
                // parameter.
                Game.logEventFirebaseAnalytics(firebaseAnalytics, "other_app_pressed",
                        new PairStringAndT<>("application_id", ourApp.getApplicationId()));
                // A market: link needs an app that handles it. When none does, startActivity
                // throws ActivityNotFoundException and the catch opens the same id on the store's
                // web site.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + ourApp.getApplicationId())));
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + ourApp.getApplicationId())));
                }
            }
        });
        return row;
    }
}
