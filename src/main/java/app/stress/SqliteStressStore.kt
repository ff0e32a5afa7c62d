/*
 * Keeps stress runs and plans in one SQLite database, and a single lazily opened instance serves
 * both repository interfaces. Every write runs inside database.write and every query inside
 * database.read. Each row holds the whole object as JSON plus a timestamp column that is used for
 * ordering and, for runs, for retention. Saving a run also prunes that root's old runs in the same
 * write block, so retention depends on the injected clock.
 */
package app.stress

import com.c0x12c.client.Json
import com.c0x12c.client.stresstest.StressPlanDocument
import com.c0x12c.client.stresstest.StressRunReport
import com.c0x12c.sqlite.SqliteDatabase
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.less
import org.jetbrains.exposed.v1.core.notInSubQuery
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * Finished runs and plans in `stress.db` under the given directory, in the tables `runs` and
 * `plans`, rows scoped by root.
 */
internal class SqliteStressStore private constructor(
    private val database: SqliteDatabase,
    private val clock: () -> Long,
) : RunRepository, PlanRepository, AutoCloseable {

    /**
     * The row is timestamped with the run's start time, while the age cutoff below uses the clock,
     * so a run's age is measured from when it started.
     */
    override fun save(root: String, report: StressRunReport) {
        database.write {
            RunTable.insert {
                it[idColumn] = report.id
                it[rootColumn] = root
                it[atColumn] = report.startedAt
                it[valueColumn] = Json.write(report)
            }
            // Retention: runs older than 180 days are deleted, and each root keeps at most 200 runs.
            RunTable.deleteWhere { (rootColumn eq root) and (atColumn less (clock() - 180L * 24 * 60 * 60 * 1000)) }
            // These are the 200 newest ids for this root by start time; with 201 stored, only the
            // oldest falls outside them and is deleted next.
            val newestKept = RunTable.select(RunTable.idColumn)
                .where { RunTable.rootColumn eq root }
                .orderBy(RunTable.atColumn, SortOrder.DESC)
                .limit(200)
            RunTable.deleteWhere { (rootColumn eq root) and (idColumn notInSubQuery newestKept) }
        }
    }

    override fun list(root: String, limit: Int): List<StressRunReport> {
        // A zero or negative limit returns nothing without touching the database.
        if (limit <= 0) return emptyList()
        return database.read {
            RunTable.selectAll()
                .where { RunTable.rootColumn eq root }
                .orderBy(RunTable.atColumn, SortOrder.DESC)
                .limit(limit)
                .map { row -> Json.mapper.readValue(row[RunTable.valueColumn], StressRunReport::class.java) }
        }
    }

    override fun delete(root: String) {
        database.write { RunTable.deleteWhere { rootColumn eq root } }
    }

    /**
     * Plans are ordered by their updatedAt, so the most recently edited plan comes first.
     */
    override fun listPlans(root: String): List<StressPlanDocument> =
        database.read {
            PlanTable.selectAll()
                .where { PlanTable.rootColumn eq root }
                .orderBy(PlanTable.atColumn, SortOrder.DESC)
                .map { row -> Json.mapper.readValue(row[PlanTable.valueColumn], StressPlanDocument::class.java) }
        }

    override fun savePlan(root: String, document: StressPlanDocument) {
        database.write {
            // Removing any same-root row with this id first makes saving an existing plan replace
            // it rather than add a second copy.
            PlanTable.deleteWhere { (rootColumn eq root) and (idColumn eq document.id) }
            PlanTable.insert {
                it[idColumn] = document.id
                it[rootColumn] = root
                it[atColumn] = document.updatedAt
                it[valueColumn] = Json.write(document)
            }
        }
    }

    override fun deletePlan(root: String, id: String) {
        database.write { PlanTable.deleteWhere { (rootColumn eq root) and (idColumn eq id) } }
    }

    override fun close() {
        database.close()
    }

    companion object {
        /** The runs and plans of the program's data folder under the user's home, opened once. */
        val shared: SqliteStressStore by lazy { open(Path.of(System.getProperty("user.home"), ".stress-test")) }

        /**
         * The clock defaults to system milliseconds and is read only by the run retention cutoff,
         * where 180 days is 15,552,000,000 ms.
         */
        fun open(directory: Path, clock: () -> Long = System::currentTimeMillis): SqliteStressStore = SqliteStressStore(
            database = SqliteDatabase.open(
                directory.resolve("stress.db"),
                SqliteDatabase.Schema(version = 1, tables = listOf(RunTable, PlanTable), name = "stress"),
            ),
            clock = clock,
        )
    }
}
