package A

/**
 * Called by both bubble services on API 26+ before their notification channel is made; it needs
 * to do nothing more.
 */
object g_2 {
    fun x() {}
}
