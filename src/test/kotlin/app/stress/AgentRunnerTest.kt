/*
 * Drives one full round of AgentRunner with a scripted ChatModel. The first call asks for four
 * tools and the second, which ends with tool results, gets a plain answer, so the model is called
 * exactly twice. A StressAgent with a ReadFileTool over the temp folder runs each call and hands
 * its text back to the model. The test then checks the answer's text, card and citations, the
 * progress lines given to the reporter, and what the first and last requests carried.
 */
package app.stress

import com.c0x12c.client.request.ChatContextRequest
import com.c0x12c.client.stresstest.StressRequest
import com.c0x12c.client.stresstest.StressStep
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class AgentRunnerTest {
    @Test
    fun `the model's tool calls run, their results go back, and the answer comes with the card and the cited lines`(@TempDir dir: Path) {
        Files.writeString(dir.resolve("App.kt"), "fun main() {}\n")
        val requests = mutableListOf<ChatRequest>()
        val model = object : ChatModel {
            override fun doChat(request: ChatRequest): ChatResponse {
                requests += request
                // Only a tool result as the last message gets a text reply, so the second call
                // ends the loop and `requests.last()` is that second call.
                val reply = if (request.messages().last() is ToolExecutionResultMessage) {
                    AiMessage.from("The plan has one step.")
                } else {
                    // Two of these calls fail on purpose. One names a tool that does not exist and
                    // one leaves out `operation`. Both failures come back to the model as result
                    // text, and the run goes on to an answer.
                    AiMessage.from(
                        ToolExecutionRequest.builder().id("1").name("show_stress_plan").arguments(
                            """{"name": "smoke", "steps": [{"operation": "GET /health", "threads": 1, "connections": 1,
                                "durationSeconds": 5, "timeoutSeconds": 2}]}"""
                        ).build(),
                        ToolExecutionRequest.builder().id("2").name("read_file").arguments("""{"path": "App.kt"}""").build(),
                        ToolExecutionRequest.builder().id("3").name("no_such_tool").arguments("{}").build(),
                        ToolExecutionRequest.builder().id("4").name("stress_endpoint").arguments("{}").build(),
                    )
                }
                return ChatResponse.builder().aiMessage(reply).build()
            }
        }
        val agent = StressAgent(DeskStore { "/project" }, listOf(ReadFileTool(dir)), { emptyList() })
        // The tab has one step and no `lastRuns`, which is why the user message says `Last run:
        // none.`
        val tab = ChatContextRequest(listOf(StressStep(id = "s", name = "warm", request = StressRequest(url = "{{baseUrl}}/a"))))
        val reported = mutableListOf<String>()
        val answer = runBlocking { AgentRunner(model).ask(agent, "why is it slow?", tab, reported::add) }

        assertEquals("The plan has one step.", answer.text)
        // The plan's `GET /health` becomes the step's url, with the path put after `{{baseUrl}}`.
        assertEquals("{{baseUrl}}/health", answer.cards.single().steps.single().request.url)
        assertEquals(listOf("App.kt:1-1"), answer.cited.map { "${it.file}:${it.startLine}-${it.endLine}" })
        // The unknown tool adds no line here; each of the other three calls reports one, in call
        // order.
        assertEquals(listOf("Proposing a plan: 1 step", "Reading a file: App.kt:1-1", "Reading an endpoint: operation is required."), reported)

        // The first request holds exactly two messages, the system prompt and then the user's
        // question with the tab, so they destructure in that order.
        val (system, user) = requests.first().messages()
        // The system text carries the numbers skill's heading and names the `code` skill by id.
        assertTrue("# Reading a run's numbers" in (system as SystemMessage).text() && "Skill `code`" in system.text())
        assertTrue("1. warm: GET {{baseUrl}}/a, 1 threads" in (user as UserMessage).singleText() && "Last run: none." in user.singleText())
        // Every registered tool is offered to the model, in registry order.
        assertEquals(agent.toolRegistry.tools.map { it.name }, requests.first().toolSpecifications().map { it.name() })
        val results = requests.last().messages().filterIsInstance<ToolExecutionResultMessage>().map { it.text() }
        // Results keep the order of the tool calls, so index 0 is the plan and index 1 is the file
        // read.
        assertTrue(results[0].startsWith("The plan `smoke` is on the card") && results[1].startsWith("App.kt, lines 1 to 1"))
        assertTrue(results[2].startsWith("There is no tool `no_such_tool`."))
        // This is the same refusal text as the reporter's line, with the `Next:` hint that the
        // model gets added to it.
        assertEquals("operation is required. Next: give it as stress_endpoints lists it: METHOD /path.", results[3])
    }
}
