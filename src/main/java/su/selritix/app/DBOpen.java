/*
 * Creates items.db (schema version 1) on first open, with one table. AUTOINCREMENT gives each new
 * row a larger id, so ordering by id gives the order of saving.
 */
package su.selritix.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The items of every question shown, kept for the history screen.
 */
public class DBOpen extends SQLiteOpenHelper {

    public DBOpen(Context context) {
        super(context, "items.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE items (id INTEGER PRIMARY KEY AUTOINCREMENT, image TEXT, url TEXT, title TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
