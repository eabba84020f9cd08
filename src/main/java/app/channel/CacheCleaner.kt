/*
 * Answers messages on a Flutter BasicMessageChannel by acting on the shared owner: type 0 reads an
 * instance id from the message, destroys the value looked up for it when that value is a q0, and
 * drops the id from d, while any other type clears b, c, d and f. Either path replies with a
 * one-element list holding null on success, or with errorReply's three-element list when a step
 * throws.
 */
package app.channel

import android.util.Log
import E1.a_2
import E1.e
import E1.q0
import io.flutter.plugin.common.BasicMessageChannel

class CacheCleaner(
    val owner: e,
    val type: Int,
) : BasicMessageChannel.MessageHandler<Any?> {
    override fun onMessage(
        message: Any?,
        reply: BasicMessageChannel.Reply<Any?>,
    ) {
        when (type) {
            0 -> {
                val cache = owner
                @Suppress("UNCHECKED_CAST")
                val args = message as List<Any?>
                // The message must be a list whose first entry is the id as a Long.
                val instanceIdArg = args[0] as Long
                var wrapped: List<Any?>
                try {
                    // f() runs before the lookup, and the id is removed from d even when the
                    // looked-up value is not a q0.
                    cache.f()
                    val retrieved = cache.e(instanceIdArg)
                    if (retrieved is q0) {
                        retrieved.destroy()
                    }
                    cache.d.remove(instanceIdArg)
                    wrapped = listOf(null)
                } catch (exception: Throwable) {
                    wrapped = errorReply(exception)
                }
                reply.reply(wrapped)
            }
            else -> {
                val cache = owner
                var wrapped: List<Any?>
                try {
                    cache.b.clear()
                    cache.c.clear()
                    cache.d.clear()
                    cache.f.clear()
                    wrapped = listOf(null)
                } catch (exception: Throwable) {
                    wrapped = errorReply(exception)
                }
                reply.reply(wrapped)
            }
        }
    }

    /**
     * An a_2 supplies its own three fields; any other Throwable becomes its simple class name, its
     * toString text, and its cause plus stack trace.
     */
    private fun errorReply(exception: Throwable): List<Any?> =
        if (exception is a_2) {
            listOf(exception.c, exception.d, exception.e)
        } else {
            listOf(
                exception.javaClass.simpleName,
                exception.toString(),
                "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception),
            )
        }
}
