/*
 * Creates and versions the SQLite database named "highscores". onCreate drops each table it knows
 * and rebuilds the two score tables plus the settings, lvlinfo, gamestats and achievements tables.
 * It then seeds default settings, one lvlinfo time and zeroed gamestats rows. onUpgrade simply
 * calls onCreate, so any version change resets all stored scores and settings to these defaults.
 */
package com.calrolix.SinisterPlanet;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

final class HighscoreDbHelper extends SQLiteOpenHelper 
{

    HighscoreDbHelper(Context context) 
    {
        // SQLiteOpenHelper compares version 33 with the stored file, and a higher number triggers
        // onUpgrade; null selects the default cursor factory.
        super(context, "highscores", null, 33);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) 
    {
        // Dropping first lets onUpgrade reuse this method on a database that already holds the
        // tables; otherwise the create statements would fail.
        db.execSQL("DROP TABLE IF EXISTS local_highscores");
        db.execSQL("DROP TABLE IF EXISTS remote_highscores");
        db.execSQL("DROP TABLE IF EXISTS settings");
        db.execSQL("DROP TABLE IF EXISTS lvlinfo");
        db.execSQL("DROP TABLE IF EXISTS gamestats");
        db.execSQL("DROP TABLE IF EXISTS achievements");

    	// Remote and local score tables share one column layout, and info is the only nullable
    	// column.
    	db.execSQL("create table remote_highscores (_id integer primary key autoincrement, uuid text not null, name text not null, source char(1) not null,wave integer not null,time datetime not null,info char(255) null,points integer not null);");
    	db.execSQL("create table local_highscores (_id integer primary key autoincrement, uuid text not null, name text not null, source char(1) not null,wave integer not null,time datetime not null,info char(255) null,points integer not null);");
        // Settings are name/value integer pairs, seeded below so that each name is present right
        // after creation.
        db.execSQL("create table settings (_id integer primary key autoincrement, name text not null, value integer not null);"); 
        db.execSQL("create table lvlinfo (lvldate datetime not null);");
    	// gamestats and achievements key rows by a text _id instead of an autoincrement id, so a
    	// second insert with the same _id fails.
    	db.execSQL("create table gamestats (_id char(255) primary key, phoneid text not null, data integer not null);");    	
    	db.execSQL("create table achievements (_id char(255) primary key, phoneid text not null,  data integer not null);");

    	db.execSQL("INSERT INTO settings(name, value) VALUES ('soundLevel', 10)");
    	db.execSQL("INSERT INTO settings(name, value) VALUES ('fireButtonPosition', 0)");
    	db.execSQL("INSERT INTO settings(name, value) VALUES ('gameSpeed', 75)");
    	db.execSQL("INSERT INTO settings(name, value) VALUES ('planetDisplay', 1)");
    	db.execSQL("INSERT INTO settings(name, value) VALUES ('autoFire', 1)");
    	db.execSQL("INSERT INTO settings(name, value) VALUES ('ixrilia', 0)");
    	// Stores SQLite's current UTC time shifted forward by one hour.
    	db.execSQL("INSERT INTO lvlinfo(lvldate) VALUES (datetime('now', '+1 hours'))");
    	// Each gamestats row starts with data 0 and phoneid '0'; achievements gets no seed rows.
    	db.execSQL("INSERT INTO gamestats(_id, phoneid, data ) values ('IT\\''S SO BEAUTIFUL', '0', '0')");
    	db.execSQL("INSERT INTO gamestats(_id, phoneid, data ) values ('FROM MY SHIPS WITH LOVE', '0', '0')");
    	db.execSQL("INSERT INTO gamestats(_id, phoneid, data ) values ('OVER NINE THOUSAND!', '0', '0')");
    	db.execSQL("INSERT INTO gamestats(_id, phoneid, data ) values ('CAN\\''T TOUCH THIS', '0', '0')");
    	db.execSQL("INSERT INTO gamestats(_id, phoneid, data ) values ('GET YOUR DIRTY HANDS OFF ME...', '0', '0')");
    	db.execSQL("INSERT INTO gamestats(_id, phoneid, data ) values ('UNTOUCHABLE', '0', '0')");
    	db.execSQL("INSERT INTO gamestats(_id, phoneid, data ) values ('WITCH DOCTOR', '0', '0')");
    	db.execSQL("INSERT INTO gamestats(_id, phoneid, data ) values ('WHICHSPACE? TRY BITCH SPACE', '0', '0')");
    	db.execSQL("INSERT INTO gamestats(_id, phoneid, data ) values ('MAXIMUM POWER', '0', '0')");
    	db.execSQL("INSERT INTO gamestats(_id, phoneid, data ) values ('RICKROLLED', '0', '0')");
    	db.execSQL("INSERT INTO gamestats(_id, phoneid, data ) values ('REEL IN THE MONEY', '0', '0')");
    	db.execSQL("INSERT INTO gamestats(_id, phoneid, data ) values ('I MEAN BUSINESS', '0', '0')");
    	db.execSQL("INSERT INTO gamestats(_id, phoneid, data ) values ('SHARPSHOOTER', '0', '0')");
    	db.execSQL("INSERT INTO gamestats(_id, phoneid, data ) values ('PLANET GLIESE', '0', '0')");
    	db.execSQL("INSERT INTO gamestats(_id, phoneid, data ) values ('PLANET STRAUMENI', '0', '0')");
    	db.execSQL("INSERT INTO gamestats(_id, phoneid, data ) values ('PLANET DANTOOINE', '0', '0')");
    	db.execSQL("INSERT INTO gamestats(_id, phoneid, data ) values ('PLANET TYR', '0', '0')");
    	db.execSQL("INSERT INTO gamestats(_id, phoneid, data ) values ('PLANET SINISTER', '0', '0')");
    	
    }  

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
        // Only logs; the reset itself is the onCreate call below.
        Log.w("DBAdapter", "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        onCreate(db);
    }
}
