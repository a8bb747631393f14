// Stand-in for Anko sqlite: ManagedSQLiteOpenHelper (use {} opens the database and closes it after the last user),
// createTable with typed columns, transaction {}, and select(...).whereSimple(...) queries whose rows are parsed
// into maps by a MapRowParser. Everything runs on android.database.sqlite with the arguments bound, not inlined.
package org.jetbrains.anko.db

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.concurrent.atomic.AtomicInteger

abstract class ManagedSQLiteOpenHelper(
    ctx: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory? = null,
    version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {

    private val counter = AtomicInteger()
    private var db: SQLiteDatabase? = null

    fun <T> use(f: SQLiteDatabase.() -> T): T {
        try {
            return openDatabase().f()
        } finally {
            closeDatabase()
        }
    }

    @Synchronized
    private fun openDatabase(): SQLiteDatabase {
        if (counter.incrementAndGet() == 1) {
            db = writableDatabase
        }
        return db!!
    }

    @Synchronized
    private fun closeDatabase() {
        if (counter.decrementAndGet() == 0) {
            db?.close()
        }
    }
}

/** A column type with its modifiers, as SQL text. */
class SqlType internal constructor(val name: String) {
    operator fun plus(m: SqlTypeModifier): SqlType = SqlType("$name ${m.modifier}")
    override fun toString() = name
}

class SqlTypeModifier internal constructor(val modifier: String)

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val PRIMARY_KEY = SqlTypeModifier("PRIMARY KEY")
val UNIQUE = SqlTypeModifier("UNIQUE")

private fun String.quoted() = "`" + replace("`", "``") + "`"

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val ifNot = if (ifNotExists) "IF NOT EXISTS " else ""
    execSQL(columns.joinToString(", ", "CREATE TABLE $ifNot${tableName.quoted()}(", ");") { "${it.first.quoted()} ${it.second}" })
}

fun <T> SQLiteDatabase.transaction(code: SQLiteDatabase.() -> T) {
    try {
        beginTransaction()
        code()
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}

interface MapRowParser<out T> {
    fun parseRow(columns: Map<String, Any?>): T
}

fun SQLiteDatabase.select(tableName: String): SelectQueryBuilder = SelectQueryBuilder(this, tableName)

class SelectQueryBuilder(private val db: SQLiteDatabase, private val tableName: String) {
    private var selection: String? = null
    private var selectionArgs: Array<String>? = null

    /** A where clause with ? placeholders; the arguments are bound to them in order. */
    fun whereSimple(select: String, vararg args: String): SelectQueryBuilder {
        selection = select
        selectionArgs = arrayOf(*args)
        return this
    }

    fun <T> exec(f: Cursor.() -> T): T = db.query(tableName, null, selection, selectionArgs, null, null, null).use { it.f() }
}

private fun Cursor.readRow(): Map<String, Any?> = (0 until columnCount).associate { i ->
    getColumnName(i) to when (getType(i)) {
        Cursor.FIELD_TYPE_INTEGER -> getLong(i)
        Cursor.FIELD_TYPE_FLOAT -> getDouble(i)
        Cursor.FIELD_TYPE_STRING -> getString(i)
        Cursor.FIELD_TYPE_BLOB -> getBlob(i)
        else -> null
    }
}

fun <T : Any> SelectQueryBuilder.parseList(parser: MapRowParser<T>): List<T> = exec {
    val list = ArrayList<T>(count)
    while (moveToNext()) list.add(parser.parseRow(readRow()))
    list
}

fun <T : Any> SelectQueryBuilder.parseOpt(parser: MapRowParser<T>): T? = exec {
    // In this stub, too many rows throw IllegalStateException, both here and in parseSingle; Anko
    // throws SQLiteException in both cases.
    if (count > 1) throw IllegalStateException("parseOpt: the query gave $count rows")
    if (moveToFirst()) parser.parseRow(readRow()) else null
}

fun <T : Any> SelectQueryBuilder.parseSingle(parser: MapRowParser<T>): T = exec {
    if (count != 1) throw IllegalStateException("parseSingle: the query gave $count rows")
    moveToFirst()
    parser.parseRow(readRow())
}
