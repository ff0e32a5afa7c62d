// Stand-in for the host app's wire types of the Stress test tab.
package com.c0x12c.client.stresstest

import com.c0x12c.client.apiclient.ApiAuth
import java.util.UUID
import tools.jackson.databind.JsonNode

/** The API's operations and the names of the variables that have a value. */
data class StressDesk(
    val endpoints: List<StressEndpoint> = emptyList(),
    val variables: List<String> = emptyList(),
)

data class StressEndpoint(
    /** `METHOD /path`. */
    val operation: String = "",
    val summary: String = "",
    val parameters: List<StressParameter> = emptyList(),
    /** An example body, or null when it takes none. */
    val body: JsonNode? = null,
    val file: String? = null,
    val line: Int? = null,
)

data class StressParameter(
    val name: String = "",
    /** path, query or header. */
    val place: String = "",
    val type: String = "",
    val required: Boolean = false,
)

data class StressRequest(
    val method: String = "GET",
    val url: String = "",
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
    val operation: String? = null,
)

data class StressStep(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val request: StressRequest = StressRequest(),
    val threads: Int = 1,
    val connections: Int = 1,
    val durationSeconds: Int = 1,
    val timeoutSeconds: Int = 1,
)

data class StressRun(
    /** Null for a plan that is not kept. */
    val planId: String? = null,
    val steps: List<StressStep> = emptyList(),
    val environment: String? = null,
    val variables: Map<String, String> = emptyMap(),
    val auth: ApiAuth? = null,
    val confirmedHosts: List<String> = emptyList(),
)

/** One step as it would be sent, or the [error] that keeps it from being built. */
data class StressTarget(
    val stepId: String = "",
    val url: String? = null,
    val preview: String? = null,
    val host: String? = null,
    val remote: Boolean = false,
    val error: String? = null,
)

/** What one step of a run ended with. */
data class StressEvent(
    val stepId: String = "",
    val result: StressResult? = null,
    val error: String? = null,
)

data class StressEngine(
    val available: Boolean,
    val reason: String?,
    val maxSteps: Int,
    val maxThreads: Int,
    val maxConnections: Int,
    val maxDurationSeconds: Int,
    val maxTimeoutSeconds: Int,
)

data class StressResult(
    val durationMs: Long = 0,
    val requests: Long = 0,
    val bytes: Long = 0,
    val requestsPerSec: Double = 0.0,
    val bytesPerSec: Double = 0.0,
    val minMs: Double = 0.0,
    val meanMs: Double = 0.0,
    val stdevMs: Double = 0.0,
    val maxMs: Double = 0.0,
    val percentiles: Map<String, Double> = emptyMap(),
    val errorConnect: Long = 0,
    val errorRead: Long = 0,
    val errorWrite: Long = 0,
    val errorTimeout: Long = 0,
    val errorStatus: Long = 0,
)

data class StressLive(
    val thread: Int = 0,
    val requests: Long = 0,
    val statuses: Map<String, Long> = emptyMap(),
    val elapsedS: Int = 0,
    val bytes: Long = 0,
)

data class StressStepReport(
    val stepName: String = "",
    val method: String = "",
    val label: String = "",
    val url: String? = null,
    val threads: Int = 0,
    val connections: Int = 0,
    val durationSeconds: Int = 0,
    val timeoutSeconds: Int = 0,
    val result: StressResult? = null,
    val error: String? = null,
)

data class StressRunReport(
    val planId: String = "",
    val title: String = "",
    val startedAt: Long = 0,
    val endedAt: Long = 0,
    val steps: List<StressStepReport> = emptyList(),
    val id: String = UUID.randomUUID().toString(),
    val environment: String? = null,
    val status: String = "finished",
)

data class StressPlanDocument(
    val id: String = "",
    val name: String = "",
    val steps: List<StressStep> = emptyList(),
    val updatedAt: Long = 0,
)

/** A step as the agent plans it, before it gets its limits. */
data class PlannedStep(
    val name: String = "",
    val operation: String = "",
    /** The path with its values and query: `/orders/42`. */
    val path: String = "",
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
    val threads: Int = 0,
    val connections: Int = 0,
    val durationSeconds: Int = 0,
    val timeoutSeconds: Int = 0,
)
