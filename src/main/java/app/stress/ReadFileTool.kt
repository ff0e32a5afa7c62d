/*
 * Lets the agent read a file of the open folder by path, at most 200 numbered lines per call.
 * Paths that leave the folder and paths that are not regular files are refused. Each read is cited
 * as the file and its line range. When lines remain, the model is told which firstLine to ask for
 * next.
 */
package app.stress

import com.c0x12c.client.response.CodeLocation
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/** The file tool: reads numbered lines of a file in the open [folder], a bounded number at a time. */
class ReadFileTool(folder: Path) : AgentTool {
    private val root = folder.toAbsolutePath().normalize()

    override val name = "read_file"
    override val title = "Reading a file"
    override val description = "Read the numbered lines of a file of the open folder, $PAGE at a time."

    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("path", "The file's path from the open folder: `src/orders/OrderController.kt`.")
        .addIntegerProperty("firstLine", "Optional first line, from 1.")
        .addIntegerProperty("lastLine", "Optional last line.")
        .required("path")
        .build()

    override suspend fun execute(input: JsonNode, context: RunContext): ToolOutcome {
        val asked = JsonFields.getString(input, "path").orEmpty()
        // Normalizing after resolve removes `..`, so `../x` lands outside root and is refused
        // below. An absolute path resolves to itself and is checked the same way.
        val file = root.resolve(asked).normalize()
        if (!file.startsWith(root)) {
            throw PlanException(what = "`$asked` is outside the open folder.", next = "give a path from the open folder.")
        }
        if (!Files.isRegularFile(file)) {
            throw PlanException(what = "There is no file `$asked`.", next = "check the path, from the open folder.")
        }
        val lines = Files.readAllLines(file)
        // For an empty file first is 1, and last is also 1, so the text has no lines.
        val first = (JsonFields.getInt(input, "firstLine") ?: 1).coerceIn(1, maxOf(lines.size, 1))
        // last is at least first and at most first + 199 or the file's end. For a file of 500
        // lines with firstLine 150 and no lastLine, last is 349.
        val last = (JsonFields.getInt(input, "lastLine") ?: lines.size).coerceIn(first, minOf(first + PAGE - 1, maxOf(lines.size, 1)))
        val relative = root.relativize(file).toString()
        return ToolOutcome(
            text = "$relative, lines $first to $last of ${lines.size}:\n" +
                (first..last).filter { it <= lines.size }.joinToString("\n") { "$it: ${lines[it - 1]}" },
            summary = "$relative:$first-$last",
            next = if (last < lines.size) "call read_file with firstLine ${last + 1} for more." else null,
            cited = listOf(CodeLocation(relative, first, last, relative)),
        )
    }

    companion object {
        /** Lines read at most in one call. */
        private const val PAGE = 200
    }
}
