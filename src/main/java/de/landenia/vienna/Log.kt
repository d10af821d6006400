/*
 * Wraps android.util.Log with per-tag instances and tagless shortcuts, and also reports errors to
 * Sentry. Instance methods forward to the companion overloads with the instance's tag. Companion
 * overloads without a tag use TAG. Each level appends the extra map to the message text when it is
 * non-empty. Only e also builds a SentryEvent at ERROR level, with the tag and extras as Sentry
 * tags, before logging locally. The getValue operator lets a property be delegated with "by Log"
 * to obtain a Log tagged with the owner's class name.
 */
package de.landenia.vienna

import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.protocol.Message

import kotlin.reflect.KProperty

/**
 * Logging Class that handles the logging but also sentry logging.
 */
class Log(private val tag: String) {
        /**
         * Each instance method resolves to the companion overload that takes a tag, passing this
         * instance's tag.
         */
        fun i(message: String, e: Throwable? = null, extra: Map<String, String> = mapOf()) = i(tag, message, e, extra)
        fun w(message: String, e: Throwable? = null, extra: Map<String, String> = mapOf()) = w(tag, message, e, extra)
        fun d(message: String, e: Throwable? = null, extra: Map<String, String> = mapOf()) = d(tag, message, e, extra)
        fun e(message: String, e: Throwable? = null, extra: Map<String, String> = mapOf()) = e(tag, message, e, extra)
        fun v(message: String, e: Throwable? = null, extra: Map<String, String> = mapOf()) = v(tag, message, e, extra)

        companion object {
                private const val TAG = "vienna"

                fun i(message: String, e: Throwable? = null, extra: Map<String, String> = mapOf()) = i(TAG, message, e, extra)
                fun i(tag: String, message: String, e: Throwable? = null, extra: Map<String, String> = mapOf()): Int {
                        // Formatting example: message "saved" with extra {id=3} logs "saved,
                        // extra={id=3}". With an empty map it logs just "saved".
                        return android.util.Log.i(tag, "$message${if(extra.isNotEmpty()) ", extra=$extra" else ""}", e)
                }

                fun w(message: String, e: Throwable? = null, extra: Map<String, String> = mapOf()) = w(TAG, message, e, extra)
                fun w(tag: String, message: String, e: Throwable? = null, extra: Map<String, String> = mapOf()): Int {
                        return android.util.Log.w(tag, "$message${if(extra.isNotEmpty()) ", extra=$extra" else ""}", e)
                }

                fun d(message: String, e: Throwable? = null, extra: Map<String, String> = mapOf()) = d(TAG, message, e, extra)
                fun d(tag: String, message: String, e: Throwable? = null, extra: Map<String, String> = mapOf()): Int {
                        return android.util.Log.d(tag, "$message${if(extra.isNotEmpty()) ", extra=$extra" else ""}", e)
                }

                fun v(message: String, e: Throwable? = null, extra: Map<String, String> = mapOf()) = v(TAG, message, e, extra)
                fun v(tag: String, message: String, e: Throwable? = null, extra: Map<String, String> = mapOf()): Int {
                        return android.util.Log.v(tag, "$message${if(extra.isNotEmpty()) ", extra=$extra" else ""}", e)
                }

                fun e(message: String, e: Throwable? = null, extra: Map<String, String> = mapOf()) = e(TAG, message, e, extra)
                // Unlike the other levels this returns Unit, not the Int from android.util.Log.
                fun e(tag: String, message: String, e: Throwable? = null, extra: Map<String, String> = mapOf()) {
                        val sentryEvent = SentryEvent()
                        sentryEvent.setTag("COMP", tag)
                        val msg = Message()
                        msg.message = message
                        sentryEvent.message = msg
                        sentryEvent.level = SentryLevel.ERROR
                        // The throwable is attached only when present, so Sentry shows a stack
                        // trace only for calls that pass one.
                        if(e != null)
                        sentryEvent.throwable = e
                        // The extra entries are added to the COMP tag set above.
                        for ((key, value) in extra) sentryEvent.setTag(key, value)

                        // The event is sent to Sentry before the local log line is written.
                        Sentry.captureEvent(sentryEvent);
                        android.util.Log.e(tag, "$message${if(extra.isNotEmpty()) ", extra=$extra" else ""}", e)
                }

                // Uses the runtime class of the owner, so a subclass instance gets the subclass
                // name. A new Log is created on every property access.
                operator fun getValue(classInstance: Any, property: KProperty<*>) = Log(classInstance::class.java.simpleName)
        }

        class LoggedException(msg: String, cause: Throwable?) : Exception(msg, cause);
}
