/*
 * Answers the `stress_history` tool call by loading every kept run through `loadRuns` on each
 * call. It keeps, in each run, only the steps whose label matches the asked operation, ignoring
 * case, and drops runs left with no steps. The matching runs are then split into pages of ten and
 * formatted as one header line per run, with the local start time, followed by one line per step
 * from `format`. When older pages remain, the outcome carries a hint naming the next page.
 */
package app.stress

import com.c0x12c.client.stresstest.StressRunReport
import com.c0x12c.client.stresstest.StressStepReport

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import tools.jackson.databind.JsonNode

/**
 * Reads the stress runs kept for the open folder, newest first, ten runs a page, optionally only the steps on one
 * operation.
 */
class StressHistoryTool(
    private val loadRuns: suspend () -> List<StressRunReport>,
    private val zone: ZoneId = ZoneId.systemDefault(),
) : AgentTool {

    override val name = "stress_history"
    override val title = "Reading earlier runs"
    override val description = "Read the stress runs kept for this folder, newest first: when each ran and, per step, " +
        "the operation, connections, seconds, requests a second, latency (p50, p99, max) and errors. `operation` " +
        "keeps the steps on one operation. 10 runs a page."

    override val schema = JsonObjectSchema.builder()
        .addStringProperty("operation", "Optional: only steps on this operation, as listed: `GET /orders/{id}`.")
        .addIntegerProperty("page", "Optional page of the runs, from 1.")
        .build()

    override suspend fun execute(input: JsonNode, context: RunContext): ToolOutcome {
        // Runs of whitespace become one space, so `GET   /orders/{id}` still matches the label
        // `GET /orders/{id}`.
        val operation = JsonFields.getString(input, "operation")?.replace(Regex("\\s+"), " ")

        // Each run with only its steps on the asked operation; runs left with no step are dropped.
        val runs = loadRuns()
            .map { run -> run to run.steps.filter { operation == null || it.label.equals(operation, ignoreCase = true) } }
            .filter { (_, steps) -> steps.isNotEmpty() }

        // Checking for an empty list here also keeps `pages` at one or more below, which
        // `coerceIn` needs.
        if (runs.isEmpty()) {
            val text = if (operation == null) {
                "No stress run has been kept for this folder yet."
            } else {
                "No kept run has a step on $operation."
            }
            return ToolOutcome(text = text, summary = "none kept")
        }

        // The operation as its steps list it, for the message: what was asked may differ in case.
        val listedOperation = operation?.let { runs.first().second.first().label }

        val pageSize = 10
        // Ceiling division: 23 runs give (23 + 9) / 10 = 3 pages.
        val pages = (runs.size + pageSize - 1) / pageSize
        // A page outside the range is clamped: 0 becomes 1, and 7 with 3 pages becomes 3.
        val page = (JsonFields.getInt(input, "page") ?: 1).coerceIn(1, pages)
        // Page 3 of 23 runs drops 20 and shows runs 21 to 23.
        val shown = runs.drop((page - 1) * pageSize).take(pageSize)

        val text = buildString {
            append(
                "${runs.size} ${if (runs.size == 1) "run" else "runs"}" +
                    (listedOperation?.let { " with steps on $it" } ?: "") +
                    ", newest first" + (if (pages > 1) ", page $page of $pages" else "") + ":\n"
            )
            shown.forEach { (run, steps) ->
                val ran = timeFormat.format(Instant.ofEpochMilli(run.startedAt).atZone(zone))
                val environment = run.environment?.let { ", environment $it" }.orEmpty()
                // A status other than `finished` is appended, and a finished run shows none.
                val state = if (run.status == "finished") "" else ", ${run.status}"
                append("$ran$environment$state:\n")
                steps.forEach { step -> append("  - ").append(format(step)).append('\n') }
            }
        }
        // `trimEnd` removes the last newline. The summary counts every matching run, not only this
        // page.
        return ToolOutcome(
            text = text.trimEnd(),
            summary = "${runs.size} kept",
            next = if (page < pages) "call stress_history with page ${page + 1} for older runs." else null
        )
    }

    companion object {
        private val timeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

        /** One step as a line: its operation and load, then what it measured or why it has no result. */
        fun format(report: StressStepReport): String {
            // A step without a result ends with its error text, or with a fixed sentence when
            // there is none.
            val result = report.result
                ?: return "${report.stepName}: ${report.label}, ${report.connections} connections, " +
                    "${report.durationSeconds} s: no result. ${report.error ?: "It ended without one."}"
            // All five error kinds add to the total, but the breakdown names only status, timeout
            // and connect counts.
            val errors = result.errorConnect + result.errorRead + result.errorWrite +
                result.errorTimeout + result.errorStatus
            return "${report.stepName}: ${report.label}, ${report.connections} connections, " +
                "${report.durationSeconds} s: ${Math.round(result.requestsPerSec)} requests a second, " +
                "p50 ${formatMs(result.percentiles["50"] ?: result.meanMs)}, " +
                "p99 ${formatMs(result.percentiles["99"] ?: result.maxMs)}, max ${formatMs(result.maxMs)}, " +
                if (errors == 0L) {
                    "no errors"
                } else {
                    "$errors errors (${result.errorStatus} answered 400 or more, ${result.errorTimeout} timed out, " +
                        "${result.errorConnect} could not connect)"
                }
        }

        /** Milliseconds rounded to two decimals, with the unit. */
        private fun formatMs(ms: Double) = "${Math.round(ms * 100) / 100.0} ms"
    }
}
