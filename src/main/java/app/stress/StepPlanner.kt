/*
 * Enforces the same bounds on a step in two ways: strict checks that throw on the first broken
 * limit, and a lenient pass that clamps each value and records a warning for each change. Both
 * require at least one connection per thread.
 */
package app.stress

import com.c0x12c.client.stresstest.PlannedStep
import com.c0x12c.client.stresstest.StressStep

/**
 * Checks a step's limits: [validate] rejects a step outside them with a 422, [plan] clamps a
 * planned step into them and returns a warning for each change.
 */
internal object StepPlanner {
    /**
     * Checks run in order and the first failure throws, so 40 threads over 10 connections reports
     * only the thread range.
     */
    fun validate(step: StressStep) {
        val label = step.name.ifBlank { "A step" }
        if (step.threads !in 1..32)
            fail(label, "asks for ${step.threads} threads; a step runs 1 to 32.")
        if (step.connections !in 1..2000)
            fail(label, "asks for ${step.connections} connections; a step keeps 1 to 2000 open.")
        if (step.connections < step.threads)
            fail(label, "asks for ${step.threads} threads over ${step.connections} connections; " +
                "a step needs a connection for each thread.")
        if (step.durationSeconds !in 1..300)
            fail(label, "asks for ${step.durationSeconds} seconds; a step runs 1 to 300.")
        if (step.timeoutSeconds !in 1..60)
            fail(label, "asks for a ${step.timeoutSeconds} second timeout; it is 1 to 60.")
    }

    fun plan(planned: PlannedStep): Pair<PlannedStep, List<String>> {
        val warnings = mutableListOf<String>()
        val label = planned.name.ifBlank { planned.operation }
        // Connections are clamped before threads, so the thread cap is compared against the final
        // connection count; with threads 50 and connections 8, threads becomes 32 with a warning,
        // then 8 with a second warning.
        val connections = planned.connections.clampTo(warnings, label, 1..2000, "connections")
        var threads = planned.threads.clampTo(warnings, label, 1..32, "threads")
        if (threads > connections) {
            warnings.add("$label: $threads threads over $connections connections; a step needs a " +
                "connection for each thread, so it runs with $connections threads.")
            threads = connections
        }
        return planned.copy(
            threads = threads,
            connections = connections,
            durationSeconds = planned.durationSeconds.clampTo(warnings, label, 1..300, "seconds"),
            timeoutSeconds = planned.timeoutSeconds.clampTo(warnings, label, 1..60, "seconds of timeout"),
        ) to warnings
    }

    /**
     * Returning Nothing lets validate use each check as a statement that ends the call.
     */
    private fun fail(label: String, detail: String): Nothing =
        throw StepException(422, "$label $detail")

    /**
     * This warns only when coerceIn changes the value; for example, 0 seconds becomes 1.
     */
    private fun Int.clampTo(warnings: MutableList<String>, label: String, range: IntRange, unit: String): Int {
        val clamped = coerceIn(range)
        if (clamped != this) warnings.add("$label: $this $unit is outside ${range.first} to ${range.last}, " +
            "so it runs with $clamped.")
        return clamped
    }
}
