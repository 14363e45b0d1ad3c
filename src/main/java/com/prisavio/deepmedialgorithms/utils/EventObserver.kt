/*
 * Passes an event's content to the callback only if it was not handled yet. Null events are
 * ignored.
 */
package com.prisavio.deepmedialgorithms.utils

import androidx.lifecycle.Observer

class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<T>> {
    override fun onChanged(event: Event<T>?) {
        event?.getContentIfNotHandled()?.let(onEventUnhandledContent)
    }
}
