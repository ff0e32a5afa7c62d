package app.stress

import com.c0x12c.client.stresstest.StressStep

/**
 * Builds the wrk argument vector for one load step; duration and timeout take an "s" seconds suffix.
 */
object WrkArgs {
    /**
     * Option order is fixed, with the target as the final positional argument.
     */
    fun buildArgs(step: StressStep, script: String, target: String): List<String> = listOf(
        "-t", step.threads.toString(),
        "-c", step.connections.toString(),
        "-d", "${step.durationSeconds}s",
        "--timeout", "${step.timeoutSeconds}s",
        "--latency",
        "-s", script,
        target,
    )
}
