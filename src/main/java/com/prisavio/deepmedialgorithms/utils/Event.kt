/*
 * Wraps a value so that only the first getContentIfNotHandled call returns it. Later calls return
 * null.
 */
package com.prisavio.deepmedialgorithms.utils

open class Event<out T>(private val content: T) {
    var hasBeenHandled: Boolean = false
        private set
    fun getContentIfNotHandled(): T? {
        return if (hasBeenHandled) null else {
            hasBeenHandled = true
            content
        }
    }
}
