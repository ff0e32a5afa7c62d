// Stand-in for the host app's SQLite helper: one Exposed connection to a file, its tables created.
package com.c0x12c.sqlite

import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import org.jetbrains.exposed.v1.core.DatabaseConfig
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

class SqliteDatabase private constructor(private val database: Database) {
    class Schema(val version: Int, val tables: List<Table>, val name: String)

    fun <T> read(block: JdbcTransaction.() -> T): T = transaction(database, statement = block)

    fun <T> write(block: JdbcTransaction.() -> T): T = transaction(database, statement = block)

    fun close() = TransactionManager.closeAndUnregister(database)

    companion object {
        fun open(path: Path, schema: Schema): SqliteDatabase {
            path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            val database = Database.connect(
                "jdbc:sqlite:$path",
                "org.sqlite.JDBC",
                databaseConfig = DatabaseConfig { defaultIsolationLevel = Connection.TRANSACTION_SERIALIZABLE },
            )
            return SqliteDatabase(database).apply { write { SchemaUtils.create(*schema.tables.toTypedArray()) } }
        }
    }
}
