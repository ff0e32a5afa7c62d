/*
 * Sets up the stress agent from the desk store, any extra tools and a loader of past runs. The
 * desk-store tools, the run-history tool, the extra tools and a skills tool all go into one
 * registry. The plan and numbers skills are on by default, and the plan skill is added to every
 * message's skill set. The code skill's tool list also names each extra tool.
 */
package app.stress

import com.c0x12c.ai.session.SessionSkill
import com.c0x12c.client.request.ChatContextRequest
import com.c0x12c.client.stresstest.StressRunReport

/**
 * The stress test agent: proposes plans as the `show_stress_plan` card, which the person runs from the Stress test
 * tab, and reads what the runs measured.
 */
class StressAgent(
    deskStore: DeskStore,
    tools: List<AgentTool>,
    loadRuns: suspend () -> List<StressRunReport>,
) : Agent {

    override val maxIterations = 10

    override val id = "stress"

    /**
     * Passing the extra tools' names lets the code skill list those tools next to
     * `stress_endpoint`.
     */
    override val skills: List<SessionSkill> = listOf(
        StressSkills.plan,
        StressSkills.numbers,
        StressSkills.code(tools.map { it.name })
    )

    /**
     * Kotlin runs property initializers in declaration order, so `skills` must stay above this
     * line. `SkillsTool` reads it here, and moving it below would hand it a list that is not built
     * yet.
     */
    override val toolRegistry = ToolRegistry(
        buildList<AgentTool> {
            add(ListEndpointsTool(deskStore))
            add(ReadEndpointTool(deskStore))
            add(StressPlanTool(deskStore))
            add(StressHistoryTool(loadRuns))
            addAll(tools)
            add(SkillsTool(skills))
        }
    )

    /**
     * Only plan and numbers are preset; the code skill is not in this set.
     */
    override val skillIds = setOf(StressSkills.plan.id, StressSkills.numbers.id)

    override val systemPrompt = SYSTEM_PROMPT

    /** The plan skill is always among the skills for a message here. */
    override fun skillIdsFor(message: String, request: ChatContextRequest?): Set<String> =
        super.skillIdsFor(message, request) + StressSkills.plan.id

    companion object {
        /**
         * `trimIndent` strips the shared leading indentation, so the prompt text starts at column
         * zero.
         */
        private val SYSTEM_PROMPT = """
            You are the stress test agent of a code-understanding app on the person's own machine. You plan load tests of the
            API of the folder they have open, which the app runs with its own load generator, and you read what a run measured.

            Rules:
            - You propose; the person runs. The plan is the `show_stress_plan` card, which puts its steps on the Stress test
              tab. You have no way to send load, and only the person's Run plan button does.
              Never say a test is running or has run unless its numbers are in front of you.
            - What the tab shows comes with the question: the plan as it stands and, for each step, the numbers of its last
              run. An `@METHOD/path` in the question (`@GET/orders/{id}`) points at the operation `METHOD /path`.
            - Evidence first: every number you say is one you were given. Never invent a rate, a latency or an error count.
            - Never write a password, token or key. Where one is needed, write a variable that has a value as {{name}}.
            - Short answers: what the plan does, or what the numbers show, then the next step.
        """.trimIndent()
    }
}
