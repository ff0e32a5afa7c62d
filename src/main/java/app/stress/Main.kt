/*
 * A line-by-line console that keeps one Stress test tab in memory. It acts on the tab through the
 * stress service, the desk store and, when a chat endpoint is set, the agent runner. The tab
 * starts empty and is replaced by the tab command, by load, or by the last plan card an answer
 * carries. Save writes the plan id back, so later saves pass the same id. Step reports from run
 * are kept by step id and sent with each question. Any error is printed, and the loop goes on
 * until quit or end of input.
 */
package app.stress

import com.c0x12c.client.Json
import com.c0x12c.client.request.ChatContextRequest
import com.c0x12c.client.stresstest.StressDesk
import com.c0x12c.client.stresstest.StressPlanDocument
import com.c0x12c.client.stresstest.StressRun
import com.c0x12c.client.stresstest.StressStepReport
import dev.langchain4j.model.openai.OpenAiChatModel
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking

private const val HELP = """Commands, one a line:
  engine            whether a stress test can run here, and the limits
  desk FILE         the API's operations and the variables with a value, from a JSON file
  tab FILE          what the Stress test tab holds, from a JSON file: plan id, steps, environment, variables, auth
  targets           each step as it would be sent, secrets withheld
  run               run the tab's plan
  save NAME         keep the tab's steps as a plan of the folder
  plans             the folder's kept plans
  load ID           put a kept plan on the tab
  delete ID         delete a kept plan
  history           the folder's kept runs, newest first
  clear-history     delete the folder's kept runs
  ask TEXT          ask the stress agent, with what the tab shows
  quit"""

/** Plans and runs stress tests of the API in a folder (the first argument, else the current directory). */
fun main(args: Array<String>) = runBlocking {
    val folder = Path.of(args.firstOrNull() ?: ".").toAbsolutePath().normalize()
    // The service renders requests with RenderingRequestSender and gets the folder through a
    // function that returns its absolute path.
    val service = StressTestService(RenderingRequestSender(), { null }, folderPath = { folder.toString() })
    val deskStore = DeskStore { folder.toString() }
    // The file tool is rooted at the same folder. Run reports are passed as a function reference,
    // so each call reads the reports kept at that moment.
    val agent = StressAgent(deskStore, listOf(ReadFileTool(folder)), service::listRunReports)
    // Without OPENAI_BASE_URL there is no runner, and ask only prints how to set it. The key falls
    // back to "none" and the model name to gpt-4o-mini.
    val runner = System.getenv("OPENAI_BASE_URL")?.let { url ->
        AgentRunner(
            OpenAiChatModel.builder()
                .baseUrl(url)
                .apiKey(System.getenv("OPENAI_API_KEY") ?: "none")
                .modelName(System.getenv("OPENAI_MODEL") ?: "gpt-4o-mini")
                .build()
        )
    }
    var tab = StressRun()
    // The numbers of each step's last run in this session, by step id: what the tab shows with a question.
    val lastRuns = mutableMapOf<String, StressStepReport>()
    println("Stress tests of the API in $folder. Type help for the commands.")
    while (true) {
        // End of input ends the loop, as quit does.
        val line = readlnOrNull()?.trim() ?: break
        // The argument is everything after the first space, trimmed. A command with no space gets
        // an empty argument, so `save` alone keeps a plan with an empty name.
        val argument = line.substringAfter(' ', "").trim()
        try {
            // The command word is the text before the first space. An unknown word prints HELP.
            when (line.substringBefore(' ')) {
                "" -> Unit
                "quit" -> break
                "engine" -> service.engine().run {
                    println(if (available) "A stress test can run here." else reason)
                    println("Limits: $maxSteps steps, $maxThreads threads, $maxConnections connections, " +
                        "$maxDurationSeconds s a step, a timeout of $maxTimeoutSeconds s.")
                }
                "desk" -> {
                    // The desk replaces the store's desk, and the planning tool checks operations
                    // against it.
                    val desk = Json.mapper.readValue(Files.readString(Path.of(argument)), StressDesk::class.java)
                    deskStore.setDesk(desk)
                    println("The desk has ${desk.endpoints.size} operations and ${desk.variables.size} variables with a value.")
                }
                "tab" -> {
                    // lastRuns is not cleared here, so reports for step ids that are still on the
                    // tab keep going out with questions.
                    tab = Json.mapper.readValue(Files.readString(Path.of(argument)), StressRun::class.java)
                    println("The tab holds ${tab.steps.size} steps.")
                }
                "targets" -> service.runSteps(tab).forEach { println((it.preview ?: "Error: ${it.error}") + "\n") }
                "run" -> service.startRun(tab).collect { event ->
                    val step = tab.steps.first { it.id == event.stepId }
                    // The label is the step's operation when it has one, else the method and URL,
                    // e.g. "GET {{baseUrl}}/orders".
                    val report = StressStepReport(
                        stepName = step.name,
                        method = step.request.method.uppercase(),
                        label = step.request.operation ?: "${step.request.method.uppercase()} ${step.request.url}",
                        threads = step.threads,
                        connections = step.connections,
                        durationSeconds = step.durationSeconds,
                        timeoutSeconds = step.timeoutSeconds,
                        result = event.result,
                        error = event.error,
                    )
                    // Keyed by step id, so running a step again replaces its numbers.
                    lastRuns[step.id] = report
                    println(StressHistoryTool.format(report))
                }
                "save" -> {
                    // A tab with no plan id gets a new random one. Storing the kept id on the tab
                    // makes the next save pass the same id.
                    val kept = service.savePlan(StressPlanDocument(tab.planId ?: UUID.randomUUID().toString(), argument, tab.steps))
                    tab = tab.copy(planId = kept.id)
                    println("Kept the plan ${kept.id}.")
                }
                "plans" -> service.listPlans().forEach {
                    println("${it.id}  ${it.name}: ${it.steps.size} steps, kept ${Instant.ofEpochMilli(it.updatedAt)}")
                }
                "load" -> {
                    // Ids must match exactly. An unknown id leaves the tab as it is.
                    val plan = service.listPlans().firstOrNull { it.id == argument }
                    if (plan == null) {
                        println("No plan is kept as $argument.")
                    } else {
                        // Only the plan id and steps change; the rest of the tab stays.
                        tab = tab.copy(planId = plan.id, steps = plan.steps)
                        println("The tab holds ${plan.name}: ${plan.steps.size} steps.")
                    }
                }
                "delete" -> service.deletePlan(argument)
                "history" -> service.listRunReports().forEach { run ->
                    println("${Instant.ofEpochMilli(run.startedAt)} ${run.title}" + (run.environment?.let { ", environment $it" } ?: "") + ":")
                    run.steps.forEach { println("  - " + StressHistoryTool.format(it)) }
                }
                "clear-history" -> service.clearHistory()
                "ask" -> if (runner == null) {
                    println("Set OPENAI_BASE_URL to an OpenAI-compatible chat service to ask the agent.")
                } else {
                    // The tab's steps and this session's reports go with the question. Each tool
                    // report is printed as a bullet when it happens.
                    val answer = runner.ask(agent, argument, ChatContextRequest(tab.steps, lastRuns)) { println("- $it") }
                    println(answer.text)
                    // When the answer holds several cards, only the last one goes on the tab.
                    answer.cards.lastOrNull()?.let { card ->
                        tab = tab.copy(planId = card.id, steps = card.steps)
                        println("The tab holds the plan ${card.name}: ${card.steps.size} steps.")
                    }
                    answer.cited.forEach { println("Cited: ${it.file}:${it.startLine}-${it.endLine} ${it.label}") }
                }
                else -> println(HELP)
            }
        } catch (e: StepException) {
            // A StepException prints as its status code and message. Any other exception prints as
            // its class name and message.
            println("${e.statusCode}: ${e.message}")
        } catch (e: Exception) {
            println("Error: ${e.javaClass.simpleName}: ${e.message}")
        }
    }
}
