package app.stress

import com.c0x12c.client.request.ChatContextRequest
import com.c0x12c.client.response.CodeLocation
import com.c0x12c.client.stresstest.StressPlanDocument
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** A tool the agent's model can call: [name] and [schema] are what the model sees, [title] what the person sees. */
interface AgentTool {
    val name: String
    val title: String
    val description: String
    val schema: JsonObjectSchema

    /** Throws [PlanException] to refuse, with what to do instead. */
    suspend fun execute(input: JsonNode, context: RunContext): ToolOutcome
}

/** What a tool run is given: the question it serves and what the tab showed with it. */
class RunContext(val question: String, val request: ChatContextRequest?)

/**
 * What a tool says back to the model ([text], then [next]), a [summary] of it for the person, the lines it
 * cites and the plan card it shows.
 */
data class ToolOutcome(
    val text: String,
    val summary: String,
    val next: String? = null,
    val cited: List<CodeLocation> = emptyList(),
    val card: StressPlanDocument? = null,
)

/** A tool's refusal: [what] is wrong and what to do [next]. */
class PlanException(val what: String, val next: String) : RuntimeException("$what Next: $next")

/** Optional fields of a tool's input. */
object JsonFields {
    /** The field as text, or null when it is absent or null. */
    fun getString(input: JsonNode, field: String): String? =
        input.get(field)?.takeUnless(JsonNode::isNull)?.asString()

    /** The field as a whole number, or null when it is absent or null. */
    fun getInt(input: JsonNode, field: String): Int? =
        input.get(field)?.takeUnless(JsonNode::isNull)?.asInt()
}
