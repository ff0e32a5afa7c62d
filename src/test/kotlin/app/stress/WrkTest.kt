/*
 * Tests the parts around the external load generator. WrkOutputParser reads live samples and the
 * final result from prefixed JSON lines, and turns a failed step's output into a message.
 * WrkLocator picks an executable from a variable or from PATH. WrkScript refuses headers that
 * would break the request.
 */
package app.stress

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class WrkTest {
    @Test
    fun `parseLive reads a sample and parseResult the last result line in milliseconds`() {
        // A live line is the `LIVE` prefix followed by JSON.
        val live = assertNotNull(
            WrkOutputParser.parseLive(WrkOutputParser.LIVE + """{"thread":2,"requests":50,"statuses":{"200":49,"x":"y"},"elapsedS":3,"bytes":900}""")
        )
        assertEquals(listOf(2L, 50L, 3L, 900L), listOf(live.thread.toLong(), live.requests, live.elapsedS.toLong(), live.bytes))
        // The status entry whose value is not a number is dropped.
        assertEquals(mapOf("200" to 49L), live.statuses)
        // A line without the prefix gives null.
        assertNull(WrkOutputParser.parseLive("Running 1s test"))

        // Only the last sentinel line counts. Its microseconds become milliseconds: 2,500,000 µs →
        // 2500 ms, a mean of 1500 → 1.5 ms, a max of 9000 → 9.0 ms, and p99 4000 → 4.0 ms. 10,000
        // requests over 2.5 s is 4000 a second.
        val result = assertNotNull(
            WrkOutputParser.parseResult(
                listOf(
                    WrkOutputParser.SENTINEL + """{"durationUs":1000000,"requests":1}""",
                    WrkOutputParser.SENTINEL + """{"durationUs":2500000,"requests":10000,"mean":1500,"max":9000,""" +
                        """"percentiles":{"99":4000},"status":7}""",
                    "Requests/sec: 4000",
                )
            )
        )
        assertEquals(2500L, result.durationMs)
        assertEquals(listOf(4000.0, 1.5, 9.0), listOf(result.requestsPerSec, result.meanMs, result.maxMs))
        assertEquals(mapOf("99" to 4.0), result.percentiles)
        assertEquals(7L, result.errorStatus)
        // A sentinel line with JSON that cannot be read gives null.
        assertNull(WrkOutputParser.parseResult(listOf(WrkOutputParser.SENTINEL + "not json")))
    }

    @Test
    fun `failureMessage says why the target could not be reached`() {
        fun message(line: String) = WrkOutputParser.failureMessage(listOf(line), 1)
        // The reason after the host decides the message, and the host is quoted back.
        assertEquals("Nothing is answering at 127.0.0.1:9. Start it, then run again.",
            message("unable to connect to 127.0.0.1:9 Connection refused"))
        assertEquals("nowhere.invalid:80 could not be found. Check the address, then run again.",
            message("unable to connect to nowhere.invalid:80 Name or service not known"))
        assertEquals("slow.invalid:80 did not answer in time. Check that it is up, then run again.",
            message("unable to connect to slow.invalid:80 Connection timed out"))
        assertEquals("Could not reach h:1. Check that it is up, then run again.",
            message("unable to connect to h:1 Network is unreachable"))
        // Output with no `unable to connect` line gets the general message.
        assertEquals("The step ended without a result. Run it again; if it keeps happening, check that the address answers.",
            message("Segmentation fault"))
    }

    @Test
    fun `WrkLocator takes the wrk its variable names, else passes over what is not executable to PATH`(@TempDir dir: Path) {
        // `plain` has no permissions set, while `runnable` is rwx for its owner. Setting these
        // needs a POSIX file system.
        val plain = Files.createFile(Files.createDirectories(dir.resolve("plain")).resolve("wrk"))
        val runnable = Files.createFile(
            Files.createDirectories(dir.resolve("runnable")).resolve("wrk"),
            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")),
        )
        // Every variable but PATH holds the same value, so the one WrkLocator reads does too.
        fun env(value: Path, path: String) = object : AbstractMap<String, String>() {
            override val entries = emptySet<Map.Entry<String, String>>()
            override fun get(key: String) = if (key == "PATH") path else value.toString()
        }
        // The file the variable names is runnable, so it is taken even with an empty PATH.
        assertEquals(runnable, WrkLocator.locate(env(runnable, ""), dir))
        // The variable names a file that cannot be run, so the PATH folders are tried in order,
        // and the second holds the runnable one.
        assertEquals(runnable, WrkLocator.locate(env(plain, "${plain.parent}:${runnable.parent}"), dir))
    }

    @Test
    fun `checkHeaders refuses a line break`() {
        // An ordinary header passes without throwing.
        WrkScript.checkHeaders(listOf("X-Ok" to "yes"))
        // A CR LF in a value would start a second header line, so it is refused with 422.
        assertEquals(422, assertThrows<StepException> { WrkScript.checkHeaders(listOf("X-Bad" to "a\r\nHost: b")) }.statusCode)
    }
}
