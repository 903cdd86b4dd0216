/*
 * Caches response strings in the SQLite table ltt_product_list, with one TEXT id and one TEXT
 * response per row. save checks exists and then either inserts a row or hands off to update. A row
 * for an id is therefore only added when none is stored, because the table has no key constraint.
 * getResponse reads the whole table and returns a single response. createTable and upgradeTable
 * work on a database the caller passes in.
 */
package com.veldeno.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.List;

public class ProductListDao {


    /** The log tag. */
    static final String logTag = "j";

    /**
     * Inserts when no row carries this id, otherwise overwrites that row through update.
     */
    public void save(ProductListItem productListItem) {


        // This lookup is the only thing that keeps ids unique, since the table schema does not
        // enforce it.
        boolean rowExists = exists(productListItem.getId());
        if (!rowExists) {
            ContentValues values = new ContentValues();
            values.put(ProductListFields.ID, productListItem.getId());
            values.put(ProductListFields.RESPONSE, productListItem.getResponse());
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            database.insert("ltt_product_list", null, values);
        } else {
            update(productListItem);
        }

    }


    /**
     * Creates the product list table.
     *
     * @param database
     *            the database
     */
    public void createTable(SQLiteDatabase database) {
        // IF NOT EXISTS lets upgradeTable call this on a table that already exists.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + "ltt_product_list" + "("
                + ProductListFields.ID + " TEXT ,"
                + ProductListFields.RESPONSE + " TEXT"
                + ")");
    }


    /**
     * Exists.
     *
     * @return true, if successful
     */
    public boolean exists(String id) {
        boolean status = false;
        Cursor cursor;
        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // "" + id turns a null id into the text "null", so only rows storing that text would
        // match.
        cursor = database.query("ltt_product_list",
                new String[] { ProductListFields.ID}, ProductListFields.ID + "=?",
                new String[] { "" + id }, null, null, null, null);
        if (cursor != null) {
            // Any number of matching rows above zero counts as present.
            status = cursor.getCount() > 0;
            cursor.close();
        }
        return status;
    }

    /**
     * Ignores ids and returns the response of the last row the cursor yields. For example, if the
     * rows come back as A then B, it returns B's response. Without ORDER BY, SQLite does not
     * promise which row comes last.
     */
    public String getResponse() {

        // This stays the result when the table is empty or the query throws.
        String response = "";
        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT  * FROM " + "ltt_product_list", null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    response = cursor.getString(cursor.getColumnIndex(ProductListFields.RESPONSE));
                }
            }
        } catch (Exception e) {
            // A failure is logged and swallowed, and the method returns whatever response was read
            // before it.
            Log.v(logTag, e.getMessage(), e);
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return response;
    }

    public void update(ProductListItem productListItem) {
        ContentValues values = new ContentValues();
        values.put(ProductListFields.ID, productListItem.getId());
        values.put(ProductListFields.RESPONSE, productListItem.getResponse());

        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // The update matches on id alone. rowAffected is 0 when no row has that id.
        int rowAffected = database.update("ltt_product_list", values,
                ProductListFields.ID + "=? ",
                new String[]{"" + productListItem.getId()});

        Log.i(logTag, "update" + "user" + " in database : " + rowAffected);
    }

    /**
     * Upgrade table.
     *
     * @param database
     *            the database
     */
    public void upgradeTable(SQLiteDatabase database) {
        // Copies the data in columns kept by the current schema through a temp_ltt_product_list
        // copy, which is dropped afterwards. Calling createTable first ensures there are old
        // column names to read.
        Log.e(logTag, "upgradeTable");
        createTable(database);
        List<String> oldColumns = TableUtils.queryColumnNames(database, "ltt_product_list");

        String tempTable = "ALTER TABLE " + "ltt_product_list" + " RENAME TO " + "temp_"
                + "ltt_product_list";
        database.execSQL(tempTable);
        createTable(database);
        List<String> newColumns = TableUtils.queryColumnNames(database, "ltt_product_list");
        // Keeps only the shared columns. With the current id and response schema, both columns
        // carry over.
        oldColumns.retainAll(newColumns);
        String cols = TableUtils.joinWithSeparator(oldColumns, ",");
        String sql = String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "ltt_product_list", cols, cols, "ltt_product_list");
        database.execSQL(sql);
        // Drop temp table.
        database.execSQL("DROP TABLE temp_" + "ltt_product_list");
    }

    /**
     * The Class ProductListFields.
     */
    private static class ProductListFields {

        /** The Constant RESPONSE. */
        public static final String RESPONSE = "response";

        public static final String ID = "id";

    }
}
