package app.stress

/** The Lua script that makes wrk send one request and print its result as one sentinel line. */
internal object WrkScript {

    /** Refuses a header with a line break, which would break the request wrk sends. */
    fun checkHeaders(headers: List<Pair<String, String>>) {
        val broken = headers.firstOrNull { (name, value) -> "$name$value".any { it == '\r' || it == '\n' } } ?: return
        throw StepException(422, "The header ${broken.first.trim()} has a line break, which would break the request. Remove it.")
    }

    fun buildScript(method: String, headers: List<Pair<String, String>>, body: ByteArray?): String = buildString {
        append("wrk.method = ").append(lua(method.toByteArray())).append('\n')
        for ((name, value) in headers) {
            append("wrk.headers[").append(lua(name.toByteArray())).append("] = ").append(lua(value.toByteArray())).append('\n')
        }
        if (body != null) append("wrk.body = ").append(lua(body)).append('\n')
        append(
            """
            function done(summary, latency, requests)
              local e = summary.errors
              io.write(string.format(${lua(WrkOutputParser.SENTINEL.toByteArray())} ..
                '{"durationUs":%.0f,"requests":%.0f,"bytes":%.0f,"min":%.0f,"mean":%.3f,"stdev":%.3f,"max":%.0f,' ..
                '"percentiles":{"50":%.0f,"75":%.0f,"90":%.0f,"99":%.0f},' ..
                '"connect":%.0f,"read":%.0f,"write":%.0f,"timeout":%.0f,"status":%.0f}\n',
                summary.duration, summary.requests, summary.bytes, latency.min, latency.mean, latency.stdev, latency.max,
                latency:percentile(50), latency:percentile(75), latency:percentile(90), latency:percentile(99),
                e.connect, e.read, e.write, e.timeout, e.status))
            end
            """.trimIndent()
        ).append('\n')
    }

    /** The bytes as a Lua string literal: printable ASCII as it is, every other byte as a decimal escape. */
    private fun lua(bytes: ByteArray): String = bytes.joinToString("", "\"", "\"") { byte ->
        val c = byte.toInt() and 0xff
        if (c in 0x20..0x7e && c != '"'.code && c != '\\'.code) c.toChar().toString() else "\\%03d".format(c)
    }
}
