/*
 * Database name and version, plus a Context accessor that returns the shared helper.
 */
package com.melrevo.qingquvideo.common.sqlite

import android.content.Context

/**
 * Description: 数据库
 */

const val DATABASE_NAME = "QingQuVideoReportVideo"
const val DATABASE_VERSION = 2

val Context.database: MyDatabaseOpenHelper
    get() = MyDatabaseOpenHelper.getInstance(applicationContext)
