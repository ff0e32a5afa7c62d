/*
 * Runs one bound step with the load generator as a child process. The step's Lua script is written
 * to a temporary file, in the runs folder when there is one. A reader thread collects the
 * process's merged output, and the result is parsed from those lines. The script file is deleted
 * in every case. runInterruptible moves the blocking wait onto the IO dispatcher, so cancelling
 * the coroutine interrupts it.
 */
package app.stress

import com.c0x12c.client.stresstest.StressEvent
import com.c0x12c.client.stresstest.StressRun
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** What the engine allows beyond a step's own limits. */
data class EngineConfig(
    /** Seconds a step may run past its duration and timeout before it is stopped. */
    val graceSeconds: Long,
) {
    companion object {
        fun defaults() = EngineConfig(graceSeconds = 15)
    }
}

/** Runs one step with the load generator and stops it when it runs past its time. */
internal class RunLimiter(
    private val runsFolder: () -> Path?,
    private val clock: () -> Long,
) {
    suspend fun run(run: StressRun, binding: StepBinding, generator: Path, config: EngineConfig): StressEvent =
        runInterruptible(Dispatchers.IO) {
            val step = binding.step
            val folder = runsFolder()?.let(Files::createDirectories)
            val prefix = "step-${clock()}-"
            val script = if (folder != null) Files.createTempFile(folder, prefix, ".lua") else Files.createTempFile(prefix, ".lua")
            try {
                Files.writeString(script, binding.script)
                val process = ProcessBuilder(listOf(generator.toString()) + WrkArgs.buildArgs(step, script.toString(), binding.url))
                    .redirectErrorStream(true)
                    .start()
                val lines = Collections.synchronizedList(mutableListOf<String>())
                val reader = thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { lines += it } }
                try {
                    // A 30 s step with a 5 s timeout and the default 15 s of grace may run for 50
                    // s before it is killed.
                    val limit = step.durationSeconds + step.timeoutSeconds + config.graceSeconds
                    if (!process.waitFor(limit, TimeUnit.SECONDS)) process.destroyForcibly()
                    // This second wait makes sure the process has ended, so exitValue can be read
                    // below.
                    process.waitFor()
                    // Joining the reader after the process ends puts every output line in the list
                    // before parsing.
                    reader.join()
                } finally {
                    // This also kills the process when the wait is interrupted.
                    process.destroyForcibly()
                }
                val result = WrkOutputParser.parseResult(lines)
                if (result != null) {
                    StressEvent(step.id, result = result)
                } else {
                    // With no result line, the failure text is built from the output and the exit
                    // code, then redacted by the binding.
                    StressEvent(step.id, error = binding.redact(WrkOutputParser.failureMessage(lines, process.exitValue())))
                }
            } finally {
                Files.deleteIfExists(script)
            }
        }
}
