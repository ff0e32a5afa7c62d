/*
 * Turns an ApiClientSend into the outbound request without sending it. Placeholders in the URL,
 * header names, header values and body are filled from the request's variables. The URL must be an
 * http or https address with a host. Auth becomes an Authorization header. The ApiResponse also
 * carries the values to withhold: the token, the password and every variable whose name looks
 * sensitive.
 */
package app.stress

import com.c0x12c.client.apiclient.ApiClientSend
import java.net.URI
import java.net.URISyntaxException
import java.util.Base64

/**
 * Renders a request as it would be sent, without sending it: each `{{name}}` filled from the variables and the
 * auth as an Authorization header. The load generator sends it later, once the run starts.
 */
class RenderingRequestSender : RequestSender {

    override suspend fun send(request: ApiClientSend): ApiResponse {
        val fill = { text: String ->
            PLACEHOLDER.replace(text) { match ->
                val name = match.groupValues[1]
                // A variable with no value fails the whole rendering instead of leaving the
                // placeholder in place.
                request.variables[name]
                    ?: throw RunFailure("{{$name}} has no value. Give the variable a value, then try again.")
            }
        }
        val url = fill(request.request.url)
        val uri = try {
            URI(url)
        } catch (e: URISyntaxException) {
            null
        }
        if (uri == null || uri.scheme?.lowercase() !in setOf("http", "https") || uri.host == null) {
            throw RunFailure("$url is not an http or https address.")
        }
        val headers = request.request.headers.map { (name, value) -> fill(name) to fill(value) }.toMutableList()
        val auth = request.auth
        when {
            // A token wins over user and password. With neither, no header is added.
            auth?.token != null -> headers += "Authorization" to "Bearer ${auth.token}"
            auth?.user != null -> headers += "Authorization" to "Basic " +
                Base64.getEncoder().encodeToString("${auth.user}:${auth.password.orEmpty()}".toByteArray())
        }
        val secrets = listOfNotNull(auth?.token, auth?.password) +
            request.variables.filterKeys(SensitiveKeyMatcher::matches).values
        return ApiResponse(
            OutboundMessage(request.request.method.uppercase(), uri, headers, request.request.body?.let(fill)?.toByteArray()),
            secrets,
        )
    }

    companion object {
        /**
         * Matches `{{ name }}` and trims the spaces around the name. A name cannot contain braces.
         */
        private val PLACEHOLDER = Regex("""\{\{\s*([^{}]+?)\s*\}\}""")
    }
}
