/*
 * Drives one question through an agent's tool loop on a langchain4j chat model. The system prompt
 * is the agent's prompt plus the bodies of the skills whose triggers match the question, and each
 * other skill gets one line naming the skills tool. The user message is the question followed by a
 * text picture of the Stress test tab. Each round sends the whole message list with every tool's
 * specification, and tool replies are appended so the model reads them in the next round. Cards
 * and cited lines gathered along the way come back with the final text.
 */
package app.stress

import com.c0x12c.client.Json
import com.c0x12c.client.request.ChatContextRequest
import com.c0x12c.client.response.CodeLocation
import com.c0x12c.client.stresstest.StressPlanDocument
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest

/**
 * Runs an [Agent] on a chat model for one question: the model calls the agent's tools until it answers, at most
 * [Agent.maxIterations] rounds.
 */
class AgentRunner(private val model: ChatModel) {

    /** The model's answer, the plan cards the tools showed and the lines they cited. */
    class Answer(val text: String, val cards: List<StressPlanDocument>, val cited: List<CodeLocation>)

    /** [report] hears of each tool run, as its title and summary. */
    suspend fun ask(agent: Agent, question: String, request: ChatContextRequest?, report: (String) -> Unit = {}): Answer {
        // Which skills load is decided once, from the question, before the first round.
        val loaded = agent.skillIdsFor(question, request)
        val system = buildString {
            append(agent.systemPrompt)
            agent.skills.filter { it.id in loaded }.forEach { append("\n\n").append(it.body) }
            agent.skills.filter { it.id !in loaded }.forEach {
                // An unloaded skill is only named here, so the model can ask for it by id instead
                // of carrying every body in the prompt.
                append("\n\nSkill `${it.id}` (${it.label}): ${SkillsTool.NAME} loads it.")
            }
        }
        val messages = mutableListOf<ChatMessage>(SystemMessage.from(system), UserMessage.from(question + "\n\n" + tab(request)))
        val tools = agent.toolRegistry.tools.map {
            ToolSpecification.builder().name(it.name).description(it.description).parameters(it.schema).build()
        }
        val context = RunContext(question, request)
        val cards = mutableListOf<StressPlanDocument>()
        val cited = mutableListOf<CodeLocation>()
        // Each round is one model call, so with maxIterations 3 the model gets three chances to
        // answer without calling a tool.
        repeat(agent.maxIterations) {
            val reply = model.chat(ChatRequest.builder().messages(messages).toolSpecifications(tools).build()).aiMessage()
            messages += reply
            // A reply with no tool requests ends the run, and a null text becomes an empty answer.
            if (!reply.hasToolExecutionRequests()) return Answer(reply.text().orEmpty(), cards, cited)
            for (call in reply.toolExecutionRequests()) {
                val tool = agent.toolRegistry.find(call.name())
                val said = if (tool == null) {
                    "There is no tool `${call.name()}`. Next: call one of " + agent.toolRegistry.tools.joinToString { it.name } + "."
                } else {
                    try {
                        // Blank arguments are read as an empty object, so a tool with no required
                        // fields still gets a JSON node.
                        val outcome = tool.execute(Json.mapper.readTree(call.arguments().ifBlank { "{}" }), context)
                        report("${tool.title}: ${outcome.summary}")
                        outcome.card?.let(cards::add)
                        cited += outcome.cited
                        outcome.text + (outcome.next?.let { "\nNext: $it" } ?: "")
                    } catch (e: PlanException) {
                        report("${tool.title}: ${e.what}")
                        e.message
                    }
                }
                // Every tool call gets exactly one result message tied to its request, including
                // unknown tools and refusals.
                messages += ToolExecutionResultMessage.from(call, said)
            }
        }
        // Reached only when every round asked for tools.
        return Answer("No answer after ${agent.maxIterations} rounds of tools.", cards, cited)
    }

    /** What the Stress test tab shows: each step of the plan and the numbers of its last run. */
    private fun tab(request: ChatContextRequest?): String {
        val steps = request?.steps.orEmpty()
        // A null request and an empty plan both give this sentence.
        if (steps.isEmpty()) return "The Stress test tab has no plan."
        return "The plan on the Stress test tab:\n" + steps.mapIndexed { i, step ->
            "${i + 1}. ${step.name}: ${step.request.method} ${step.request.url}, ${step.threads} threads, " +
                "${step.connections} connections, ${step.durationSeconds} s, timeout ${step.timeoutSeconds} s. Last run: " +
                (request?.lastRuns?.get(step.id)?.let(StressHistoryTool::format) ?: "none.")
        }.joinToString("\n")
    }
}
