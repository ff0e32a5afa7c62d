/*
 * Answers the stress_endpoints call from the desk DeskStore holds for the current key. It keeps
 * the endpoints whose text has every search word, cuts the matches into pages of PAGE, and renders
 * each one through format. Every reply ends with the variable names. An empty endpoint list, or a
 * search that matches nothing, returns early with a short note instead of a list. The next hint is
 * set only while pages remain, and it names the page that follows.
 */
package app.stress

import com.c0x12c.client.stresstest.StressEndpoint
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Lists the operations of the API open on the Stress test tab, one per line as
 * `METHOD /path: summary` plus what each must be given, a page at a time. Also names the
 * variables that have a value, to write as {{name}}.
 */
class ListEndpointsTool(
    private val deskStore: DeskStore
) : AgentTool {

    override val name = "stress_endpoints"
    override val title = "Listing the API's endpoints"

    override val description =
        "List the operations of the API open on the Stress test tab, one per line as `METHOD " +
            "/path: summary`, with what each must be given (path parameters, required query and " +
            "headers, a body). `search` keeps those whose name or summary has every word. 40 a " +
            "page. Also names the variables that have a value, to write as {{name}}."

    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty(
            "search",
            "Optional words every listed operation must have in its method, path or summary: " +
                "`orders`, `get order`."
        )
        .addIntegerProperty("page", "Optional page of the list, from 1.")
        .build()

    override suspend fun execute(input: JsonNode, context: RunContext): ToolOutcome {
        val desk = deskStore.getDesk()

        // This is built first because every reply, the two early returns included, ends with this
        // line.
        val valueNotes = if (desk.variables.isEmpty()) {
            "No variable has a value."
        } else {
            "Variables with a value: " +
                desk.variables.joinToString { "{{$it}}" } + "."
        }

        // An empty desk, which DeskStore yields when there is no key or no desk was set, also
        // lands here.
        if (desk.endpoints.isEmpty()) {
            return ToolOutcome(
                text = "The API has no document open on the Stress test tab, so there are no " +
                    "operations to list. Plan with a method and a path the person names, such as " +
                    "GET /health.\n$valueNotes",
                summary = "no document"
            )
        }

        // With no search given the word list is empty, and all() over no words keeps every
        // endpoint.
        val words = JsonFields.getString(input, "search")
            ?.lowercase()?.split(Regex("\\s+")).orEmpty()

        val matched = desk.endpoints.filter { endpoint ->
            val line = "${endpoint.operation} ${endpoint.summary}".lowercase()
            // Matching is by substring on the lowercased text, so the word `order` also keeps
            // `/orders/{id}`, and the words may appear in any order.
            words.all { it in line }
        }
        if (matched.isEmpty()) {
            return ToolOutcome(
                text = "No operation of the ${desk.endpoints.size} has " +
                    "${words.joinToString(" and ")}.\n$valueNotes",
                summary = "none found",
                next = "list them all, without search."
            )
        }

        // This is ceiling division: 85 matches give (85 + 39) / 40 = 3 pages. Since matched is
        // never empty here, pageCount is at least 1 and the coerceIn range below is valid.
        val pageCount = (matched.size + PAGE - 1) / PAGE
        // A page below 1 or past the end is clamped, so asking for page 9 of 3 shows page 3 rather
        // than an empty list.
        val pageAsked = (JsonFields.getInt(input, "page") ?: 1).coerceIn(1, pageCount)
        val shown = matched.drop((pageAsked - 1) * PAGE).take(PAGE)

        val text = StringBuilder()
        text.append(matched.size).append(" ").append(if (matched.size == 1) "operation" else "operations")
        if (words.isNotEmpty()) text.append(" with ").append(words.joinToString(" and "))
        if (pageCount > 1) text.append(", page $pageAsked of $pageCount")
        text.append(":\n")
        for (endpoint in shown) {
            text.append(format(endpoint)).append('\n')
        }
        text.append(valueNotes)

        // The count is what the next page holds: on page 2 of 85 matches it is min(40, 85 - 80) =
        // 5.
        val next = if (pageAsked < pageCount) {
            "call stress_endpoints with page ${pageAsked + 1} for the next " +
                "${minOf(PAGE, matched.size - pageAsked * PAGE)}, or with search words."
        } else {
            null
        }

        return ToolOutcome(
            text = text.toString(),
            summary = "${matched.size} found",
            next = next
        )
    }

    companion object {
        /** Operations shown per page. */
        private const val PAGE = 40

        /**
         * How one listed operation reads: `- METHOD /path: summary`, then the path and
         * required parameters and the body it needs, if any.
         */
        fun format(endpoint: StressEndpoint): String {
            // Path parameters are listed even when not flagged required. For a path id, an
            // optional query limit and a body, this reads `- GET /orders/{id}: Get an order (needs
            // path id, a body)`.
            val needs = endpoint.parameters
                .filter { it.required || it.place == "path" }
                .map { "${it.place} ${it.name}" } +
                listOfNotNull(if (endpoint.body != null) "a body" else null)
            return "- " + endpoint.operation +
                (if (endpoint.summary.isBlank()) "" else ": ${endpoint.summary}") +
                (if (needs.isEmpty()) "" else " (needs ${needs.joinToString()})")
        }
    }
}
