/*
 * Checks StepPlanner's two modes. `validate` throws a 422 StepException that names only the first
 * field out of range. `plan` clamps a PlannedStep into the limits and returns one warning for each
 * value it changed.
 */
package app.stress

import com.c0x12c.client.stresstest.PlannedStep
import com.c0x12c.client.stresstest.StressStep
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.assertThrows

class StepPlannerTest {
    @Test
    fun `validate reports the first failure only`() {
        val failure = assertThrows<StepException> {
            // Every field here is out of range, yet the message names only the threads, so the
            // threads are checked first.
            StepPlanner.validate(StressStep(name = "", threads = 0, connections = 0, durationSeconds = 0))
        }
        assertEquals(422, failure.statusCode)
        assertEquals("A step asks for 0 threads; a step runs 1 to 32.", failure.message)
    }

    @Test
    fun `plan clamps into the limits with a warning for each change`() {
        // 40 threads → 32, the most allowed. 32 threads over 10 connections → 10 threads. 300
        // seconds is kept with no warning. A 0-second timeout → 1. The warnings follow that order.
        val (planned, warnings) = StepPlanner.plan(
            PlannedStep(operation = "GET /", threads = 40, connections = 10, durationSeconds = 300, timeoutSeconds = 0)
        )
        assertEquals(listOf(10, 10, 300, 1), listOf(planned.threads, planned.connections, planned.durationSeconds, planned.timeoutSeconds))
        assertEquals(
            listOf(
                "GET /: 40 threads is outside 1 to 32, so it runs with 32.",
                "GET /: 32 threads over 10 connections; a step needs a connection for each thread, so it runs with 10 threads.",
                "GET /: 0 seconds of timeout is outside 1 to 60, so it runs with 1.",
            ),
            warnings,
        )
    }
}
