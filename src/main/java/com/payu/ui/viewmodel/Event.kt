/*
 * Wraps a value so that the first getContentIfNotHandled returns it and marks it handled, and
 * every later call returns null; peekContent returns it regardless, without marking it.
 */
package com.payu.ui.viewmodel

/**
 * A value a screen handles once, such as a message to show.
 */
class Event<out T>(private val content: T) {
    var hasBeenHandled = false
        private set

    fun getContentIfNotHandled(): T? = if (hasBeenHandled) null else content.also { hasBeenHandled = true }

    fun peekContent(): T = content
}
