package ads

/**
 * Called once when a shown full-screen ad is closed.
 */
interface AdCallback {
    fun onAdClosed()
}
