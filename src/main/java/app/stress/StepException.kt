package app.stress

/**
 * A failed stress step, carrying a [statusCode] and the [detail] used as its message.
 */
class StepException(val statusCode: Int, private val detail: String) :
    RuntimeException(detail) {
    /**
     * Non-null override, so callers never get a null message from this exception.
     */
    override val message: String get() = detail
}
