package app.stress

import com.c0x12c.client.stresstest.StressRunReport

/**
 * Where finished runs are kept, newest first, per root.
 */
interface RunRepository {
    fun save(root: String, report: StressRunReport)
    /**
     * At most limit reports, newest first, for this root only.
     */
    fun list(root: String, limit: Int): List<StressRunReport>
    /**
     * Removes every run kept under root, leaving other roots untouched.
     */
    fun delete(root: String)

    companion object {
        /** The store in the program's data folder under the user's home. */
        fun create(): RunRepository = SqliteStressStore.shared

        /** Remembers nothing. */
        val noOp: RunRepository = object : RunRepository {
            override fun save(root: String, report: StressRunReport) {}
            override fun list(root: String, limit: Int) = emptyList<StressRunReport>()
            override fun delete(root: String) {}
        }
    }
}
