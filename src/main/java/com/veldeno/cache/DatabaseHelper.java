/*
 * Opens ltt.db through SQLiteOpenHelper and hands schema work to the four DAOs: a new database
 * gets each DAO's createTable, and a stored version below DB_VERSION gets each DAO's upgradeTable
 * in the same order.
 */
package com.veldeno.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    public final static String DB_NAME = "ltt.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, which is
     * how changes in createTable reach them.
     */
    public final static int DB_VERSION = 2;
    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        AccountServiceDao accountServiceDao = new AccountServiceDao();
        ExtraPackageDao extraPackageDao = new ExtraPackageDao();
        ProductListDao productListDao = new ProductListDao();
        ProductListDetailDao productListDetailDao = new ProductListDetailDao();

        accountServiceDao.createTable(db);
        extraPackageDao.createTable(db);
        productListDao.createTable(db);
        productListDetailDao.createTable(db);
    }
    /**
     * oldVersion and newVersion are not consulted: every upgrade rebuilds all four tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AccountServiceDao accountServiceDao = new AccountServiceDao();
        ExtraPackageDao extraPackageDao = new ExtraPackageDao();
        ProductListDao productListDao = new ProductListDao();
        ProductListDetailDao productListDetailDao = new ProductListDetailDao();

        accountServiceDao.upgradeTable(db);
        extraPackageDao.upgradeTable(db);
        productListDao.upgradeTable(db);
        productListDetailDao.upgradeTable(db);
    }
}
