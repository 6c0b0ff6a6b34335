/*
 * Binds each Pack to a row in one of three states, tested in order: available, not offered in the
 * current language, or locked. Every bind first hides the state text and both buttons and clears
 * the row's click listener. It then shows only what the state needs, so a recycled row never keeps
 * another pack's controls. Tapping an open pack sets the game's current table to that pack's table
 * before LevelListActivity starts. The buttons of a locked pack hand the purchase to the pack
 * itself.
 */
package net.prirenia.carphotoquiz;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

/**
 * Rows of the pack list. An open pack opens its levels; a pack not offered in the current language
 * says so; a locked pack offers to open it for coins or, where its price is known, to buy it.
 */
public class CustomAdapterForPackListListView extends BaseAdapter implements IConst {
    private final ArrayList<Pack> packs;
    private final PackListActivity activity;
    private final FirebaseAnalytics firebaseAnalytics;

    public CustomAdapterForPackListListView(ArrayList<Pack> packs, PackListActivity activity, FirebaseAnalytics firebaseAnalytics) {
        this.packs = packs;
        this.activity = activity;
        this.firebaseAnalytics = firebaseAnalytics;
    }

    @Override
    public int getCount() {
        return packs.size();
    }

    @Override
    public Object getItem(int position) {
        return packs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.pack_row, parent, false);
        final Pack pack = packs.get(position);
        // Unlike the level list, the row colour comes from the pack rather than from the row
        // position.
        row.setBackgroundColor(pack.getBackgroundColor());
        ((TextView) row.findViewById(R.id.packNameTextView)).setText(pack.getPackName());
        ((TextView) row.findViewById(R.id.packGuessedTextView)).setText(
                pack.getNumberOfGuessedQuestions() + "/" + pack.getTotalNumberOfQuestions());
        TextView packStateTextView = row.findViewById(R.id.packStateTextView);
        Button packOpenForCoinsButton = row.findViewById(R.id.packOpenForCoinsButton);
        Button packBuyButton = row.findViewById(R.id.packBuyButton);
        packStateTextView.setVisibility(View.GONE);
        packOpenForCoinsButton.setVisibility(View.GONE);
        packBuyButton.setVisibility(View.GONE);
        // A recycled row may have held an open pack; without this line a locked pack would still
        // open its levels.
        row.setOnClickListener(null);

        // Availability is tested first, so a pack that is open but not offered in this language
        // still opens normally.
        if (pack.isAvailable()) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Game.playButtonSound(SoundType.CLICK, activity.getApplicationContext());
                    // The pack number indexes TABLE_NAMES_PACKS. This must run before
                    // startActivity, because Game's counts and unlock rules use the current table
                    // name, and isChosePackGuessing turns true for any table in that array.
                    Game.setCurrentTableNameSubject(TABLE_NAMES_PACKS[pack.getPackNumber()]);
                    activity.startActivity(new Intent(activity, LevelListActivity.class));
                }
            });
        } else if (!pack.isAvailableInCurrentLanguage()) {
            packStateTextView.setVisibility(View.VISIBLE);
            packStateTextView.setText(R.string.pack_is_not_available_in_this_language);
        } else {
            packOpenForCoinsButton.setVisibility(View.VISIBLE);
            // The coin price is passed as a string into the open_for_coins format.
            packOpenForCoinsButton.setText(activity.getString(R.string.open_for_coins, String.valueOf(pack.getPriceCoins())));
            packOpenForCoinsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Game.playButtonSound(SoundType.CLICK, activity.getApplicationContext());
                    pack.purchaseForCoins(firebaseAnalytics);
                }
            });
            // A null text price leaves the buy button hidden by the reset above, so only the coins
            // button shows.
            if (pack.getTextPrice() != null) {
                packBuyButton.setVisibility(View.VISIBLE);
                packBuyButton.setText(pack.getTextPrice());
                packBuyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Game.playButtonSound(SoundType.CLICK, activity.getApplicationContext());
                        pack.purchaseForMoney();
                    }
                });
            }
        }
        return row;
    }
}
