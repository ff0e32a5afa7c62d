// Stand-in for the host app's wire type: what the Stress test tab shows when a question is asked.
package com.c0x12c.client.request

import com.c0x12c.client.stresstest.StressStep
import com.c0x12c.client.stresstest.StressStepReport

data class ChatContextRequest(
    /** The plan as it stands. */
    val steps: List<StressStep> = emptyList(),
    /** The numbers of each step's last run, by step id; a step without one was not run. */
    val lastRuns: Map<String, StressStepReport> = emptyMap(),
)
