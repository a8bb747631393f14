/*
 * Opens the report database through Anko's ManagedSQLiteOpenHelper and keeps one instance built
 * from the application context. onCreate builds the current schema with all four columns, while
 * onUpgrade adds only the column that older versions lack. Both paths therefore end with the same
 * table.
 */
package com.melrevo.qingquvideo.common.sqlite

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.createTable

/**
 * Description: 数据库表信息
 */
class MyDatabaseOpenHelper(ctx: Context) : ManagedSQLiteOpenHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION) {
    companion object {
        private var instance: MyDatabaseOpenHelper? = null

        @Synchronized
        fun getInstance(ctx: Context): MyDatabaseOpenHelper {
            // Lazy creation under @Synchronized; the application context keeps the helper from
            // holding an Activity.
            if (instance == null) {
                instance = MyDatabaseOpenHelper(ctx.applicationContext)
            }
            return instance!!
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.createTable(BrowseVideoTable.TABLE_NAME, true,
                BrowseVideoTable.ID to INTEGER + PRIMARY_KEY + UNIQUE,
                BrowseVideoTable.VIDEO_ID to INTEGER,
                BrowseVideoTable.REPORT_STATUS to INTEGER,
                BrowseVideoTable.SOURCE_PAGE to TEXT)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Version 1 tables lack sourcePage, while fresh installs get it from onCreate.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE ${BrowseVideoTable.TABLE_NAME} ADD COLUMN ${BrowseVideoTable.SOURCE_PAGE} TEXT;")
        }
    }
}
