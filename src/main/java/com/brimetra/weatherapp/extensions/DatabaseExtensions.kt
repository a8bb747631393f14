package com.brimetra.weatherapp.extensions

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.SelectQueryBuilder
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.parseSingle

/**
 * Adapts a plain lambda to Anko's MapRowParser, so each row arrives as a column-name-to-value map.
 */
fun <T : Any> SelectQueryBuilder.parseList(parser: (Map<String, Any?>) -> T): List<T> =
    parseList(object : MapRowParser<T> {
        override fun parseRow(columns: Map<String, Any?>): T = parser(columns)
    })

fun <T : Any> SelectQueryBuilder.parseOpt(parser: (Map<String, Any?>) -> T): T? =
    parseOpt(object : MapRowParser<T> {
        override fun parseRow(columns: Map<String, Any?>): T = parser(columns)
    })

fun <T : Any> SelectQueryBuilder.parseSingle(parser: (Map<String, Any?>) -> T): T =
    parseSingle(object : MapRowParser<T> {
        override fun parseRow(columns: Map<String, Any?>): T = parser(columns)
    })

/**
 * Deletes every row but keeps the table; the name goes straight into the SQL text.
 */
fun SQLiteDatabase.clear(tableName: String) {
    execSQL("delete from $tableName")
}

/**
 * The id is passed as a string argument.
 */
fun SelectQueryBuilder.byVideoIdAndSourcePage(id: Int, sourcePage: String) =
    whereSimple("videoId=? AND sourcePage=? ", id.toString(), sourcePage)

/**
 * The map's values as ContentValues (Int, Long, String or null).
 */
fun Map<String, Any?>.toContentValues(): ContentValues = ContentValues().apply {
    this@toContentValues.forEach { (key, value) ->
        when (value) {
            null -> putNull(key)
            is Int -> put(key, value)
            is Long -> put(key, value)
            else -> put(key, value.toString())
        }
    }
}
