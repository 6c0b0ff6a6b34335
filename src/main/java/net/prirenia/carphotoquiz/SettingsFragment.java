/*
 * A preference screen built from the XML resource, with one entry that clears progress in the main
 * game mode after a yes/no confirmation. On yes it opens the database and resets c_is_guessed to 0
 * and c_current_game_state to an empty string, first in the Car table and then in each table
 * listed in IConst.TABLE_NAMES_PACKS. It then closes the helper and shows a toast.
 */
package net.prirenia.carphotoquiz;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

public class SettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        Preference clearAllProgressInMainGameMode = findPreference("pref_clearAllProgressInMainGameMode");
        // The key must exist in the preferences XML; otherwise findPreference returns null and
        // setting the listener throws.
        clearAllProgressInMainGameMode.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        new ContextThemeWrapper(getActivity(), R.style.myAlertDialog));
                alertDialogBuilder.setMessage(getString(R.string.all_progress_in_the_main_game_mode_will_be_cleared_are_you_sure));
                // The No handler does nothing, so the dialog just closes and no data changes.
                alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {}
                });
                alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ExternalDbOpenHelper externalDbOpenHelper = new ExternalDbOpenHelper(getActivity(), IConst.DB_NAME);
                        SQLiteDatabase database = externalDbOpenHelper.openDataBase();
                        // Car is reset on its own, and the pack tables are handled in the loop;
                        // their names are joined directly into the SQL.
                        database.execSQL("update Car set c_is_guessed = 0");
                        database.execSQL("update Car set c_current_game_state = ''");
                        for (int i = 0; i < IConst.TABLE_NAMES_PACKS.length; i++) {
                            database.execSQL("update " + IConst.TABLE_NAMES_PACKS[i] + " set c_is_guessed = 0");
                            database.execSQL("update " + IConst.TABLE_NAMES_PACKS[i] + " set c_current_game_state = ''");
                        }
                        // A failure while closing the helper is ignored, and the toast is shown
                        // either way.
                        try {
                            externalDbOpenHelper.close();
                        } catch (Exception e) {
                        }
                        Toast.makeText(getActivity(), getString(R.string.cleared), Toast.LENGTH_LONG).show();
                    }
                });
                alertDialogBuilder.show();
                // Returning true marks the click as handled.
                return true;
            }
        });
    }
}
