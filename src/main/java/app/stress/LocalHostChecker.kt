package app.stress

/** Whether a host is this machine, by its name alone: nothing is looked up. */
object LocalHostChecker {
    private val LOOPBACK_V4 = Regex("""127(\.\d{1,3}){3}""")

    fun isLocal(host: String): Boolean {
        val name = host.lowercase().removeSurrounding("[", "]")
        return name == "localhost" || name.endsWith(".localhost") || LOOPBACK_V4.matches(name) ||
            name == "::1" || name == "0:0:0:0:0:0:0:1"
    }
}
