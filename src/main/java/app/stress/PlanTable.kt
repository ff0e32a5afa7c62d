/*
 * One stored plan per row: id as primary key, plus root, timestamp and JSON text.
 */
package app.stress

import org.jetbrains.exposed.v1.core.Table

internal object PlanTable : Table("plans") {
    val idColumn = varchar("id", 40)
    val rootColumn = text("root")
    val atColumn = long("at")
    val valueColumn = text("value")

    override val primaryKey = PrimaryKey(idColumn)
}
