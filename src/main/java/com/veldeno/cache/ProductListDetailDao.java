/*
 * Caches one response string per product id in the SQLite table ltt_product_list_detail, where
 * both columns are TEXT. save checks exists and then either inserts a row or hands off to update.
 * A row for an id is therefore only added when none is stored, because the table declares no key
 * constraint. getResponseById reads the response back for one id. createTable and upgradeTable run
 * on a database the caller passes in.
 */
package com.veldeno.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.List;

public class ProductListDetailDao {


    /** The log tag. */
    static final String logTag = "i";

    /**
     * Inserts when no row carries this id, otherwise overwrites that row through update.
     */
    public void save(ProductDetail productDetail) {


        // This lookup is the only thing keeping ids unique, since the schema does not enforce it.
        boolean rowExists = exists(productDetail.getId());
        if (!rowExists) {
            ContentValues values = new ContentValues();
            values.put(ProductListDetailFields.ID, productDetail.getId());
            values.put(ProductListDetailFields.RESPONSE, productDetail.getResponse());

            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            database.insert("ltt_product_list_detail", null, values);
        } else {
            update(productDetail);
        }
    }


    /**
     * Creates the product list detail table.
     *
     * @param database
     *            the database
     */
    public void createTable(SQLiteDatabase database) {
        // IF NOT EXISTS makes a repeat call do nothing, which upgradeTable relies on.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + "ltt_product_list_detail" + "("
                + ProductListDetailFields.ID + " TEXT ,"
                + ProductListDetailFields.RESPONSE + " TEXT"
                + ")");
    }

    /**
     * Returns the response of the last row matching the id. If no row matches, or the query
     * throws, it returns "".
     */
    public String getResponseById(String id) {

        String response = "";
        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = null;
        try {
            // The id is bound as a parameter, and "" + id turns null into the text "null".
            cursor = database.rawQuery("SELECT  * FROM " + "ltt_product_list_detail" + " WHERE " + ProductListDetailFields.ID
                    + " =?", new String[] { "" + id });

            if (cursor != null) {
                // If duplicate rows exist, each one overwrites response, so the last row the
                // cursor yields wins, and that order is unspecified without ORDER BY.
                while (cursor.moveToNext()) {
                    response  = cursor.getString(cursor.getColumnIndex(ProductListDetailFields.RESPONSE));
                }
            }
        } catch (Exception e) {
            // The error is logged and swallowed, so callers see "" or the response read before the
            // failure.
            Log.v(logTag, e.getMessage(), e);
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return response;
    }


    /**
     * Exists.
     *
     * @param id
     *            the id
     * @return true, if successful
     */
    public boolean exists(String id) {
        boolean status = false;
        Cursor cursor;
        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Only the id column is selected because only the row count is needed.
        cursor = database.query("ltt_product_list_detail",
                new String[] { ProductListDetailFields.ID
                }, ProductListDetailFields.ID + "=?",
                new String[] { "" + id }, null, null, null, null);
        if (cursor != null) {
            status = cursor.getCount() > 0 ? true : false;
            cursor.close();
        }
        return status;
    }

    public void update(ProductDetail productDetail) {
        ContentValues values = new ContentValues();
        values.put(ProductListDetailFields.ID, productDetail.getId());
        values.put(ProductListDetailFields.RESPONSE, productDetail.getResponse());

        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // The update matches on id alone, and every row with that id receives the new response.
        // rowAffected is 0 when nothing matches.
        int rowAffected = database.update("ltt_product_list_detail", values,
                ProductListDetailFields.ID + "=? ",
                new String[]{"" + productDetail.getId()});

        Log.i(logTag, "update" + "user" + " in database : " + rowAffected);
    }


    /**
     * Upgrade table.
     *
     * @param database
     *            the database
     */
    public void upgradeTable(SQLiteDatabase database) {
        // Rebuilds the table through a temp_ltt_product_list_detail copy and keeps the data in
        // columns present both before and after.
        Log.e(logTag, "upgradeTable");
        createTable(database);
        List<String> oldColumns = TableUtils.queryColumnNames(database, "ltt_product_list_detail");

        String tempTable = "ALTER TABLE " + "ltt_product_list_detail" + " RENAME TO " + "temp_"
                + "ltt_product_list_detail";
        database.execSQL(tempTable);
        createTable(database);
        List<String> newColumns = TableUtils.queryColumnNames(database, "ltt_product_list_detail");
        // Keeps only the shared columns. With the current id and response schema, the INSERT
        // copies both columns from the temp table.
        oldColumns.retainAll(newColumns);
        String cols = TableUtils.joinWithSeparator(oldColumns, ",");
        String sql = String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "ltt_product_list_detail", cols, cols, "ltt_product_list_detail");
        database.execSQL(sql);
        // Drop temp table.
        database.execSQL("DROP TABLE temp_" + "ltt_product_list_detail");
    }

    /**
     * The Class ProductListDetailFields.
     */
    private static class ProductListDetailFields {

        /** The Constant RESPONSE. */
        public static final String RESPONSE = "response";

        public static final String ID = "id";
    }
}
