/*
 * Keeps account service records in the SQLite table ltt_account_service and reads them back as
 * AccountService objects. save copies each getter into a ContentValues keyed by column name and
 * picks insert or update through exists. getAll and findById walk a cursor and feed each column
 * back through the matching setter, so the schema in createTable and the three column lists must
 * name the same columns. Every data method gets its SQLiteDatabase from the DatabaseManager
 * singleton, so DatabaseManager.init has to run first. createTable runs from
 * DatabaseHelper.onCreate, and upgradeTable from onUpgrade, where it rebuilds the table and keeps
 * the columns both schemas share.
 */
package com.veldeno.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.veldeno.model.AccountService;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no instance state, so DatabaseHelper can make throwaway instances and any instance works
 * on the same table.
 */
public class AccountServiceDao {

    /**
     * Tag for the verbose exception logs in getAll and findById and the error-level line at the
     * start of upgradeTable.
     */
    static final String LOG_TAG = AccountServiceDao.class.getSimpleName();

    /**
     * Writes one record as an upsert keyed on its id. Both branches write the full set of mapped
     * columns, so an update overwrites every column of the matching row, including with null from
     * any getter that returns null.
     */
    public void save(AccountService accountService){
        // Keys are column names, not positions, so each key must match a name in createTable
        // exactly; a misspelled key makes the write fail for the whole row rather than for one
        // field.
        ContentValues contentValues = new ContentValues();
        contentValues.put("id" , accountService.getId());
        contentValues.put("username" , accountService.getUsername());
        contentValues.put("service_type" , accountService.getService_type());
        contentValues.put("status" , accountService.getStatus());
        contentValues.put("isLost" , accountService.getIsLost());
        contentValues.put("credit_amount" , accountService.getCredit_amount());
        contentValues.put("credit_validDate" , accountService.getCreditValidDate());
        contentValues.put("quota_amount" , accountService.getQuotaAmount());
        contentValues.put("quota_validDate" , accountService.getQuotaValidDate());
        contentValues.put("package_name" , accountService.getPackageName());
        contentValues.put("package_type" , accountService.getPackageType());
        contentValues.put("package_max_speed" , accountService.getPackage_max_speed());
        contentValues.put("package_quota" , accountService.getPackageQuota());
        contentValues.put("friendly_name" , accountService.getFriendlyName());
        contentValues.put("service_password" , accountService.getServicePassword());
        contentValues.put("service_pin" , accountService.getService_pin());
        contentValues.put("peak_price" , accountService.getPeakPrice());
        contentValues.put("off_peak_price" , accountService.getOffPeakPrice());
        contentValues.put("is_like" , accountService.getIsLike());
        contentValues.put("is_service_enable" , accountService.getIsServiceEnable());
        contentValues.put("package_id" , accountService.getPackageId());
        contentValues.put("package_minutes_quota" , accountService.getPackageMinutesQuota());
        contentValues.put("package_sms_quota" , accountService.getPackageSmsQuota());
        contentValues.put("package_mms_quota" , accountService.getPackageMmsQuota());
        contentValues.put("package_gprs_quota" , accountService.getPackageGprsQuota());
        contentValues.put("free_gprs_quota_amount" , accountService.getFreeGprsQuotaAmount());
        contentValues.put("free_gprs_quota_validDate" , accountService.getFreeGprsQuotaValidDate());
        contentValues.put("minutes_amount" , accountService.getMinutesAmount());
        contentValues.put("minutes_validDate" , accountService.getMinutesValidDate());
        contentValues.put("mms_amount" , accountService.getMmsAmount());
        contentValues.put("mms_validDate" , accountService.getMmsValidDate());
        contentValues.put("sms_amount" , accountService.getSmsAmount());
        contentValues.put("sms_validDate" , accountService.getSmsValidDate());
        contentValues.put("sms_account_id" , accountService.getSmsAccountId());
        // getOrder fills index_order, the only column getAll sorts by.
        contentValues.put("index_order" , accountService.getOrder());
        contentValues.put("package_status" , accountService.getPackageStatus());
        contentValues.put("reorder_enable" , accountService.getReOrderEnable());
        contentValues.put("reorder_reason" , accountService.getReOrderReason());
        contentValues.put("change_pac_enable" , accountService.getChangePacEnable());
        contentValues.put("change_pac_reason" , accountService.getChangePacReason());
        contentValues.put("is_valid_login" , accountService.getIsValidLogin());
        contentValues.put("peak_start_time" , accountService.getPeakStartTime());
        contentValues.put("peak_end_time" , accountService.getPeakEndTime());
        contentValues.put("off_peak_start_time" , accountService.getOffPeakStartTime());
        contentValues.put("off_peak_end_time" , accountService.getOffPeakEndTime());
        contentValues.put("is_associate" , accountService.getIsAssociate());
        contentValues.put("buy_extra_enable",accountService.getBuyExtraEnable());
        contentValues.put("buy_extra_reason",accountService.getBuyExtraReason());
        contentValues.put("monthly_auto_recharge",accountService.getMonthlyAutoRecharge());
        // The boolean is stored as 1 or 0 in a NUMBER column; the readers turn it back with
        // getDouble(...) == 1, so true goes in as 1, comes out as 1.0 and compares equal to 1.
        contentValues.put("off_peak_pkg_enabled",accountService.getOffPeakPkgEnabled() ? 1 : 0);
        contentValues.put("off_peak_pkg_quota_gb",accountService.getOffPeakPkgQuotaGB());
        contentValues.put("off_peak_pkg_start_time",accountService.getOffPeakPkgStartTime());
        contentValues.put("off_peak_pkg_end_time",accountService.getOffPeakPkgEndTime());
        contentValues.put("balance_off_peak_amount",accountService.getBalanceOffPeakAmount());
        contentValues.put("balance_off_peak_valid_data",accountService.getBalanceOffPeakValidData());

        // Each call raises DatabaseManager's open count; the first one opens the writable
        // database, which is also when SQLiteOpenHelper runs onCreate or onUpgrade.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // exists runs its own query on the same id, so the choice between insert and update rests
        // on the row count just before this write.
        if (!exists(accountService.getId())) { //Row doesn't exist, do INSERT
            db.insert("ltt_account_service", null, contentValues);
        } else { //Row exists, do UPDATE
            // The id is bound as a selection argument; the ""+ concatenation turns a null id into
            // the text "null", so the where clause then looks for that literal text.
            db.update("ltt_account_service",
                    contentValues,
                    "id=? ",
                    new String[]{""+accountService.getId()});
        }

    }
    /**
     * Builds the CREATE statement from fixed text; IF NOT EXISTS makes a repeat call do nothing,
     * which upgradeTable relies on when it calls this before and after renaming the table.
     */
    public void createTable(SQLiteDatabase db) {
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("CREATE TABLE IF NOT EXISTS ltt_account_service(");
        // id has no PRIMARY KEY or UNIQUE constraint, so one row per id is kept only by save
        // checking exists before it inserts.
        sqlQuery.append("id TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("username TEXT");
        sqlQuery.append(",");
        sqlQuery.append("service_type TEXT");
        sqlQuery.append(",");
        sqlQuery.append("status TEXT");
        sqlQuery.append(",");
        sqlQuery.append("isLost TEXT");
        sqlQuery.append(",");
        sqlQuery.append("credit_amount TEXT");
        sqlQuery.append(",");
        sqlQuery.append("credit_validDate TEXT");
        sqlQuery.append(",");
        sqlQuery.append("quota_amount TEXT");
        sqlQuery.append(",");
        sqlQuery.append("quota_validDate TEXT");
        sqlQuery.append(",");
        sqlQuery.append("package_name TEXT");
        sqlQuery.append(",");
        sqlQuery.append("package_type TEXT");
        sqlQuery.append(",");
        sqlQuery.append("package_max_speed TEXT");
        sqlQuery.append(",");
        sqlQuery.append("package_quota TEXT");
        sqlQuery.append(",");
        sqlQuery.append("friendly_name TEXT");
        sqlQuery.append(",");
        sqlQuery.append("service_password TEXT");
        sqlQuery.append(",");
        sqlQuery.append("peak_price TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("off_peak_price TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("is_like TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("is_service_enable TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("package_id TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("package_minutes_quota TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("package_sms_quota TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("package_mms_quota TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("package_gprs_quota TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("free_gprs_quota_amount TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("free_gprs_quota_validDate TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("minutes_amount TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("minutes_validDate TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("mms_amount TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("mms_validDate TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("sms_amount TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("sms_validDate TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("sms_account_id TEXT ");
        sqlQuery.append(",");
        // Declared NUMBER, this column gets SQLite's NUMERIC affinity, so getAll sorts index_order
        // as numbers (2 before 10), where a TEXT column would sort them as strings (10 before 2).
        sqlQuery.append("index_order NUMBER  ");
        sqlQuery.append(",");
        sqlQuery.append("package_status TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("reorder_enable TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("reorder_reason TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("change_pac_enable TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("change_pac_reason TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("is_valid_login TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("peak_start_time TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("peak_end_time TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("off_peak_start_time TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("off_peak_end_time TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("is_associate TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("buy_extra_enable TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("buy_extra_reason TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("monthly_auto_recharge TEXT ");
        sqlQuery.append(",");
        // The column order here differs from save and the readers, which does no harm because
        // every write, read and upgrade copy addresses columns by name.
        sqlQuery.append("service_pin TEXT ");
        sqlQuery.append(",");
        // Both off-peak package columns get NUMERIC affinity: the flag holds 1 or 0, and the quota
        // is read back with getDouble.
        sqlQuery.append("off_peak_pkg_enabled NUMBER ");
        sqlQuery.append(",");
        sqlQuery.append("off_peak_pkg_quota_gb NUMBER ");
        sqlQuery.append(",");
        sqlQuery.append("off_peak_pkg_start_time TEXT ");
        sqlQuery.append(",") ;
        sqlQuery.append("off_peak_pkg_end_time TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("balance_off_peak_amount TEXT ");
        sqlQuery.append(",");
        sqlQuery.append("balance_off_peak_valid_data TEXT ");
        // A new column has to be added here, in save and in both readers; existing databases gain
        // it only when DB_VERSION rises and onUpgrade runs upgradeTable.
        sqlQuery.append(")");
        db.execSQL(sqlQuery.toString());
    }
    /**
     * A null where clause deletes every row, while the table itself stays.
     */
    public void deleteAll(){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.delete("ltt_account_service", null, null);
    }
    /**
     * Removes each row whose id equals the given text; an id with no row deletes nothing.
     */
    public void deleteById(String id){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.delete("ltt_account_service", "id=?", new String[]{id});
    }
    /**
     * Loads every row into a new list sorted by index_order ascending. An empty table gives an
     * empty list, and an exception while reading is logged and leaves the list holding only the
     * rows finished before it.
     */
    public ArrayList<AccountService> getAll(){
        ArrayList<AccountService> accountServices = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            String  selectQuery = "SELECT  * FROM ltt_account_service ORDER BY index_order ASC";
            cursor = sqLiteDatabase.rawQuery(selectQuery, null);
            if (cursor != null) {
                // The cursor starts before the first row, so moveToNext both advances and ends the
                // loop once the rows run out.
                while (cursor.moveToNext()) {
                    AccountService accountService = new AccountService();
                    // getColumnIndex returns -1 for a name the table lacks, which makes the
                    // getString call throw; the catch below then ends the whole read, not just
                    // this field.
                    accountService.setId(cursor.getString(cursor.getColumnIndex("id")));
                    accountService.setUsername(cursor.getString(cursor.getColumnIndex("username")));
                    accountService.setService_type(cursor.getString(cursor.getColumnIndex("service_type")));
                    accountService.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    accountService.setIsLost(cursor.getString(cursor.getColumnIndex("isLost")));
                    accountService.setCredit_amount(cursor.getString(cursor.getColumnIndex("credit_amount")));
                    accountService.setCreditValidDate(cursor.getString(cursor.getColumnIndex("credit_validDate")));
                    accountService.setQuotaAmount(cursor.getString(cursor.getColumnIndex("quota_amount")));
                    accountService.setQuotaValidDate(cursor.getString(cursor.getColumnIndex("quota_validDate")));
                    accountService.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
                    accountService.setPackageType(cursor.getString(cursor.getColumnIndex("package_type")));
                    accountService.setPackage_max_speed(cursor.getString(cursor.getColumnIndex("package_max_speed")));
                    accountService.setPackageQuota(cursor.getString(cursor.getColumnIndex("package_quota")));
                    accountService.setFriendlyName(cursor.getString(cursor.getColumnIndex("friendly_name")));
                    accountService.setServicePassword(cursor.getString(cursor.getColumnIndex("service_password")));
                    accountService.setService_pin(cursor.getString(cursor.getColumnIndex("service_pin")));
                    accountService.setPeakPrice(cursor.getString(cursor.getColumnIndex("peak_price")));
                    accountService.setOffPeakPrice(cursor.getString(cursor.getColumnIndex("off_peak_price")));
                    accountService.setIsLike(cursor.getString(cursor.getColumnIndex("is_like")));
                    accountService.setIsServiceEnable(cursor.getString(cursor.getColumnIndex("is_service_enable")));
                    accountService.setPackageId(cursor.getString(cursor.getColumnIndex("package_id")));
                    accountService.setPackageMinutesQuota(cursor.getString(cursor.getColumnIndex("package_minutes_quota")));
                    accountService.setPackageSmsQuota(cursor.getString(cursor.getColumnIndex("package_sms_quota")));
                    accountService.setPackageMmsQuota(cursor.getString(cursor.getColumnIndex("package_mms_quota")));
                    accountService.setPackageGprsQuota(cursor.getString(cursor.getColumnIndex("package_gprs_quota")));
                    accountService.setFreeGprsQuotaAmount(cursor.getString(cursor.getColumnIndex("free_gprs_quota_amount")));
                    accountService.setFreeGprsQuotaValidDate(cursor.getString(cursor.getColumnIndex("free_gprs_quota_validDate")));
                    accountService.setMinutesAmount(cursor.getString(cursor.getColumnIndex("minutes_amount")));
                    accountService.setMinutesValidDate(cursor.getString(cursor.getColumnIndex("minutes_validDate")));
                    accountService.setMmsAmount(cursor.getString(cursor.getColumnIndex("mms_amount")));
                    accountService.setMmsValidDate(cursor.getString(cursor.getColumnIndex("mms_validDate")));
                    accountService.setSmsAmount(cursor.getString(cursor.getColumnIndex("sms_amount")));
                    accountService.setSmsValidDate(cursor.getString(cursor.getColumnIndex("sms_validDate")));
                    accountService.setSmsAccountId(cursor.getString(cursor.getColumnIndex("sms_account_id")));
                    // index_order comes back through getInt, the same value the ORDER BY above
                    // sorted on.
                    accountService.setOrder(cursor.getInt(cursor.getColumnIndex("index_order")));
                    accountService.setPackageStatus(cursor.getString(cursor.getColumnIndex("package_status")));
                    accountService.setReOrderEnable(cursor.getString(cursor.getColumnIndex("reorder_enable")));
                    accountService.setReOrderReason(cursor.getString(cursor.getColumnIndex("reorder_reason")));
                    accountService.setChangePacEnable(cursor.getString(cursor.getColumnIndex("change_pac_enable")));
                    accountService.setChangePacReason(cursor.getString(cursor.getColumnIndex("change_pac_reason")));
                    accountService.setIsValidLogin(cursor.getString(cursor.getColumnIndex("is_valid_login")));
                    accountService.setPeakStartTime(cursor.getString(cursor.getColumnIndex("peak_start_time")));
                    accountService.setPeakEndTime(cursor.getString(cursor.getColumnIndex("peak_end_time")));
                    accountService.setOffPeakStartTime(cursor.getString(cursor.getColumnIndex("off_peak_start_time")));
                    accountService.setOffPeakEndTime(cursor.getString(cursor.getColumnIndex("off_peak_end_time")));
                    accountService.setIsAssociate(cursor.getString(cursor.getColumnIndex("is_associate")));
                    accountService.setBuyExtraEnable(cursor.getString(cursor.getColumnIndex("buy_extra_enable")));
                    accountService.setBuyExtraReason(cursor.getString(cursor.getColumnIndex("buy_extra_reason")));
                    accountService.setMonthlyAutoRecharge(cursor.getString(cursor.getColumnIndex("monthly_auto_recharge")));
                    // Only a stored 1 reads as true; 0 or any other number reads as false.
                    accountService.setOffPeakPkgEnabled(cursor.getDouble(cursor.getColumnIndex("off_peak_pkg_enabled")) == 1);
                    accountService.setOffPeakPkgQuotaGB(cursor.getDouble(cursor.getColumnIndex("off_peak_pkg_quota_gb")) );
                    accountService.setOffPeakPkgStartTime(cursor.getString(cursor.getColumnIndex("off_peak_pkg_start_time")));
                    accountService.setOffPeakPkgEndTime(cursor.getString(cursor.getColumnIndex("off_peak_pkg_end_time")));
                    accountService.setBalanceOffPeakAmount(cursor.getString(cursor.getColumnIndex("balance_off_peak_amount")));
                    accountService.setBalanceOffPeakValidData(cursor.getString(cursor.getColumnIndex("balance_off_peak_valid_data")));
                    // The object is added only after all its setters ran, so a failure partway
                    // through a row leaves that row out.
                    accountServices.add(accountService);
                }
            }
        } catch (Exception e) {
            // Logged at verbose level with the stack trace; the method then returns the list built
            // so far instead of rethrowing.
            Log.v(LOG_TAG, e.getMessage(), e);
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor on the normal path and after a caught
            // exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return accountServices;
    }
    /**
     * Same result as getAll, under a second name.
     */
    public ArrayList<AccountService> getAllServiceDetail() { return getAll(); }

    /**
     * Delegates to findById, so it returns null when no row matches.
     */
    public AccountService getSingleServiceDetail(String id) { return findById(id); }

    /**
     * Another name for findById, with the same null result on a miss.
     */
    public AccountService getAccountService(String id) { return findById(id); }

    /**
     * Returns the row whose id matches, or null when none does; a failure partway through a row is
     * logged and the partly filled object is returned.
     */
    public AccountService findById(String id){
        AccountService accountService = null;
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            String  selectQuery = "SELECT  * FROM ltt_account_service WHERE id =?";
            cursor = sqLiteDatabase.rawQuery(selectQuery, new String[]{""+id});
            if (cursor != null) {
                // Each pass replaces accountService with a fresh object, so if several rows share
                // the id, the last one the cursor yields is returned.
                while (cursor.moveToNext()) {
                    accountService = new AccountService();
                    accountService.setId(cursor.getString(cursor.getColumnIndex("id")));
                    accountService.setUsername(cursor.getString(cursor.getColumnIndex("username")));
                    accountService.setService_type(cursor.getString(cursor.getColumnIndex("service_type")));
                    accountService.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    accountService.setIsLost(cursor.getString(cursor.getColumnIndex("isLost")));
                    accountService.setCredit_amount(cursor.getString(cursor.getColumnIndex("credit_amount")));
                    accountService.setCreditValidDate(cursor.getString(cursor.getColumnIndex("credit_validDate")));
                    accountService.setQuotaAmount(cursor.getString(cursor.getColumnIndex("quota_amount")));
                    accountService.setQuotaValidDate(cursor.getString(cursor.getColumnIndex("quota_validDate")));
                    accountService.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
                    accountService.setPackageType(cursor.getString(cursor.getColumnIndex("package_type")));
                    accountService.setPackage_max_speed(cursor.getString(cursor.getColumnIndex("package_max_speed")));
                    accountService.setPackageQuota(cursor.getString(cursor.getColumnIndex("package_quota")));
                    accountService.setFriendlyName(cursor.getString(cursor.getColumnIndex("friendly_name")));
                    accountService.setServicePassword(cursor.getString(cursor.getColumnIndex("service_password")));
                    accountService.setService_pin(cursor.getString(cursor.getColumnIndex("service_pin")));
                    accountService.setPeakPrice(cursor.getString(cursor.getColumnIndex("peak_price")));
                    accountService.setOffPeakPrice(cursor.getString(cursor.getColumnIndex("off_peak_price")));
                    accountService.setIsLike(cursor.getString(cursor.getColumnIndex("is_like")));
                    accountService.setIsServiceEnable(cursor.getString(cursor.getColumnIndex("is_service_enable")));
                    accountService.setPackageId(cursor.getString(cursor.getColumnIndex("package_id")));
                    accountService.setPackageMinutesQuota(cursor.getString(cursor.getColumnIndex("package_minutes_quota")));
                    accountService.setPackageSmsQuota(cursor.getString(cursor.getColumnIndex("package_sms_quota")));
                    accountService.setPackageMmsQuota(cursor.getString(cursor.getColumnIndex("package_mms_quota")));
                    accountService.setPackageGprsQuota(cursor.getString(cursor.getColumnIndex("package_gprs_quota")));
                    accountService.setFreeGprsQuotaAmount(cursor.getString(cursor.getColumnIndex("free_gprs_quota_amount")));
                    accountService.setFreeGprsQuotaValidDate(cursor.getString(cursor.getColumnIndex("free_gprs_quota_validDate")));
                    accountService.setMinutesAmount(cursor.getString(cursor.getColumnIndex("minutes_amount")));
                    accountService.setMinutesValidDate(cursor.getString(cursor.getColumnIndex("minutes_validDate")));
                    accountService.setMmsAmount(cursor.getString(cursor.getColumnIndex("mms_amount")));
                    accountService.setMmsValidDate(cursor.getString(cursor.getColumnIndex("mms_validDate")));
                    accountService.setSmsAmount(cursor.getString(cursor.getColumnIndex("sms_amount")));
                    accountService.setSmsValidDate(cursor.getString(cursor.getColumnIndex("sms_validDate")));
                    accountService.setSmsAccountId(cursor.getString(cursor.getColumnIndex("sms_account_id")));
                    accountService.setOrder(cursor.getInt(cursor.getColumnIndex("index_order")));
                    accountService.setPackageStatus(cursor.getString(cursor.getColumnIndex("package_status")));
                    accountService.setReOrderEnable(cursor.getString(cursor.getColumnIndex("reorder_enable")));
                    accountService.setReOrderReason(cursor.getString(cursor.getColumnIndex("reorder_reason")));
                    accountService.setChangePacEnable(cursor.getString(cursor.getColumnIndex("change_pac_enable")));
                    accountService.setChangePacReason(cursor.getString(cursor.getColumnIndex("change_pac_reason")));
                    accountService.setIsValidLogin(cursor.getString(cursor.getColumnIndex("is_valid_login")));
                    accountService.setPeakStartTime(cursor.getString(cursor.getColumnIndex("peak_start_time")));
                    accountService.setPeakEndTime(cursor.getString(cursor.getColumnIndex("peak_end_time")));
                    accountService.setOffPeakStartTime(cursor.getString(cursor.getColumnIndex("off_peak_start_time")));
                    accountService.setOffPeakEndTime(cursor.getString(cursor.getColumnIndex("off_peak_end_time")));
                    accountService.setIsAssociate(cursor.getString(cursor.getColumnIndex("is_associate")));
                    accountService.setBuyExtraEnable(cursor.getString(cursor.getColumnIndex("buy_extra_enable")));
                    accountService.setBuyExtraReason(cursor.getString(cursor.getColumnIndex("buy_extra_reason")));
                    accountService.setMonthlyAutoRecharge(cursor.getString(cursor.getColumnIndex("monthly_auto_recharge")));
                    accountService.setOffPeakPkgEnabled(cursor.getDouble(cursor.getColumnIndex("off_peak_pkg_enabled")) == 1);
                    accountService.setOffPeakPkgQuotaGB(cursor.getDouble(cursor.getColumnIndex("off_peak_pkg_quota_gb")) );
                    accountService.setOffPeakPkgStartTime(cursor.getString(cursor.getColumnIndex("off_peak_pkg_start_time")));
                    accountService.setOffPeakPkgEndTime(cursor.getString(cursor.getColumnIndex("off_peak_pkg_end_time")));
                    accountService.setBalanceOffPeakAmount(cursor.getString(cursor.getColumnIndex("balance_off_peak_amount")));
                    accountService.setBalanceOffPeakValidData(cursor.getString(cursor.getColumnIndex("balance_off_peak_valid_data")));
                }
            }
        } catch (Exception e) {
            Log.v(LOG_TAG, e.getMessage(), e);
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return accountService;
    }
    /**
     * Answers whether any row has this id by selecting just the id column and counting matches; a
     * null id is bound as the text "null", as in save.
     */
    public boolean exists(String id) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor queryResult = db.query("ltt_account_service",
                new String[] {"id"},
                "id=?",
                new String[] {""+id},
                null,
                null,
                null,
                null);
        // A null cursor counts as no row, which sends save down the insert branch.
        boolean exists = queryResult != null && queryResult.getCount() > 0;
        if (queryResult != null) {
            queryResult.close();
        }
        return exists;
    }

    /**
     * Rebuilds the table to the current createTable schema while keeping data: rename, recreate,
     * copy the shared columns, drop the old copy. A column in both versions keeps its values, a
     * new column starts as NULL, and a column removed from createTable loses its data.
     */
    public void upgradeTable(SQLiteDatabase db) {
        Log.e(LOG_TAG,"upgradeTable");
        String tableName = "ltt_account_service";
        // Makes sure the table exists before its columns are read and it is renamed; without it, a
        // database lacking the table would give an empty column list and the ALTER TABLE would
        // throw.
        createTable(db);
        // 1. Get the old table's columns
        List<String> oldTableColumns = TableUtils.queryColumnNames(db,tableName);

        // 2. Rename old table to temp table
        String sql = "ALTER TABLE "+tableName+" RENAME TO temp_"+tableName;
        // The rename frees the name, so the next createTable builds a new empty table in the
        // current layout instead of being skipped by IF NOT EXISTS.
        db.execSQL(sql);

        // 3. Create the new table
        createTable(db);

        // 4. Get the new table's columns
        List<String> newTableColumns = TableUtils.queryColumnNames(db,tableName);
        // Keeps only the columns found in both tables, in the old table's order. Example: old id,
        // username, legacy_col and new id, username, service_pin leave id, username to copy.
        oldTableColumns.retainAll(newTableColumns);

        // 5. Copy from the old/temp table to the new table
        String cols = TableUtils.joinWithSeparator(oldTableColumns, ",");
        // One list names both the target and the source columns, so values pair by name; with the
        // example above this becomes INSERT INTO ltt_account_service (id,username) SELECT
        // id,username from temp_ltt_account_service.
        sql = String.format("INSERT INTO %s (%s) SELECT %s from temp_%s",tableName,cols,cols,tableName);
        db.execSQL(sql);

        // 6. Drop the temp/old table
        sql = "DROP TABLE temp_"+tableName;
        // The renamed copy is dropped only after the copy statement has run; if that statement
        // throws, this line is never reached and the old rows stay in the temp table.
        db.execSQL(sql);
    }
}
