package app.stress

import java.net.URI

/** A rendered request, [message], and the secret values that must not be shown. */
class ApiResponse(val message: OutboundMessage, secrets: List<String>) {
    // The longest first, so a secret that holds another is withheld whole.
    private val secrets = secrets.filter { it.isNotEmpty() }.sortedByDescending { it.length }

    /** [text] with each secret value replaced by •••. */
    fun redact(text: String): String = secrets.fold(text) { shown, secret -> shown.replace(secret, "\u2022\u2022\u2022") }
}

/** The request as it goes out: headers in order, the body as bytes. */
class OutboundMessage(
    val method: String,
    val uri: URI,
    val headers: List<Pair<String, String>>,
    val body: ByteArray?,
)

/** A step whose request cannot be built. */
class RunFailure(message: String) : RuntimeException(message)
