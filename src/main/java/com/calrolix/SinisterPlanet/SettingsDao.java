package com.calrolix.SinisterPlanet;

import android.content.Context;
import android.database.Cursor;

/**
 * Provides access to setting values in the Score Database.
 */
public final class SettingsDao {

    /**
     * Returns a setting by name from the Score Database.
     * @param context the current Android context.
     * @param name the name of the setting to retrieve.
     * @return the stored value, or 1 if the setting is missing.
     */
    public static int getSetting(Context context, String name) {
        // Each call opens and closes its own database connection, so nothing is kept between
        // calls.
        ScoreDatabase db = new ScoreDatabase(context);
        db.open();
        Cursor c =
                db.runRawQuery("SELECT value FROM SETTINGS WHERE name = ?", new String[]{name});
        int value;
        // A missing row gives the default of 1 instead of failing, so callers can read a setting
        // before it was ever saved.
        if (c.moveToFirst()) {
            value = c.getInt(c.getColumnIndex("value"));
        } else {
            value = 1;
        }
        c.close();
        db.close();
        return value;
    }

    /**
     * Saves a setting to the Score Database.
     * @param context the current Android context.
     * @param name the name of the setting to save.
     * @param value the value of the setting to save.
     */
    public static void saveSetting(Context context, String name, int value) {
        ScoreDatabase db = new ScoreDatabase(context);
        db.open();
        // Escape quotes so the name stays inside its SQL string literal
        String safeName = name == null ? null : name.replace("'", "''");
        // Deleting before inserting keeps at most one row per name, which is what lets getSetting
        // read only the first match.
        db.execute("DELETE FROM settings WHERE name = '" + safeName + "'");
        db.execute("INSERT INTO settings(name, value) VALUES ('" + safeName + "', " + value + ")");
        db.close();
    }

}
