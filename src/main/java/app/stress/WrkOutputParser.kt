package app.stress

import com.c0x12c.client.Json
import com.c0x12c.client.stresstest.StressLive
import com.c0x12c.client.stresstest.StressResult
import tools.jackson.databind.JsonNode

/**
 * Parses the sentinel JSON lines in wrk output into results and live samples.
 */
object WrkOutputParser {
    internal const val SENTINEL = "@@wtfcode-result "
    internal const val LIVE = "@@wtfcode-live "

    /** Parses a live @@wtfcode-live sample into the app wire shape, or null if the line is not one. */
    fun parseLive(line: String): StressLive? {
        if (!line.startsWith(LIVE)) return null
        // Unparseable JSON yields null, the same as a line without the prefix.
        val o = runCatching { Json.mapper.readTree(line.removePrefix(LIVE)) }.getOrNull() ?: return null
        if (!o.isObject) return null
        // Non-numeric status counts are dropped; a missing or non-object field gives an empty map.
        val statuses = o["statuses"]?.takeIf(JsonNode::isObject)?.properties()
            ?.mapNotNull { (k, v) -> if (v.isNumber) k to v.asLong() else null }?.toMap().orEmpty()
        return StressLive(
            thread = o.num("thread").toInt(),
            requests = o.long("requests"),
            statuses = statuses,
            elapsedS = o.num("elapsedS").toInt(),
            bytes = o.long("bytes"),
        )
    }

    /** Parses the last sentinel line from [stdoutLines], or null if there is none / it is malformed. Times are converted from us to ms. */
    fun parseResult(stdoutLines: List<String>): StressResult? {
        // Only the last sentinel line counts; earlier result lines are ignored.
        val line = stdoutLines.lastOrNull { it.startsWith(SENTINEL) } ?: return null
        val o = runCatching { Json.mapper.readTree(line.removePrefix(SENTINEL)) }.getOrNull() ?: return null
        if (!o.isObject) return null
        val durationUs = o.long("durationUs")
        // Example: 2_500_000 us is 2.5 s, so 10_000 requests give 4000 requests per second.
        val seconds = durationUs / 1_000_000.0
        val requests = o.long("requests")
        val bytes = o.long("bytes")
        val percentiles = o["percentiles"]?.takeIf(JsonNode::isObject)
            ?.let { node -> node.properties().filter { (_, v) -> v.isNumber }.associate { (k, v) -> k to usToMs(v.asDouble()) } }
            ?: emptyMap()
        // durationMs uses integer division, so 2_500_999 us becomes 2500 ms.
        return StressResult(
            durationMs = durationUs / 1000,
            requests = requests,
            bytes = bytes,
            requestsPerSec = if (seconds > 0) requests / seconds else 0.0,
            bytesPerSec = if (seconds > 0) bytes / seconds else 0.0,
            minMs = usToMs(o.num("min")),
            meanMs = usToMs(o.num("mean")),
            stdevMs = usToMs(o.num("stdev")),
            maxMs = usToMs(o.num("max")),
            percentiles = percentiles,
            errorConnect = o.long("connect"),
            errorRead = o.long("read"),
            errorWrite = o.long("write"),
            errorTimeout = o.long("timeout"),
            errorStatus = o.long("status"),
        )
    }

    private fun usToMs(us: Double): Double = us / 1000.0

    /**
     * Missing or non-numeric fields read as zero instead of failing the parse.
     */
    private fun JsonNode.long(field: String): Long = get(field)?.takeIf(JsonNode::isNumber)?.asLong() ?: 0L
    private fun JsonNode.num(field: String): Double = get(field)?.takeIf(JsonNode::isNumber)?.asDouble() ?: 0.0

    /** Logs the last plain output line of a step that produced no result and returns a user-facing message; a connect failure names the target it could not reach. */
    fun failureMessage(stdoutLines: List<String>, exitCode: Int): String {
        // Sentinel and live lines are skipped, so the log shows wrk's own last output.
        val last = stdoutLines.lastOrNull { it.isNotBlank() && !it.startsWith(SENTINEL) && !it.startsWith(LIVE) }?.trim()
        System.err.println("Stress step ended with no result (exit $exitCode)${last?.let { ": $it" } ?: ""}")
        // Group 1 is the target and group 2 the reason text after it.
        val connect = last?.let { CONNECT_ERROR.find(it)?.groupValues }
        // Branches are tested in order, so a reason matching several hints takes the first match.
        return when {
            connect == null ->
                "The step ended without a result. Run it again; if it keeps happening, check that the address answers."
            connect[2].contains("refused", ignoreCase = true) ->
                "Nothing is answering at ${connect[1]}. Start it, then run again."
            UNRESOLVED_HOST_HINTS.any { connect[2].contains(it, ignoreCase = true) } ->
                "${connect[1]} could not be found. Check the address, then run again."
            connect[2].contains("timed out", ignoreCase = true) ->
                "${connect[1]} did not answer in time. Check that it is up, then run again."
            else ->
                "Could not reach ${connect[1]}. Check that it is up, then run again."
        }
    }

    /* Connect failure line: "unable to connect to <target> <reason>". */
    private val CONNECT_ERROR = Regex("""unable to connect to (\S+)\s*(.*)""")

    /* Reason fragments that indicate an unresolved host. */
    private val UNRESOLVED_HOST_HINTS = listOf("nodename nor servname", "not known", "name resolution", "no address")
}
