package app.stress

/** Names of headers and variables that hold secrets. */
object SensitiveKeyMatcher {
    private val SECRET = Regex("(?i)(authorization|cookie|token|secret|passw|pwd|api[-_ ]?key|credential|private[-_ ]?key)")

    fun matches(name: String): Boolean = SECRET.containsMatchIn(name)
}
