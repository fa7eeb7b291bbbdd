/*
 * Opens the app's SQLite file through SQLiteOpenHelper and defines its tables. On first creation
 * only the list table is made, with an autoincrement _id and a non-null name column. Each sheet
 * table is made later by the static CreateDB2, which takes an open database and a table name and
 * adds a table of _id plus a non-null expr text column.
 */
package com.rennorio.explinecalc;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class dbHlp extends SQLiteOpenHelper implements BaseColumns {
    private static final String DATABASE_NAME = "DB.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; while it stays 1,
     * onCreate runs once for a new file and onUpgrade is not reached.
     */
    private static  final  int DATABASE_VERSION = 1;

    public static final String DATABASE_TABLES_LIST="TABLES_LIST";

    public static final String LIST_COLUMN="name";
    public static final String EXPR_COLUMN="expr";

    private static final String DATABASE_CREATE_LIST_SCRIPT = "create table "
            + DATABASE_TABLES_LIST + " (" + BaseColumns._ID
            + " integer primary key autoincrement, " + LIST_COLUMN
            + " text not null);";


    public  dbHlp (Context context, String name,SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public dbHlp (Context context) {
        super(context, DATABASE_NAME,null,DATABASE_VERSION);
    }

    public  dbHlp(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);

    }

    //создаёт таблицу с выражениями под заданным именем
    public static void CreateDB2(SQLiteDatabase db, String DATABASE_TABLE_SHEET){

        // The name is joined in unquoted, so it must be a valid SQLite identifier not already used
        // by a table, or execSQL throws.
        String DATABASE_CREATE_SHEET_SCRIPT = "create table "
            + DATABASE_TABLE_SHEET
            + " (" + BaseColumns._ID
            + " integer primary key autoincrement, " +
            EXPR_COLUMN
            + " text not null);";



        db.execSQL(DATABASE_CREATE_SHEET_SCRIPT);
        }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(DATABASE_CREATE_LIST_SCRIPT);


    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    }
