package app.task

/**
 * The native instances that the Flutter side knows; messages about other instances are not sent.
 */
class InstanceRegistry {
    private val instances = mutableSetOf<Any>()

    fun addInstance(instance: Any) = synchronized(instances) { instances.add(instance) }

    fun containsInstance(instance: Any): Boolean = synchronized(instances) { instance in instances }
}
