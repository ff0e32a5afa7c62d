/*
 * Turns the model's proposed plan into a plan card. The tool checks the step count (1 to 12) and
 * the form of each operation. When the desk has operations, it matches each one against them,
 * ignoring case. Each step then goes through StepPlanner, and the planned values become
 * StressSteps whose URL starts with {{baseUrl}}. The reply lists every step and any warnings
 * StepPlanner returned. The card gets a fresh id and updatedAt 0, and the runner gathers it with
 * the answer.
 */
package app.stress

import com.c0x12c.client.Json
import com.c0x12c.client.stresstest.PlannedStep
import com.c0x12c.client.stresstest.StressPlanDocument
import com.c0x12c.client.stresstest.StressRequest
import com.c0x12c.client.stresstest.StressStep
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.util.UUID
import tools.jackson.databind.JsonNode

/**
 * Shows the whole plan as the `show_stress_plan` card, which puts its steps on the Stress test tab. Each step is
 * clamped into the engine's limits, and each change is said.
 */
class StressPlanTool(
    private val deskStore: DeskStore
) : AgentTool {

    override val name = "show_stress_plan"
    override val title = "Proposing a plan"

    override val description =
        "Show the whole stress plan as a card the person runs from the Stress test tab: every step, the kept, the " +
            "changed and the new ones. 12 steps at most. Write a secret as a variable that has a value: {{name}}."

    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("name", "A short name for the plan.")
        .addProperty(
            "steps",
            JsonArraySchema.builder().description("Every step, in the order they run.").items(
                JsonObjectSchema.builder()
                    .addStringProperty("name", "What the step does: `warm-up`, `100 connections`.")
                    .addStringProperty("operation", "The operation as stress_endpoints lists it: `GET /orders/{id}`.")
                    .addStringProperty("path", "The path with its values and query: `/orders/42?full=true`.")
                    .addProperty("headers", JsonObjectSchema.builder().description("Header names and values.").build())
                    .addStringProperty("body", "The request body, as text.")
                    .addIntegerProperty("threads", "Threads, 1 to 32, at most the connections.")
                    .addIntegerProperty("connections", "Connections kept open, 1 to 2000.")
                    .addIntegerProperty("durationSeconds", "How long the step runs, 1 to 300.")
                    .addIntegerProperty("timeoutSeconds", "A response slower than this counts as timed out, 1 to 60.")
                    .required("name", "operation", "threads", "connections", "durationSeconds", "timeoutSeconds")
                    .build()
            ).build()
        )
        .required("name", "steps")
        .build()

    override suspend fun execute(input: JsonNode, context: RunContext): ToolOutcome {
        // A missing steps field gives an empty list, and the check below refuses it.
        val given = input.get("steps")?.toList().orEmpty()
        if (given.isEmpty()) {
            throw PlanException(what = "The plan has no steps.", next = "call show_stress_plan with every step.")
        }
        // The same limit of 12 that the description gives the model.
        if (given.size > 12) {
            throw PlanException(
                what = "A plan has 12 steps at most; this one has ${given.size}.",
                next = "keep the 12 that tell the most."
            )
        }
        val endpoints = deskStore.getDesk().endpoints
        val warnings = mutableListOf<String>()
        val steps = given.map { node ->
            val asked = JsonFields.getString(node, "operation").orEmpty().trim().replace(Regex("\\s+"), " ")
            // The operation needs letters, one space, then a path starting with a slash. `GET
            // /orders/{id}` passes; `/orders` and `GET orders` are refused.
            if (!OPERATION.matches(asked)) {
                throw PlanException(
                    what = "`$asked` is not an operation.",
                    next = "give it as stress_endpoints lists it: METHOD /path."
                )
            }
            // With no document open, any `METHOD /path` the person names is planned as it is.
            val operation = if (endpoints.isEmpty()) {
                // With an empty desk, the operation is kept exactly as it was asked.
                asked
            } else {
                // The desk's spelling is kept, so `get /orders` becomes the desk's `GET /orders`.
                endpoints.firstOrNull { it.operation.equals(asked, ignoreCase = true) }?.operation
                    ?: throw PlanException(
                        what = "The API has no operation `$asked`.",
                        next = "list them with stress_endpoints."
                    )
            }
            // Missing numbers go in as 0, and StepPlanner's warnings are gathered for the reply.
            // With no path, the operation's own path is used, braces included. A string body is
            // kept as it is, and any other JSON body is written as JSON text.
            val (planned, stepWarnings) = StepPlanner.plan(
                PlannedStep(
                    name = JsonFields.getString(node, "name").orEmpty(),
                    operation = operation,
                    path = JsonFields.getString(node, "path") ?: operation.substringAfter(' '),
                    headers = node.get("headers")?.properties()?.associate { (k, v) -> k to v.asString() }.orEmpty(),
                    body = node.get("body")?.takeUnless(JsonNode::isNull)?.let { if (it.isString) it.asString() else Json.write(it) },
                    threads = JsonFields.getInt(node, "threads") ?: 0,
                    connections = JsonFields.getInt(node, "connections") ?: 0,
                    durationSeconds = JsonFields.getInt(node, "durationSeconds") ?: 0,
                    timeoutSeconds = JsonFields.getInt(node, "timeoutSeconds") ?: 0,
                )
            )
            warnings += stepWarnings
            // Each step gets a new random id, and a blank name falls back to the operation. The
            // method is the operation's first word in upper case. The URL is {{baseUrl}} followed
            // by the path, e.g. `{{baseUrl}}/orders/42`.
            StressStep(
                id = UUID.randomUUID().toString(),
                name = planned.name.ifBlank { planned.operation },
                request = StressRequest(
                    method = planned.operation.substringBefore(' ').uppercase(),
                    url = "{{baseUrl}}" + planned.path,
                    headers = planned.headers,
                    body = planned.body,
                    operation = planned.operation,
                ),
                threads = planned.threads,
                connections = planned.connections,
                durationSeconds = planned.durationSeconds,
                timeoutSeconds = planned.timeoutSeconds,
            )
        }
        // With no name, the plan takes the first step's name. The check above guarantees at least
        // one step.
        val card = StressPlanDocument(
            id = UUID.randomUUID().toString(),
            name = JsonFields.getString(input, "name") ?: steps.first().name,
            steps = steps,
            updatedAt = 0,
        )
        val text = buildString {
            append("The plan `${card.name}` is on the card, ${steps.size} ${if (steps.size == 1) "step" else "steps"}:\n")
            // Each line strips {{baseUrl}} again, so the model sees the path it gave.
            steps.forEachIndexed { i, step ->
                append("${i + 1}. ${step.name}: ${step.request.method} ${step.request.url.removePrefix("{{baseUrl}}")}, ")
                append("${step.threads} threads, ${step.connections} connections, ${step.durationSeconds} s, ")
                append("timeout ${step.timeoutSeconds} s\n")
            }
            // The warnings section appears only when StepPlanner returned warnings.
            if (warnings.isNotEmpty()) append("Changed to fit the limits:\n").append(warnings.joinToString("\n") { "- $it" })
        }
        // trimEnd drops the newline after the last step when there are no warnings.
        return ToolOutcome(
            text = text.trimEnd(),
            summary = "${steps.size} ${if (steps.size == 1) "step" else "steps"}",
            card = card
        )
    }

    companion object {
        /** `METHOD /path`. */
        private val OPERATION = Regex("[A-Za-z]+ /\\S*")
    }
}
