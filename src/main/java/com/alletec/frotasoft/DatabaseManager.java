/*
 * Stores the equipment rows as SQLite strings behind one process-wide helper. initializeInstance
 * must run before getInstance, which otherwise throws. Every data method is synchronized on that
 * instance and goes through db(), which opens the writable database on first use or after it was
 * closed. A reload is deleteEquipments followed by insertEquipments, and updateLocked changes one
 * row's locked flag in place.
 */
package com.alletec.frotasoft;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the equipments of the last successful load in SQLite, so the immobilize screen works
 * offline. One table, one row per equipment, every value a string; the flag columns are never
 * NULL ("false" unless given).
 */
public class DatabaseManager extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "frotasoft.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_EQUIPMENTS = "equipments";

    private static DatabaseManager instance;
    /**
     * Set to true by the first openDatabase and never reset here.
     */
    public static boolean opened = false;
    private SQLiteDatabase database;

    private DatabaseManager(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized void initializeInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context);
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName()
                    + " is not initialized, call initializeInstance(..) first.");
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_EQUIPMENTS + " (equipid TEXT PRIMARY KEY, equipname TEXT,"
                + " brand TEXT, imageurl TEXT, model TEXT, gsm TEXT, locksms TEXT, unlocksms TEXT,"
                + " locked TEXT NOT NULL DEFAULT 'false', lockedenabled TEXT NOT NULL DEFAULT 'false',"
                + " lockbygprsenabled TEXT NOT NULL DEFAULT 'false', iridium TEXT NOT NULL DEFAULT 'false')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops the table and every stored row; they come back only with the next
        // insertEquipments.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EQUIPMENTS);
        onCreate(db);
    }

    public synchronized void openDatabase() {
        database = getWritableDatabase();
        opened = true;
    }

    private SQLiteDatabase db() {
        // Covers both the first call and a database closed since, for example by close() on the
        // helper.
        if (database == null || !database.isOpen()) {
            openDatabase();
        }
        return database;
    }

    public synchronized void deleteEquipments() {
        db().delete(TABLE_EQUIPMENTS, null, null);
    }

    public synchronized void insertEquipments(ArrayList<HashMap<String, String>> equipments) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (HashMap<String, String> equipment : equipments) {
                ContentValues values = new ContentValues();
                for (Map.Entry<String, String> entry : equipment.entrySet()) {
                    // Null values are left out, so the column keeps its default: 'false' for the
                    // four flag columns, NULL for the others.
                    if (entry.getValue() != null) {
                        values.put(entry.getKey(), entry.getValue());
                    }
                }
                // An equipment whose equipid is already stored replaces that whole row, so any
                // column absent from the new map goes back to its default.
                db.insertWithOnConflict(TABLE_EQUIPMENTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // If any insert throws, this is skipped and endTransaction rolls back the whole batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void updateLocked(String equipmentId, String locked) {
        ContentValues values = new ContentValues();
        values.put("locked", locked);
        // Matches no row, and changes nothing, when equipmentId is not stored.
        db().update(TABLE_EQUIPMENTS, values, "equipid = ?", new String[]{equipmentId});
    }

    public synchronized Cursor getEquipments() {
        // Every column, sorted by equipname; the caller reads and closes the cursor outside this
        // lock.
        return db().query(TABLE_EQUIPMENTS, null, null, null, null, null, "equipname");
    }
}
