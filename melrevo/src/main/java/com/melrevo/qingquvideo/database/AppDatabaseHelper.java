/*
 * Owns one shared OrmLite SQLite helper for the app database, built lazily from the application
 * context. It hands out DAOs cached by entity class name. The first open creates the search-record
 * and user tables. refreshUserDatabase closes the shared instance so that the next getHelper call
 * builds a new one.
 */
package com.melrevo.qingquvideo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.melrevo.qingquvideo.base.App;
import com.melrevo.qingquvideo.database.model.SearchRecordModel;
import com.melrevo.qingquvideo.database.model.UserModel;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class AppDatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static AppDatabaseHelper instance;

    private static final String DATABASE_NAME = "QingquVideo.db";

    /**
     * Schema version given to the SQLite helper. onUpgrade is invoked when this number is higher
     * than the stored version.
     */
    private static final int DATABASE_VERSION = 1;

    private Map<String, Dao> daos = new HashMap<String, Dao>();

    private AppDatabaseHelper(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
    }

    public static AppDatabaseHelper getHelper() {
        // The check and the creation both run under the class lock, so concurrent first calls
        // produce a single instance.
        synchronized (AppDatabaseHelper.class) {
            if (instance == null) {
                synchronized (AppDatabaseHelper.class) {
                    if (instance == null) {
                        instance = new AppDatabaseHelper(App.get(), DATABASE_NAME);
                    }
                }
            }
            return instance;
        }
    }

    /**
     * Uses the same class lock as getHelper, so a reset cannot interleave with creation.
     */
    public static synchronized void refreshUserDatabase() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, SearchRecordModel.class);
            TableUtils.createTable(connectionSource, UserModel.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int i, int i1) {

    }

    @Override
    public synchronized Dao getDao(Class clazz) throws SQLException {
        Dao dao = null;
        // The cache key is the class's simple name. A miss, or a stored null, falls through to
        // OrmLite, and the returned DAO is stored.
        String className = clazz.getSimpleName();
        if (daos.containsKey(className)) {
            dao = daos.get(className);
        }
        if (dao == null) {
            dao = super.getDao(clazz);
            daos.put(className, dao);
        }

        return dao;
    }

    @Override
    public void close() {
        super.close();
        for (String key : daos.keySet()) {
            Dao dao = daos.get(key);
        }
    }
}
