/*
 * Gives the model the body of one skill, with the names of the tools that skill uses. The schema
 * lists every id so the model can pick one. An unknown or missing id is refused, and the refusal
 * lists the ids to choose from.
 */
package app.stress

import com.c0x12c.ai.session.SessionSkill
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Loads one of the agent's skills by id: its body and the names of its tools. */
class SkillsTool(private val skills: List<SessionSkill>) : AgentTool {

    override val name = NAME
    override val title = "Loading a skill"
    override val description = "Load one skill by its id: how to do that part of the work, and the tools it uses."

    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("id", "The skill's id: " + skills.joinToString { "`${it.id}`" } + ".")
        .required("id")
        .build()

    override suspend fun execute(input: JsonNode, context: RunContext): ToolOutcome {
        // A missing id is null, matches no skill, and is refused as `null`.
        val id = JsonFields.getString(input, "id")
        val skill = skills.firstOrNull { it.id == id }
            ?: throw PlanException(
                what = "There is no skill `$id`.",
                next = "load one of " + skills.joinToString { "`${it.id}`" } + "."
            )
        return ToolOutcome(
            text = skill.body + "\n\nTools: " + skill.toolNames.joinToString() + ".",
            summary = skill.label
        )
    }

    companion object {
        const val NAME = "load_skill"
    }
}
