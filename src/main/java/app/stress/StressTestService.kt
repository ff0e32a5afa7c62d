package app.stress

import com.c0x12c.client.apiclient.ApiClientSend
import com.c0x12c.client.stresstest.StressEngine
import com.c0x12c.client.stresstest.StressEvent
import com.c0x12c.client.stresstest.StressPlanDocument
import com.c0x12c.client.stresstest.StressRun
import com.c0x12c.client.stresstest.StressRunReport
import com.c0x12c.client.stresstest.StressStep
import com.c0x12c.client.stresstest.StressStepReport
import com.c0x12c.client.stresstest.StressTarget
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Runs stress plans: resolves each step's request, checks the plan against its
 * limits and the confirmed hosts, streams the run's events back, and keeps the
 * folder's plans and run reports.
 */
class StressTestService(
    private val sender: RequestSender,
    runsFolder: () -> Path?,
    private val config: EngineConfig = EngineConfig.defaults(),
    /** Where the generator sits. Defaulted so the host needs no argument. */
    private val generatorPath: () -> Path? = { WrkLocator.locate() },
    private val folderPath: () -> String? = { null },
    private val history: RunRepository = RunRepository.create(),
    private val plans: PlanRepository = PlanRepository.create(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val limiter = RunLimiter(runsFolder, clock)

    /**
     * Plans being run at this moment; a second run of the same plan is refused,
     * while another plan can run beside it.
     */
    private val runningPlanIds = ConcurrentHashMap.newKeySet<String>()

    /** Whether a stress test can run here, and the engine's limits. */
    fun engine(): StressEngine {
        val generator = generatorPath()
        return StressEngine(
            generator != null,
            if (generator == null) {
                "This app's load generator was not found, so a stress test cannot run here. Reinstall the app; in a source checkout, see module/domain/run/module-stresstest/README.md."
            } else {
                null
            },
            12,
            32,
            2000,
            300,
            60,
        )
    }

    // There is one target per step, in the steps' order, and the steps are resolved one at a time.
    suspend fun runSteps(run: StressRun): List<StressTarget> = run.steps.map { step ->
        // A step that cannot be resolved becomes a target carrying the error,
        // not a failure of the whole list.
        try {
            bindStep(step, run).target
        } catch (e: StepException) {
            StressTarget(stepId = step.id, error = e.message)
        } catch (e: RunFailure) {
            StressTarget(stepId = step.id, error = e.message)
        }
    }

    /**
     * Run a saved plan.
     *
     * A run that cannot start raises [StepException] *before* the returned flow
     * exists — validation, the localhost wall, one run per plan at a time — so the
     * caller gets a refusal, never an empty stream. A flow collected while its plan
     * already runs raises the same refusal when collected.
     */
    suspend fun startRun(run: StressRun): Flow<StressEvent> {
        // This check must stay ahead of the bound.first() call that builds the title below.
        if (run.steps.isEmpty()) {
            throw StepException(422, "There is nothing to run: the plan has no steps.")
        }
        if (run.steps.size > 12) {
            throw StepException(
                422,
                "A run takes 12 steps at most; this plan has ${run.steps.size}.",
            )
        }
        // The durations are summed as Long so that 12 large Int durations cannot overflow. For
        // example, 12 steps of 150 seconds make 1800 and pass, while 12 of 151 are refused.
        val totalSeconds = run.steps.sumOf { it.durationSeconds.toLong() }
        if (totalSeconds > 1800L) {
            throw StepException(
                422,
                "A run takes 30 minutes at most; " +
                    "this plan asks for $totalSeconds seconds.",
            )
        }
        val generator = generatorPath() ?: throw StepException(
            503,
            "This app's load generator was not found, so a stress test cannot run here. Reinstall the app; in a source checkout, see module/domain/run/module-stresstest/README.md.",
        )
        // Every step is resolved before the host check, so one step that fails refuses the whole
        // run, unlike runSteps, which keeps each step's error on its own target.
        val bound = run.steps.map { bindStep(it, run) }

        // The confirmed hosts are lowercased to match the target host, which is the lowercased
        // authority. A url with a port must therefore be confirmed as "host:port", e.g.
        // "Api.Example.com:8080" matches "api.example.com:8080".
        val confirmed = run.confirmedHosts.map { it.lowercase() }.toSet()
        // Only remote targets need confirmation; a local host always passes.
        val unconfirmed = bound
            .filter { it.target.remote && it.target.host !in confirmed }
            .map { it.target.host }
            .distinct()
        if (unconfirmed.isNotEmpty()) {
            throw StepException(
                412,
                "This sends load at ${unconfirmed.joinToString()}, which " +
                    "${if (unconfirmed.size == 1) "is" else "are"} not this machine. " +
                    "Confirm that it is yours to load before it runs.",
            )
        }
        val planId = run.planId.orEmpty()
        if (planId in runningPlanIds) {
            throw StepException(409, ALREADY_RUNNING)
        }
        val title = "Stress test of ${bound.first().step.request.let {
            it.method.uppercase() + " " + urlPath(it.url)
        }}"
        // The plan is claimed only once the flow is collected, not when startRun returns, so the
        // claim is checked again there: of two flows of one plan, or two collections of one flow,
        // only the first runs. The finally block releases it when the run ends, fails or the
        // collector is cancelled.
        return flow {
            if (!runningPlanIds.add(planId)) throw StepException(409, ALREADY_RUNNING)
            try {
                val startedAt = clock()
                val reports = mutableListOf<StressStepReport>()
                for (binding in bound) {
                    // Steps run one after another, and each event is emitted as soon as its step
                    // ends.
                    val event = limiter.run(run, binding, generator, config)
                    emit(event)
                    reports += toStepReport(binding, event)
                }
                // The folder is read after the last step. With no folder open, the run's report is
                // not kept.
                val folder = folderPath()
                if (folder != null) {
                    history.save(folder, StressRunReport(planId, title, startedAt, clock(), reports, environment = run.environment))
                }
            } finally {
                runningPlanIds.remove(planId)
            }
        }
    }

    /** Past run reports of the open folder, at most [limit]. Empty when no folder is open. */
    suspend fun listRunReports(limit: Int = 200): List<StressRunReport> {
        val folder = folderPath() ?: return emptyList()
        return runInterruptible(Dispatchers.IO) { listHistory(folder, limit) }
    }

    /** Clears the run reports of the open folder. */
    suspend fun clearHistory() {
        val folder = folderPath() ?: return
        runInterruptible(Dispatchers.IO) { deleteHistory(folder) }
    }

    /** Stress plans kept in the open folder. Empty when no folder is open. */
    suspend fun listPlans(): List<StressPlanDocument> {
        val folder = folderPath() ?: return emptyList()
        return runInterruptible(Dispatchers.IO) { listPlansIn(folder) }
    }

    /**
     * Keeps a plan in the open folder, stamped with the current time, and
     * returns the document that was kept.
     */
    suspend fun savePlan(document: StressPlanDocument): StressPlanDocument {
        val folder = folderPath() ?: throw StepException(409, "Open a folder to keep its stress plans.")
        // An id must be non-blank and at most 40 characters.
        if (document.id.isBlank() || document.id.length > 40) {
            throw StepException(422, "A plan is kept by its id.")
        }
        if (document.name.length > 120) {
            throw StepException(422, "A plan's name is at most 120 characters.")
        }
        if (document.steps.size > 12) {
            throw StepException(
                422,
                "A plan has 12 steps at most; this one has ${document.steps.size}.",
            )
        }
        // The copy carrying the new time is both what is written and what is returned.
        val stamped = document.copy(updatedAt = clock())
        runInterruptible(Dispatchers.IO) { savePlanIn(folder, stamped, document) }
        return stamped
    }

    suspend fun deletePlan(id: String) {
        val folder = folderPath() ?: return
        runInterruptible(Dispatchers.IO) { deletePlanIn(folder, id) }
    }

    private fun listHistory(folder: String, limit: Int): List<StressRunReport> =
        history.list(folder, limit.coerceIn(1, 200))

    private fun deleteHistory(folder: String) =
        history.delete(folder)

    private fun listPlansIn(folder: String): List<StressPlanDocument> =
        plans.listPlans(folder)

    private fun savePlanIn(folder: String, document: StressPlanDocument, incoming: StressPlanDocument) {
        // A new plan is refused when the folder is full; replacing a kept one is not.
        val existing = plans.listPlans(folder)
        val isNew = existing.none { it.id == incoming.id }
        // Replacing a kept id is allowed even when the folder already holds 50 plans.
        if (isNew && existing.size >= 50) {
            throw StepException(
                422,
                "A folder keeps 50 plans at most. Delete one to keep another.",
            )
        }
        plans.savePlan(folder, document)
    }

    private fun deletePlanIn(folder: String, id: String) =
        plans.deletePlan(folder, id)

    private fun toStepReport(binding: StepBinding, event: StressEvent): StressStepReport {
        val request = binding.step.request
        val method = request.method.uppercase()
        // An operation name, when present, is the label instead of method and path.
        val label = request.operation ?: "$method ${urlPath(request.url)}"
        return StressStepReport(
            stepName = binding.step.name,
            method = method,
            label = label,
            url = binding.target.url,
            threads = binding.step.threads,
            connections = binding.step.connections,
            durationSeconds = binding.step.durationSeconds,
            timeoutSeconds = binding.step.timeoutSeconds,
            result = event.result,
            error = event.error,
        )
    }

    /**
     * Validates one step, renders its request, and binds the target shown for it
     * to the script that will be run.
     */
    private suspend fun bindStep(step: StressStep, run: StressRun): StepBinding {
        StepPlanner.validate(step)
        val request = ApiClientSend(
            step.request,
            run.environment,
            run.variables,
            run.auth,
        )
        val response = sender.send(request)
        val outbound = response.message
        WrkScript.checkHeaders(outbound.headers)
        val url = outbound.uri.toString()
        val host = outbound.uri.host.lowercase()
        val headers = outbound.headers.map { (name, value) ->
            // A secret header is withheld by name; every other value is redacted.
            val shown = if (SensitiveKeyMatcher.matches(name)) "\u2022\u2022\u2022" else response.redact(value)
            name to shown
        }
        // A body that is not UTF-8 text is not drawn, only its size.
        // A null here still leaves the byte count, which is passed to the renderer below.
        val renderedBody = outbound.body?.decodeUtf8()?.let(response::redact)
        val shownUrl = response.redact(url)
        val target = StressTarget(
            step.id,
            shownUrl,
            ReportFormatter.render(outbound.method, shownUrl, headers, renderedBody, outbound.body?.size ?: 0),
            outbound.uri.authority?.lowercase() ?: host,
            !LocalHostChecker.isLocal(host),
        )
        // The script carries the real headers and body, while the target above shows only redacted
        // ones. The shown and the sent request differ on purpose.
        val script = WrkScript.buildScript(outbound.method, outbound.headers, outbound.body)
        return StepBinding(step, target, script, url, response::redact)
    }

    /** The bytes as UTF-8 text, or null when they are not valid UTF-8. */
    private fun ByteArray.decodeUtf8(): String? {
        // REPORT makes bad bytes throw instead of becoming replacement characters, which is what
        // lets this return null.
        val decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return try {
            decoder.decode(ByteBuffer.wrap(this)).toString()
        } catch (e: CharacterCodingException) {
            null
        }
    }

    /**
     * The request's path, a leading placeholder and the query dropped. Used for
     * labels.
     */
    private fun urlPath(url: String): String {
        val afterScheme = url.substringAfter("://")
        val withoutTemplates = afterScheme.replace(TEMPLATE_PLACEHOLDER, "")
        val pathAndQuery = withoutTemplates.substringBefore('?')
        return if (pathAndQuery.startsWith("/")) pathAndQuery else "/${pathAndQuery.substringAfter('/', "")}"
    }

    companion object {
        private const val ALREADY_RUNNING =
            "This plan is already running. Stop it, or wait for it to end; another plan can run beside it."

        /** A leading `{{variable}}` placeholder, such as a templated base url. */
        private val TEMPLATE_PLACEHOLDER = Regex("""^\{\{[^}]*\}\}""")
    }
}
