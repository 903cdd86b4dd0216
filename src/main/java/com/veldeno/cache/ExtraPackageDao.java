/*
 * Stores extra package records in the SQLite table ltt_extra_package, with service id, package id,
 * amount and price all kept as TEXT. save calls exists and then either inserts a row or hands off
 * to update. A row for a (service id, package id) pair is therefore only added when no row already
 * has that pair, because the table declares no key constraint of its own. queryByServiceId reads
 * rows back into ExtraPackage objects. createTable and upgradeTable work on a database the caller
 * passes in instead of opening one through DatabaseManager.
 */
package com.veldeno.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.veldeno.model.ExtraPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * save, exists, queryByServiceId and update each pair DatabaseManager.getInstance().openDatabase()
 * with closeDatabase(), so callers keep no database handle between calls.
 */
public class ExtraPackageDao {


    /** The log tag. */
    static final String logTag = AccountServiceDao.class.getSimpleName();

    /**
     * Upserts by the (service id, package id) pair. It inserts when no row has that pair,
     * otherwise it rewrites the existing row through update.
     */
    public void save(ExtraPackage extraPackage) {
        // The check runs in its own open/close cycle before the insert opens the database again,
        // so the check and the insert are two separate round trips.
        boolean rowExists = exists(extraPackage.getServiceId(), extraPackage.getId());
        if (!rowExists) {
            ContentValues values = new ContentValues();
            values.put(ExtraPackageFields.SERVICE_ID, extraPackage.getServiceId());
            values.put(ExtraPackageFields.PACKAGE_ID, extraPackage.getId());
            values.put(ExtraPackageFields.AMOUNT, extraPackage.getAmount());
            values.put(ExtraPackageFields.PRICE, extraPackage.getPrice());
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            database.insert("ltt_extra_package", null, values);
            DatabaseManager.getInstance().closeDatabase();
        } else {
            // The matching row is rewritten in place, including its two key columns with their
            // unchanged values.
            update(extraPackage);
        }
    }


    /**
     * Creates the extra package table.
     *
     * @param database
     *            the database
     */
    public void createTable(SQLiteDatabase database) {
        // IF NOT EXISTS makes a repeat call do nothing, which upgradeTable relies on when it calls
        // this before reading column names.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + "ltt_extra_package" + "("
                + ExtraPackageFields.SERVICE_ID + " TEXT ,"
                + ExtraPackageFields.PACKAGE_ID + " TEXT,"
                + ExtraPackageFields.AMOUNT + " TEXT,"
                + ExtraPackageFields.PRICE + " TEXT)");
    }

    /**
     * Query by service id.
     *
     * @param serviceId
     *            the service id
     * @return the array list
     */
    public ArrayList<ExtraPackage> queryByServiceId(String serviceId) {
        ArrayList<ExtraPackage> extraPackages = new ArrayList<ExtraPackage>();
        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = null;
        try {
            // The service id is bound as a parameter, and "" + serviceId turns null into the text
            // "null". Columns are looked up by name because SELECT * takes its order from the
            // table definition.
            cursor = database.rawQuery("SELECT  * FROM " + "ltt_extra_package" + " WHERE " + ExtraPackageFields.SERVICE_ID
                    + " =?", new String[] { "" + serviceId });

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ExtraPackage extraPackage = new ExtraPackage();
                    extraPackage.setServiceId(cursor.getString(cursor.getColumnIndex(ExtraPackageFields.SERVICE_ID)));
                    extraPackage.setId(cursor.getString(cursor.getColumnIndex(ExtraPackageFields.PACKAGE_ID)));
                    extraPackage.setAmount(cursor.getString(cursor.getColumnIndex(ExtraPackageFields.AMOUNT)));
                    extraPackage.setPrice(cursor.getString(cursor.getColumnIndex(ExtraPackageFields.PRICE)));
                    extraPackages.add(extraPackage);
                }
            }
        } catch (Exception e) {
            // A failure is logged and swallowed, so the caller gets the rows read so far, which
            // may be an empty list.
            Log.v(logTag, e.getMessage(), e);
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DatabaseManager.getInstance().closeDatabase();
        }

        return extraPackages;
    }


    /**
     * Exists.
     *
     * @param serviceId
     *            the service id
     * @param packageId
     *            the package id
     * @return true, if successful
     */
    public boolean exists(String serviceId, String packageId) {
        boolean status = false;
        Cursor cursor = null;
        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Only the key columns are selected because only the row count matters. Both values pass
        // through "" + value, so a null id is matched as the text "null".
        cursor = database.query("ltt_extra_package", new String[] { ExtraPackageFields.SERVICE_ID,
                ExtraPackageFields.PACKAGE_ID }, ExtraPackageFields.SERVICE_ID + "=? AND " + ExtraPackageFields.PACKAGE_ID + "=?",
                new String[] { "" + serviceId, "" + packageId }, null, null, null, null);
        if (cursor != null) {
            // Two or more matching rows also count as present.
            status = cursor.getCount() > 0 ? true : false;
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
        return status;
    }

    public void update(ExtraPackage extraPackage) {
        ContentValues values = new ContentValues();
        values.put(ExtraPackageFields.SERVICE_ID, extraPackage.getServiceId());
        values.put(ExtraPackageFields.PACKAGE_ID, extraPackage.getId());
        values.put(ExtraPackageFields.AMOUNT, extraPackage.getAmount());
        values.put(ExtraPackageFields.PRICE, extraPackage.getPrice());

        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // The update matches both key columns. rowAffected is 0 when no row has the pair, and in
        // that case no row is inserted.
        int rowAffected = database.update("ltt_extra_package", values,
                ExtraPackageFields.SERVICE_ID + "=? " + " AND " + ExtraPackageFields.PACKAGE_ID + "=?",
                new String[]{"" + extraPackage.getServiceId(), "" + extraPackage.getId()});

        DatabaseManager.getInstance().closeDatabase();
        Log.i(logTag, "update" + "user" + " in database : " + rowAffected);
    }

    /**
     * Upgrade table.
     *
     * @param database
     *            the database
     */
    public void upgradeTable(SQLiteDatabase database) {
        // Rebuilds the table and keeps the data in columns that exist both before and after the
        // rebuild. Calling createTable first ensures there is a table to read column names from.
        Log.e(logTag, "upgradeTable");
        createTable(database);
        List<String> oldColumns = TableUtils.queryColumnNames(database, "ltt_extra_package");

        // SQLite rejects this rename if a table named temp_ltt_extra_package already exists.
        String tempTable = "ALTER TABLE " + "ltt_extra_package" + " RENAME TO " + "temp_"
                + "ltt_extra_package";
        database.execSQL(tempTable);
        createTable(database);
        List<String> newColumns = TableUtils.queryColumnNames(database, "ltt_extra_package");
        // Keeps only the shared columns. For example, an old list of
        // service_id,id,amount,price,note against the current schema leaves
        // service_id,id,amount,price, and the note data is not copied.
        oldColumns.retainAll(newColumns);
        String cols = TableUtils.joinWithSeparator(oldColumns, ",");
        String sql = String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "ltt_extra_package", cols, cols, "ltt_extra_package");
        database.execSQL(sql);
        // Drop temp table.
        database.execSQL("DROP TABLE temp_" + "ltt_extra_package");
    }

    /**
     * The Class ExtraPackageFields.
     */
    private static class ExtraPackageFields {

        /** The Constant SERVICE_ID. */
        public static final String SERVICE_ID = "service_id";

        /** The Constant PACKAGE_ID. */
        public static final String PACKAGE_ID = "id";

        /** The Constant AMOUNT. */
        public static final String AMOUNT = "amount";

        /** The Constant PRICE. */
        public static final String PRICE = "price";
    }
}
