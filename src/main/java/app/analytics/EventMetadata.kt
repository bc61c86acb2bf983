/*
 * Carries a session id, a timestamp and optional extra keys, which default to empty.
 */
package app.analytics

data class EventMetadata @JvmOverloads constructor(
    val sessionId: String,
    val timestamp: Long,
    val additionalCustomKeys: Map<*, *> = mapOf<Any?, Any?>()
)
