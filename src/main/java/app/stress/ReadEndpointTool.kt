/*
 * Resolves one operation named as `METHOD /path` against the endpoints of the current desk and
 * writes it out in full: its parameters, an example body printed as JSON, and where the desk says
 * it is handled. Lookup tries an exact match first, then a match that ignores case. Otherwise it
 * throws PlanException, whose next hint lists similar operations. When the endpoint records a
 * file, the reply also cites that spot as a CodeLocation.
 */
package app.stress

import com.c0x12c.client.Json
import com.c0x12c.client.response.CodeLocation
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Reads one operation whole: everything it must be given (each parameter's place, type,
 * whether it is required), an example body it takes, and the file and line that handle it.
 */
class ReadEndpointTool(
    private val deskStore: DeskStore
) : AgentTool {

    override val name = "stress_endpoint"
    override val title = "Reading an endpoint"

    override val description =
        "Read one operation of the API whole: every parameter (where it goes, its type, " +
            "whether it is required), an example of the body it takes, and the file and line " +
            "that handle it, to read with the file tools."

    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty(
            "operation",
            "The operation as listed: `GET /orders/{id}`."
        )
        .required("operation")
        .build()

    override suspend fun execute(input: JsonNode, context: RunContext): ToolOutcome {
        val asked = JsonFields.getString(input, "operation")
            ?: throw PlanException(
                what = "operation is required.",
                next = "give it as stress_endpoints lists it: METHOD /path."
            )
        // collapse runs of whitespace so "GET  /x" still matches "GET /x".
        val operation = asked.replace(Regex("\\s+"), " ")

        val desk = deskStore.getDesk()
        // The exact match wins over the case-insensitive one, so when two operations differ only
        // in case, the one typed exactly is read.
        val endpoint = desk.endpoints.firstOrNull { it.operation == operation }
            ?: desk.endpoints.firstOrNull { it.operation.equals(operation, ignoreCase = true) }
            ?: run {
                // When there is no space, the whole input is taken as the path, so `/orders` and
                // `GET /orders` search alike.
                val path = operation.substringAfter(' ', operation)
                // This suggests operations that contain the asked path, or whose path the asked
                // text contains. Asking for `GET /orders` offers `GET /orders/{id}`, and asking
                // for `GET /orders/{id}/items` offers `GET /orders/{id}`.
                val nearBy = desk.endpoints
                    .filter { it.operation.contains(path) || path.contains(it.operation.substringAfter(' ')) }
                    .map { it.operation }
                throw PlanException(
                    what = "The API has no operation `$operation`.",
                    next = if (nearBy.isEmpty()) {
                        "list them with stress_endpoints."
                    } else {
                        "did you mean " + nearBy.joinToString { "`$it`" } + "?"
                    }
                )
            }

        val text = buildString {
            append(endpoint.operation)
            if (endpoint.summary.isNotBlank()) append(": ").append(endpoint.summary)
            append('\n')
            if (endpoint.parameters.isEmpty()) {
                append("Parameters: none\n")
            } else {
                append("Parameters:\n")
                for (parameter in endpoint.parameters) {
                    // The type is left out when blank and the required flag when false, so a line
                    // reads `- id (path, string, required)` or just `- limit (query)`.
                    append("- ").append(parameter.name)
                        .append(" (").append(parameter.place)
                        .append(if (parameter.type.isBlank()) "" else ", ${parameter.type}")
                        .append(if (parameter.required) ", required" else "")
                        .append(")\n")
                }
            }
            val example = endpoint.body
            if (example == null) {
                append("Body: none\n")
            } else {
                append("Example body:\n```json\n")
                // The body is written indented inside a json fence so it can be copied as it
                // stands.
                append(Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(example))
                append("\n```\n")
            }
            val file = endpoint.file
            append(
                if (file != null) {
                    "Handled at $file" + (endpoint.line?.let { ":$it" } ?: "")
                } else {
                    "The document does not say where the code handles it."
                }
            )
        }

        // the spot where the document says the operation is handled.
        val cited = endpoint.file?.let {
            // The recorded line is passed for both line arguments, falling back to 1 when the
            // document names a file but no line.
            CodeLocation(it, endpoint.line ?: 1, endpoint.line ?: 1, endpoint.operation)
        }

        return ToolOutcome(
            text = text,
            summary = endpoint.operation,
            cited = listOfNotNull(cited)
        )
    }
}
