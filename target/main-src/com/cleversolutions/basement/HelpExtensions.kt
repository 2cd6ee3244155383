package com.cleversolutions.basement

/**
 * block runs only when the receiver is null. changed receives the new value, for example to store
 * it.
 */
internal inline fun <T> T?.ifNull(block: () -> T, changed: (T) -> Unit): T = if (this == null) {
    block().apply(changed)
} else this

/**
 * Always logged at error level, whatever the debug flags are.
 */
fun Throwable.logException(tag: String? = null, message: String = "") {
    Debug.logException(tag, message, this)
}
