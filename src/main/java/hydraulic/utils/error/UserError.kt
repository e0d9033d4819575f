package hydraulic.utils.error

/** An error whose message is meant for the user, not a stack trace. */
class UserError(message: String, cause: Throwable? = null) : Exception(message, cause)
