/*
 * Checks how SqliteStressStore prunes runs with a fixed clock at day 1000. Runs for a root that
 * are older than 180 days are not kept, at most the newest 200 are kept for that root, and runs
 * kept under another root stay.
 */
package app.stress

import com.c0x12c.client.stresstest.StressRunReport
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class SqliteStressStoreTest {
    @Test
    fun `runs older than 180 days and past 200 for a root are dropped, other roots untouched`(@TempDir dir: Path) {
        // 1000 days in milliseconds, so `now` minus 181 days is still a positive time.
        val now = 1_000L * 24 * 60 * 60 * 1000
        SqliteStressStore.open(dir) { now }.use { store ->
            store.save("b", StressRunReport("p", "kept", now - 1, now, emptyList()))
            store.save("a", StressRunReport("p", "old", now - 181L * 24 * 60 * 60 * 1000, now, emptyList()))
            // The run started 181 days ago is not listed for root `a`.
            assertEquals(emptyList(), store.list("a", 200))

            // `startedAt` rises with `it`, so run 200 is the newest and run 0 the oldest. 201
            // saves are one over the cap, and run 0 is the one dropped.
            repeat(201) { store.save("a", StressRunReport("p", "run $it", now - 1000 + it, now, emptyList())) }
            // Asking for 500 still returns 200, so the cap is on what is kept, not only on what is
            // listed.
            val kept = store.list("a", 500)
            assertEquals(200, kept.size)
            assertEquals("run 200", kept.first().title)
            assertEquals("run 1", kept.last().title)
            // Root `b` still has its run after all the saves to `a`.
            assertEquals(listOf("kept"), store.list("b", 200).map { it.title })
        }
    }
}
