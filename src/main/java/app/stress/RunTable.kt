package app.stress

import org.jetbrains.exposed.v1.core.Table

/** A finished run per row; the value is the report as JSON. */
internal object RunTable : Table("runs") {
    /**
     * The id alone is the key, shared across every root.
     */
    val idColumn = varchar("id", 40)
    val rootColumn = text("root")
    val atColumn = long("at")
    val valueColumn = text("value")

    override val primaryKey = PrimaryKey(idColumn)
}
