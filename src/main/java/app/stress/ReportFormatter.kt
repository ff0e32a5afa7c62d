/*
 * Renders a report as text: kind and label, one line per field, then any body.
 */
package app.stress

internal object ReportFormatter {
    fun render(kind: String, label: String, fields: List<Pair<String, String>>, text: String?, byteCount: Int): String {
        val out = StringBuilder("$kind $label")
        for ((name, value) in fields) out.append('\n').append(name).append(": ").append(value)
        // With zero bytes the body is dropped even if text exists; null text gets a placeholder
        // instead.
        if (byteCount > 0) {
            out.append("\n\n").append(text ?: "($byteCount bytes that are not text)")
        }
        return out.toString()
    }
}
