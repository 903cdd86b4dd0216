package com.veldeno.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TableUtils {
    public static List<String> queryColumnNames(SQLiteDatabase db,String tableName) {
        List<String> result = new ArrayList<>();
        String sql = "PRAGMA TABLE_INFO("+tableName+");";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                result.add(name);
            }
        } catch (Exception e) {
            Log.v(tableName, e.getMessage(), e);
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
    public static String joinWithSeparator(List<String> list, String separator) {
        StringBuilder builder = new StringBuilder();
        int listSize = list.size();

        // Separators go only between items: [id, username] with "," gives id,username, and an
        // empty list gives an empty string.
        for(int index = 0; index < listSize; ++index) {
            if(index != 0) {
                builder.append(separator);
            }
            builder.append(list.get(index));
        }
        return builder.toString();
    }
}
