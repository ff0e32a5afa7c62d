/*
 * Calls each tool that StressAgent registers the way the runner would: it finds the tool in the
 * registry and executes it on parsed JSON. A DeskStore filled by `setDesk` serves as the open
 * document, the mutable `runs` list is what the history lambda hands the agent, and ReadFileTool
 * is rooted at the JUnit temp folder. A refusal comes out as a PlanException, and its message is
 * the text the model would read.
 */
package app.stress

import com.c0x12c.client.Json
import com.c0x12c.client.response.CodeLocation
import com.c0x12c.client.stresstest.StressDesk
import com.c0x12c.client.stresstest.StressEndpoint
import com.c0x12c.client.stresstest.StressParameter
import com.c0x12c.client.stresstest.StressResult
import com.c0x12c.client.stresstest.StressRunReport
import com.c0x12c.client.stresstest.StressStepReport
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class AgentToolsTest {
    @TempDir
    lateinit var dir: Path

    private val deskStore = DeskStore { "/project" }
    private var runs = emptyList<StressRunReport>()
    private val agent by lazy { StressAgent(deskStore, listOf(ReadFileTool(dir)), { runs }) }

    private fun call(tool: String, input: String) = runBlocking {
        // `assertNotNull` fails the test when the tool name is not registered, and it returns the
        // tool when it is.
        assertNotNull(agent.toolRegistry.find(tool)).execute(Json.mapper.readTree(input), RunContext("", null))
    }

    /**
     * `assertThrows` returns the thrown exception, so its message can be compared. `orEmpty` turns
     * a null message into "".
     */
    private fun refusal(tool: String, input: String) = assertThrows<PlanException> { call(tool, input) }.message.orEmpty()

    /**
     * Builds `count` plain GET endpoints plus one order endpoint that needs a path `id` and has a
     * handler at src/Orders.kt:12. So `desk(40)` has 41 operations. `baseUrl` is the only variable
     * with a value.
     */
    private fun desk(count: Int) = StressDesk(
        List(count) { StressEndpoint("GET /items/$it", "item $it") } + StressEndpoint(
            "GET /orders/{id}", "One order", listOf(StressParameter("id", "path", "integer", true)), file = "src/Orders.kt", line = 12,
        ),
        listOf("baseUrl"),
    )

    @Test
    fun `stress_endpoints lists a clamped page, searches, and says when there is no document`() {
        // Before `setDesk` the tool answers that no document is open instead of throwing.
        assertTrue("no document open" in call("stress_endpoints", "{}").text)
        deskStore.setDesk(desk(40))

        val first = call("stress_endpoints", "{}")
        // 41 operations at 40 a page make 2 pages, and page 1 leaves 41 - 40 = 1 for the next
        // page, as `next` says.
        assertTrue(first.text.startsWith("41 operations, page 1 of 2:"), first.text)
        assertEquals("call stress_endpoints with page 2 for the next 1, or with search words.", first.next)
        // Page 9 is past the end and is clamped to the last page, 2.
        val last = call("stress_endpoints", """{"page": 9}""")
        assertTrue("page 2 of 2:\n- GET /orders/{id}: One order (needs path id)\nVariables with a value: {{baseUrl}}." in last.text, last.text)
        // `ORDER one` finds the order endpoint even though the case and word order differ from
        // `GET /orders/{id}` and `One order`.
        assertEquals("1 found", call("stress_endpoints", """{"search": "ORDER one"}""").summary)
        assertEquals("none found", call("stress_endpoints", """{"search": "nothing"}""").summary)
    }

    @Test
    fun `stress_endpoint reads one operation, cites its handler, and refuses an unknown one`() {
        deskStore.setDesk(desk(1))
        // A lower-case method and a double space still find `GET /orders/{id}`.
        val read = call("stress_endpoint", """{"operation": "get  /orders/{id}"}""")
        assertTrue("- id (path, integer, required)" in read.text && "Handled at src/Orders.kt:12" in read.text, read.text)
        // The citation spans the single handler line, 12 to 12, and is labelled with the
        // operation.
        assertEquals(listOf(CodeLocation("src/Orders.kt", 12, 12, "GET /orders/{id}")), read.cited)

        assertEquals("operation is required. Next: give it as stress_endpoints lists it: METHOD /path.", refusal("stress_endpoint", "{}"))
        // A known path with the wrong method is refused with a suggestion of the operation that
        // exists.
        assertTrue("did you mean `GET /orders/{id}`?" in refusal("stress_endpoint", """{"operation": "POST /orders/{id}"}"""))
    }

    @Test
    fun `show_stress_plan puts a clamped plan on the card and refuses what it cannot plan`() {
        // Wraps the given step objects into a plan named `ramp`.
        fun plan(vararg steps: String) = """{"name": "ramp", "steps": [${steps.joinToString()}]}"""
        // This step asks for 40 threads over 10 connections, which gives both clamps something to
        // change.
        val order = """{"name": "one", "operation": "get /orders/{id}", "path": "/orders/42", "headers": {"X-Key": "{{key}}"},
            "body": {"a": 1}, "threads": 40, "connections": 10, "durationSeconds": 5, "timeoutSeconds": 2}"""
        // With no desk set, an unknown operation is not refused: the plan goes through and its
        // text shows the path.
        assertTrue("/anything" in call("show_stress_plan", plan("""{"operation": "DELETE /anything"}""")).text)

        deskStore.setDesk(desk(1))
        val shown = call("show_stress_plan", plan(order))
        val step = assertNotNull(shown.card).steps.single()
        // The method comes from the lower-case operation, the path goes after `{{baseUrl}}`, and
        // the JSON body object is written in compact form.
        assertEquals(listOf("GET", "{{baseUrl}}/orders/42", "GET /orders/{id}", """{"a":1}"""),
            listOf(step.request.method, step.request.url, step.request.operation, step.request.body))
        assertEquals(mapOf("X-Key" to "{{key}}"), step.request.headers)
        // The threads go 40 → 32 at the limit, then 32 → 10 to match the 10 connections.
        assertEquals(listOf(10, 10), listOf(step.threads, step.connections))
        assertTrue("1. one: GET /orders/42, 10 threads" in shown.text && "so it runs with 32" in shown.text, shown.text)

        assertTrue("no steps" in refusal("show_stress_plan", plan()))
        // Thirteen copies of the order step pass the 12-step limit, and the refusal gives both
        // counts.
        assertTrue("12 steps at most; this one has 13" in refusal("show_stress_plan", plan(*Array(13) { order })))
        // An operation with no method, such as `orders`, is refused as not an operation at all.
        assertTrue("is not an operation" in refusal("show_stress_plan", plan("""{"operation": "orders"}""")))
        assertTrue("no operation `POST /orders`" in refusal("show_stress_plan", plan("""{"operation": "POST /orders"}""")))
    }

    @Test
    fun `stress_history pages the kept runs and keeps the steps on one operation`() {
        assertEquals("No stress run has been kept for this folder yet.", call("stress_history", "{}").text)
        // The figures are shaped to show in the history line. 99.6 requests a second shows as 100.
        // `percentiles` holds only p50, yet the line shows p99 as 9.0 ms, equal to `maxMs`.
        // `errorStatus` 3 makes 3 errors.
        val result = StressResult(requestsPerSec = 99.6, meanMs = 2.0, maxMs = 9.0, percentiles = mapOf("50" to 1.5), errorStatus = 3)
        // Eleven identical runs, each with one step that has a result and one step that ended with
        // an error. Eleven runs take two pages.
        runs = List(11) {
            StressRunReport("p", "run", 0, 0, listOf(StressStepReport("warm", label = "GET /a", connections = 4, durationSeconds = 5, result = result),
                StressStepReport("b", label = "GET /b", error = "Nothing is answering.")), environment = "staging")
        }
        val first = call("stress_history", "{}")
        assertTrue("11 runs, newest first, page 1 of 2" in first.text, first.text)
        assertTrue("- warm: GET /a, 4 connections, 5 s: 100 requests a second, p50 1.5 ms, p99 9.0 ms, max 9.0 ms, " +
            "3 errors (3 answered 400 or more, 0 timed out, 0 could not connect)" in first.text, first.text)
        assertTrue(", environment staging:" in first.text)
        assertEquals("call stress_history with page 2 for older runs.", first.next)
        // The operation filter ignores case. All 11 runs still count, page 7 is clamped to page 2,
        // and only the steps on `GET /b` are shown.
        val last = call("stress_history", """{"operation": "get /b", "page": 7}""")
        assertTrue("with steps on GET /b, newest first, page 2 of 2" in last.text && "GET /a" !in last.text, last.text)
        assertTrue("no result. Nothing is answering." in last.text)
        // The last page has no `next`.
        assertNull(last.next)
    }

    @Test
    fun `the skills tool loads a skill and names the ids when asked for another`() {
        val code = call(SkillsTool.NAME, """{"id": "code"}""")
        assertTrue(code.text.startsWith("# Reading the code behind an endpoint") && code.text.endsWith("Tools: stress_endpoint, read_file."))
        // An unknown id is refused, and the refusal lists the ids in the order the tool knows
        // them.
        assertEquals("There is no skill `nope`. Next: load one of `plan`, `numbers`, `code`.", refusal(SkillsTool.NAME, """{"id": "nope"}"""))
    }

    @Test
    fun `read_file answers numbered lines of the open folder and cites them`() {
        // 300 numbered lines with no trailing newline, so the count reads "of 300".
        Files.writeString(Files.createDirectories(dir.resolve("src")).resolve("App.kt"), (1..300).joinToString("\n") { "line $it" })
        val read = call("read_file", """{"path": "src/App.kt", "firstLine": 2, "lastLine": 3}""")
        assertEquals("src/App.kt, lines 2 to 3 of 300:\n2: line 2\n3: line 3", read.text)
        assertEquals(listOf(CodeLocation("src/App.kt", 2, 3, "src/App.kt")), read.cited)
        assertEquals("call read_file with firstLine 201 for more.", call("read_file", """{"path": "src/App.kt"}""").next)
        // A path that climbs out of the root is refused, whether or not the file exists.
        assertTrue("outside the open folder" in refusal("read_file", """{"path": "../secret"}"""))
        assertTrue("There is no file `src/None.kt`" in refusal("read_file", """{"path": "src/None.kt"}"""))
    }

    @Test
    fun `skillIdsFor always gives the plan skill, numbers on its triggers, and code never by trigger`() {
        // `plan` comes whatever the message; the second argument here is null.
        assertEquals(setOf("plan"), agent.skillIdsFor("hello", null))
        assertEquals(setOf("plan", "numbers"), agent.skillIdsFor("why is p99 so slow?", null))
        // Words such as "handler code" do not add the `code` skill; only `numbers` has triggers.
        assertEquals(setOf("plan"), agent.skillIdsFor("which handler code is the bottleneck", null))
    }
}
