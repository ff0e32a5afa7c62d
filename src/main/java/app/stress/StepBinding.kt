package app.stress

import com.c0x12c.client.stresstest.StressStep
import com.c0x12c.client.stresstest.StressTarget

/**
 * Pairs a step with its target and the source name and path it uses.
 */
internal class StepBinding(
    val step: StressStep,
    val target: StressTarget,
    val sourceName: String,
    val sourcePath: String,
    val transform: (String) -> String,
)
