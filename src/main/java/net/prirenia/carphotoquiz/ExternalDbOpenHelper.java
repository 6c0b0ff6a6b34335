/*
 * Gives the app a writable SQLite database that ships in the assets. The constructor copies the
 * asset into the app's database path, but only when no file is there yet. openDataBase then opens
 * that file directly and keeps the handle, so close() can release it. The copy is never replaced,
 * so guessed flags and saved answers written to it survive restarts, and a newer asset is ignored
 * while the old file exists.
 */
package net.prirenia.carphotoquiz;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the prebuilt questions database. The first time, it is copied from assets/<dbName> into
 * the app's databases folder; later opens use that copy, so progress stays between starts.
 */
public class ExternalDbOpenHelper extends SQLiteOpenHelper {
    private final Context context;
    private final String dbName;
    private SQLiteDatabase database;

    public ExternalDbOpenHelper(Context context, String dbName) {
        // Version 1 with empty onCreate and onUpgrade: the whole schema comes from the copied
        // file.
        super(context, dbName, null, 1);
        this.context = context;
        this.dbName = dbName;
        copyDataBaseFromAssetsIfMissing();
    }

    private void copyDataBaseFromAssetsIfMissing() {
        File file = context.getDatabasePath(dbName);
        if (file.exists()) {
            return;
        }
        // The databases folder may not exist yet on a fresh install, and FileOutputStream would
        // fail without it.
        file.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(dbName); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } catch (IOException e) {
            // Deleting the partial file stops the exists() check above from accepting a truncated
            // copy on the next start.
            file.delete();
            throw new IllegalStateException("Cannot copy the database " + dbName, e);
        }
    }

    public SQLiteDatabase openDataBase() {
        // Opened by path rather than through getWritableDatabase, so the helper's onCreate and
        // onUpgrade never run for this handle.
        database = SQLiteDatabase.openDatabase(context.getDatabasePath(dbName).getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        return database;
    }

    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
        }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
