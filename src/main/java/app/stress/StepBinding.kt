package app.stress

import com.c0x12c.client.stresstest.StressStep
import com.c0x12c.client.stresstest.StressTarget

/**
 * Pairs a step with its target, the wrk script and url it runs, and how its output is redacted.
 */
internal class StepBinding(
    val step: StressStep,
    val target: StressTarget,
    val script: String,
    val url: String,
    val redact: (String) -> String,
)
