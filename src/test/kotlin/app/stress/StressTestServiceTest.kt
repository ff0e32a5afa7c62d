/*
 * Runs StressTestService against a JDK HttpServer on a free local port. One SqliteStressStore in
 * the temp folder serves as both the history and the plan store. The `service` helper lets each
 * test change the open folder, the generator path and the clock. The default generator comes from
 * WrkLocator, so the run tests need one installed. `seen` records the first request the server
 * got: it shows what a run sent, and if it stays null, nothing was sent.
 */
package app.stress

import com.c0x12c.client.apiclient.ApiAuth
import com.c0x12c.client.stresstest.StressPlanDocument
import com.c0x12c.client.stresstest.StressRequest
import com.c0x12c.client.stresstest.StressRun
import com.c0x12c.client.stresstest.StressRunReport
import com.c0x12c.client.stresstest.StressStep
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class StressTestServiceTest {
    @TempDir
    lateinit var dir: Path

    /** The first request the test's server saw: method, X-Test header and body. */
    @Volatile
    private var seen: Triple<String, String?, String>? = null

    /**
     * Port 0 takes any free port. The server starts while the instance is built, so `baseUrl` can
     * read its port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readAllBytes().decodeToString()
            // Only the first request is kept; the load that follows leaves `seen` alone.
            if (seen == null) seen = Triple(exchange.requestMethod, exchange.requestHeaders.getFirst("X-Test"), body)
            // The length 2 matches the two bytes of "ok" written below.
            exchange.sendResponseHeaders(200, 2)
            exchange.responseBody.use { it.write("ok".toByteArray()) }
        }
        start()
    }

    private val baseUrl = "http://127.0.0.1:${server.address.port}"
    /**
     * The store is lazy because `dir` is injected after the instance is built.
     */
    private val store by lazy { SqliteStressStore.open(dir) }

    @AfterTest
    fun stop() {
        server.stop(0)
        store.close()
    }

    /**
     * The open folder defaults to `/project`. History and reports are kept per folder, which
     * `clearHistory` relies on.
     */
    private fun service(
        folder: String? = "/project",
        generator: Path? = WrkLocator.locate(),
        clock: () -> Long = System::currentTimeMillis,
    ) = StressTestService(RenderingRequestSender(), { dir }, generatorPath = { generator }, folderPath = { folder },
        history = store, plans = store, clock = clock)

    private fun step(url: String = "{{baseUrl}}/orders", threads: Int = 1, seconds: Int = 1, body: String? = null) = StressStep(
        name = "orders",
        request = StressRequest("POST", url, mapOf("X-Test" to "yes"), body, "POST /orders"),
        threads = threads, connections = 1, durationSeconds = seconds, timeoutSeconds = 1,
    )

    @Test
    fun `startRun loads the server, keeps the report, and clearHistory empties only this folder`() = runBlocking {
        val service = service()
        val run = StressRun("p", listOf(step(body = """{"n":1}""")), "staging", mapOf("baseUrl" to baseUrl))
        // `toList` collects until the run ends. The run yields one event for the single step.
        val events = service.startRun(run).toList()

        assertEquals(1, events.size)
        assertTrue(assertNotNull(events.single().result).requests > 0, events.toString())
        // `{{baseUrl}}` was filled in, and the header and body reached the server as the step gave
        // them.
        assertEquals(Triple("POST", "yes", """{"n":1}"""), seen)
        val report = service.listRunReports().single()
        // The report labels the step with the request's `operation`.
        assertEquals("POST /orders", report.steps.single().label)
        assertEquals("staging", report.environment)

        // This run is saved under another folder with the current time, so pruning keeps it.
        store.save("/other", StressRunReport("q", "other", System.currentTimeMillis(), 0, emptyList()))
        service.clearHistory()
        assertEquals(emptyList(), service.listRunReports())
        // `clearHistory` removed only the `/project` runs.
        assertEquals(1, store.list("/other", 10).size)
    }

    @Test
    fun `runSteps shows each request as sent, secrets withheld, and each step's own error`() = runBlocking {
        val run = StressRun(
            steps = listOf(
                step(url = "{{baseUrl}}/orders?key={{apiToken}}", body = "token={{apiToken}}"),
                step(url = "{{baseUrl}}/{{missing}}"),
                step(threads = 2),
            ),
            variables = mapOf("baseUrl" to baseUrl, "apiToken" to "s3cret"),
            auth = ApiAuth(token = "bearer-value"),
        )
        // `runSteps` builds one target per step, in order, and sends nothing, as the null `seen`
        // below shows.
        val (sent, missing, threads) = service().runSteps(run)

        val preview = assertNotNull(sent.preview)
        // The bearer token and the `{{apiToken}}` value are both replaced by bullets in the
        // preview.
        assertTrue("Authorization: \u2022\u2022\u2022" in preview && "key=\u2022\u2022\u2022" in preview, preview)
        assertFalse("s3cret" in preview || "bearer-value" in preview, preview)
        assertFalse(sent.remote)
        assertTrue("{{missing}}" in missing.error.orEmpty(), missing.error)
        // A step with more threads than connections gets its own error, while the other steps are
        // still built.
        assertTrue("2 threads over 1 connections" in threads.error.orEmpty(), threads.error)
        assertNull(seen)
    }

    @Test
    fun `plans are kept with the clock's time, newest first, replaced by id and deleted by id`() = runBlocking {
        // Each read returns `now` and then adds one: the saves are stamped 1, 2 and 3, which is
        // why the renamed plan has `updatedAt` 3.
        var now = 1L
        val service = service(clock = { now++ })
        service.savePlan(StressPlanDocument("a", "first", listOf(step())))
        service.savePlan(StressPlanDocument("b", "second", emptyList()))
        // Plans are listed newest first, so `b` (stamped 2) comes before `a` (stamped 1).
        assertEquals(listOf("b", "a"), service.listPlans().map { it.id })

        val kept = service.savePlan(StressPlanDocument("a", "renamed", emptyList()))
        assertEquals(3, kept.updatedAt)
        // Saving id `a` again replaces the old `a` instead of adding one, and it is now the
        // newest.
        assertEquals(listOf("a" to "renamed", "b" to "second"), service.listPlans().map { it.id to it.name })

        service.deletePlan("b")
        assertEquals(listOf("a"), service.listPlans().map { it.id })
    }

    @Test
    fun `engine is available with a generator, and says why not without one`() {
        // Uses the generator that WrkLocator finds on this machine.
        assertTrue(service().engine().available)
        val none = service(generator = null).engine()
        assertFalse(none.available)
        assertTrue(none.reason.orEmpty().contains("not found"))
    }

    @Test
    fun `startRun refuses a plan it cannot run`() = runBlocking {
        val service = service()
        val local = StressRun("p", listOf(step()), variables = mapOf("baseUrl" to baseUrl))
        // Returns the refusal's status code, and fails the test if `startRun` does not throw.
        suspend fun refusal(run: StressRun, on: StressTestService = service) =
            assertThrows<StepException> { on.startRun(run) }.statusCode

        assertEquals(422, refusal(local.copy(steps = emptyList())))
        assertEquals(422, refusal(local.copy(steps = List(13) { step() })))
        // Seven 300-second steps, 2100 seconds together, are refused with 422.
        assertEquals(422, refusal(local.copy(steps = List(7) { step(seconds = 300) })))
        // With no generator the service answers 503 and plans nothing.
        assertEquals(503, refusal(local, service(generator = null)))
        val remote = StressRun(steps = listOf(step(url = "http://api.example.com/orders")))
        // A host other than the local one needs confirming first, so the run is refused with 412.
        assertEquals(412, refusal(remote))
        // The host is confirmed in a different case and still matches. The flow is never
        // collected, so no load is sent to that host.
        service.startRun(remote.copy(confirmedHosts = listOf("API.example.com")))

        // Both flows exist before either is collected. Collecting `first` holds the run, and
        // `second` is refused only when it is collected.
        val first = service.startRun(local)
        val second = service.startRun(local)
        val running = launch(Dispatchers.Default) { first.toList() }
        // Waits until the server has seen a request, so the first run is surely under way.
        while (seen == null) delay(20)
        assertEquals(409, refusal(local))
        assertEquals(409, assertThrows<StepException> { second.toList() }.statusCode)
        // Lets the first run end before `stop` closes the server and the store.
        running.join()
    }

    @Test
    fun `savePlan refuses what it cannot keep`() = runBlocking {
        val service = service()
        suspend fun refusal(document: StressPlanDocument, on: StressTestService = service) =
            assertThrows<StepException> { on.savePlan(document) }.statusCode

        // With no open folder there is nowhere to keep a plan, which gives 409.
        assertEquals(409, refusal(StressPlanDocument("a", "plan"), service(folder = null)))
        // A blank id, an id over 40 characters, a name over 120 characters and more than 12 steps
        // are each refused with 422.
        assertEquals(422, refusal(StressPlanDocument(" ", "plan")))
        assertEquals(422, refusal(StressPlanDocument("x".repeat(41), "plan")))
        assertEquals(422, refusal(StressPlanDocument("a", "n".repeat(121))))
        assertEquals(422, refusal(StressPlanDocument("a", "plan", List(13) { step() })))

        repeat(50) { service.savePlan(StressPlanDocument("plan-$it", "plan")) }
        // 50 plans is the cap, so a 51st new id is refused, while replacing an existing id is
        // still allowed.
        assertEquals(422, refusal(StressPlanDocument("plan-50", "plan")))
        service.savePlan(StressPlanDocument("plan-7", "replaced"))
        assertEquals(50, service.listPlans().size)
    }
}
