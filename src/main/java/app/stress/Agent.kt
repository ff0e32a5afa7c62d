package app.stress

import com.c0x12c.ai.session.SessionSkill
import com.c0x12c.client.request.ChatContextRequest

/** An agent: its prompt, its skills and the tools its model may call, at most [maxIterations] rounds a question. */
interface Agent {
    val id: String
    val maxIterations: Int
    val skills: List<SessionSkill>
    val toolRegistry: ToolRegistry

    /** The skills that may be loaded with a message by their triggers. */
    val skillIds: Set<String>
    val systemPrompt: String

    /** The ids in [skillIds] whose skill's triggers match [message]. */
    fun skillIdsFor(message: String, request: ChatContextRequest?): Set<String> =
        skills.filter { it.id in skillIds && it.triggers.containsMatchIn(message) }.mapTo(mutableSetOf()) { it.id }
}

/** The agent's tools, found by name. */
class ToolRegistry(val tools: List<AgentTool>) {
    private val byName = tools.associateBy { it.name }

    fun find(name: String): AgentTool? = byName[name]
}
