/*
 * Stores saved accounts in one SQLite table, opening the file quantumsdk/db/quantum_sdk.db under
 * the app's files directory instead of the helper's default location. Each query, save or delete
 * opens the database through the overridden getWritableDatabase, does one operation and closes it
 * in a finally block, so no connection is held between calls. Failures are printed and swallowed:
 * queryData then returns an empty list, saveData returns 0, and the deletes do nothing.
 */
package com.galrifen.sdk.Util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class QTSQLiteHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "quantum_sdk.db";
    public static final String DATABASE_DIR = "/quantumsdk/db";
    public static final int VERSION = 1;

    public static final String TABLE_NAME = "quantum_account";
    public static final String ID = "id";
    public static final String USER_NAME = "user_name";
    public static final String PASSWORD = "password";
    public static final String IS_LOGIN = "is_login";
    public static final String LAST_TIME = "last_time";

    public static final int MAX_COUNT = 10;

    /**
     * IF NOT EXISTS lets this statement run on every open without failing once the table exists.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                    ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    USER_NAME + " TEXT," +
                    PASSWORD + " TEXT," +
                    IS_LOGIN + " INT," +
                    LAST_TIME + " TEXT" + ");";

    private Context m_context;

    public QTSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
        m_context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Opens the database straight from the custom file, creating the directory and an empty
        // file first; only if that fails or throws does it fall back to the helper's standard
        // database, whose table onCreate builds.
        SQLiteDatabase db = null;
        try {
            // 帐号与密码只存在本应用的私有目录, 其它应用读不到
            File dir = new File(m_context.getFilesDir(), DATABASE_DIR);
            File file = new File(dir, DATABASE_NAME);
            if ((dir.exists() || dir.mkdirs())
                && (file.exists() || file.createNewFile())) {
                db = SQLiteDatabase.openOrCreateDatabase(file, null);
                // A file opened this way skips onCreate, so the table is created here.
                db.execSQL(CREATE_TABLE);
                return db;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.getWritableDatabase();
    }

    /**
     * selection is a raw WHERE clause with no arguments and orderBy a raw ORDER BY clause, for
     * example LAST_TIME + " DESC"; a null selection returns every row.
     */
    public List<QTUserData> queryData(String selection, String orderBy) {
        SQLiteDatabase db = null;
        List<QTUserData> accountList = new ArrayList<QTUserData>();
        try {
            db = getWritableDatabase();
            Cursor cursor = db.query(TABLE_NAME, null, selection, null, null, null, orderBy);
            int index_Id = cursor.getColumnIndex(ID);
            int index_UserName = cursor.getColumnIndex(USER_NAME);
            int index_Password = cursor.getColumnIndex(PASSWORD);
            int index_IsLogin = cursor.getColumnIndex(IS_LOGIN);
            int index_LastTime = cursor.getColumnIndex(LAST_TIME);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                QTUserData data = new QTUserData();
                data.id = cursor.getInt(index_Id);
                data.userName = cursor.getString(index_UserName);
                data.password = cursor.getString(index_Password);
                // is_login is stored as 1 or 0, so any nonzero value reads as logged in.
                data.isLogin = cursor.getInt(index_IsLogin) != 0;
                data.time = cursor.getString(index_LastTime);
                accountList.add(data);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return accountList;
    }

    public int saveData(QTUserData userData) {
        SQLiteDatabase db = null;
        int ret = 0;
        try {
            db = getWritableDatabase();
            ContentValues values = new ContentValues();
            // A positive id makes replace overwrite the row with that id; otherwise the id is left
            // out and AUTOINCREMENT assigns a new one.
            if (userData.id > 0)
                values.put(ID, userData.id);
            values.put(USER_NAME, userData.userName);
            values.put(PASSWORD, userData.password);
            values.put(IS_LOGIN, userData.isLogin ? 1 : 0);
            values.put(LAST_TIME, userData.time);
            // replace returns the new row id, or -1 on an insert error, narrowed to int.
            ret = (int)db.replace(TABLE_NAME, ID, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return ret;
    }

    public void deleteData(int id) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // The int id is concatenated into the clause, for example "id=7".
            db.delete(TABLE_NAME, ID + "=" + id, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public void clearData() {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // The always-true clause "1" deletes every row.
            db.delete(TABLE_NAME, "1", null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
}
