// Stand-in for the host app's wire type: one request to render, with the values it is sent with.
package com.c0x12c.client.apiclient

import com.c0x12c.client.stresstest.StressRequest

data class ApiClientSend(
    val request: StressRequest = StressRequest(),
    val environment: String? = null,
    val variables: Map<String, String> = emptyMap(),
    val auth: ApiAuth? = null,
)

/** A bearer [token], or a basic [user] and [password]. */
data class ApiAuth(
    val token: String? = null,
    val user: String? = null,
    val password: String? = null,
)
