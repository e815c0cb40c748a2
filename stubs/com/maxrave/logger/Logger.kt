// Stand-in for the app maker's own logging library, which no registry serves: only what the session calls.
package com.maxrave.logger

object Logger {
    fun e(tag: String, message: String) = System.err.println("E/$tag: $message")
}
