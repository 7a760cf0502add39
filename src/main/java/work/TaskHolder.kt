package work

/**
 * Holds the payload that TaskRunnable's default branch reads.
 */
class TaskHolder(val payload: Any?)
