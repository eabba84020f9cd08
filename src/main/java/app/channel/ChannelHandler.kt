/*
 * Holds one class, ChannelHandler, which serves as the callback for several Flutter, Android and
 * SQLite interfaces, with type and the runtime class of target choosing the behaviour. Each
 * override casts target to the class it expects, so a handler must be built with a target that
 * matches the callback it is registered as. onMethodCall routes on type: type 7 answers a
 * directory query, types 8 to 11 forward to bridge objects behind a shared closed check and error
 * mapping, and any other type opens the system file picker. reply routes types 0 and 1 to
 * pigeon-style error reporting and any other type to a key-event "handled" flag.
 * updateDownloadProgress turns byte counts into a throttled progress notification while holding
 * the DownloadTask's lock.
 */
package app.channel

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import android.view.View
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper
import app.lan.DownloadTask
import app.webview.BridgeException
import app.webview.ClipboardImageBridge
import webview.NotificationHandler
import webview.DownloadController
import webview.MicrophonePermissionHandler
import app.webview.RouteArgumentException
import app.webview.WebFileSelectionRequest
import app.webview.WebFileSelector
import com.rensania.app.rensania_mobile.MainActivity
import E1.j_2
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.util.ViewUtils
import java.io.File
import kotlin.math.roundToLong
import org.json.JSONException
import org.json.JSONObject

/**
 * Within this many milliseconds of the last post, an unchanged percentage is not posted again.
 */
private const val PROGRESS_UPDATE_INTERVAL_MS = 1000L

/**
 * Within this many milliseconds of the last post, even a changed percentage is held back.
 */
private const val PROGRESS_FORCE_INTERVAL_MS = 250L

/**
 * Request code that startActivityForResult attaches to the file-picker launch.
 */
private const val FILE_SELECTION_REQUEST_CODE = 5105

/**
 * Shared callback target; [type] selects the behaviour applied to [target].
 */
class ChannelHandler(
    val type: Int,
    val target: Any,
) : ViewUtils.ViewSelector,
    SupportSQLiteOpenHelper.Factory,
    BasicMessageChannel.Reply<Any?>,
    MethodForwardTarget,
    MethodChannel.MethodCallHandler,
    BasicMessageChannel.MessageHandler<Any?> {
    /**
     * Types 0 to 5: the WebChromeClient host handlers WebChromeClientApi.setUp registers; target is
     * the WebChromeClient API (ChannelApi), which answers with the pigeon reply list.
     */
    override fun onMessage(
        message: Any?,
        reply: BasicMessageChannel.Reply<Any?>,
    ) {
        // The list returned by ChannelApi.handle goes back to Flutter unchanged.
        @Suppress("UNCHECKED_CAST")
        reply.reply((target as ChannelApi).handle(type, message as List<Any?>))
    }

    /**
     * Returns true when the view is an instance of any class in the target array; an empty array
     * matches nothing.
     */
    override fun select(view: View): Boolean {
        @Suppress("UNCHECKED_CAST")
        val classes = target as Array<out Class<out View>>
        return classes.any { it.isInstance(view) }
    }

    /**
     * The target must be a Context, and the configuration must carry a non-empty name, or require
     * throws IllegalArgumentException before any helper is built.
     */
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
        val context = target as Context
        val name = configuration.name
        val callback = configuration.callback

        require(
            !name.isNullOrEmpty(),
        ) {
            "Must set a non-null database name to a configuration " +
                "that uses the no backup directory."
        }
        return FrameworkSQLiteOpenHelper(
            context,
            name,
            callback,
            true,
            true,
        )
    }

    /**
     * Every read and write of the task's progress fields happens inside synchronized(request), so
     * concurrent callers cannot interleave between the throttle check and the update.
     */
    fun updateDownloadProgress(
        received: Long,
        total: Long,
    ) {
        val request = target as DownloadTask
        synchronized(request) {
            // Received and total must both be non-negative with received not above total; total 0
            // is only accepted with received 0.
            require(
                received >= 0L &&
                    total >= 0L &&
                    received <= total,
            ) { "Invalid download progress" }

            // A zero total counts as complete. Otherwise the share is rounded to the nearest
            // percent and capped at 100, so 512 of 1024 bytes gives 50 and 1023 of 1024 gives 100.
            val progress =
                if (total == 0L) {
                    100
                } else {
                    minOf(
                        100L,
                        (received * 100.0 / total).roundToLong(),
                    ).toInt()
                }

            val now =
                SystemClock.elapsedRealtime()

            // httpStatus holds the last posted percentage here, and lastUpdate holds the
            // elapsedRealtime of that post.
            val lastProgress = request.httpStatus
            val lastUpdate = request.lastUpdate

            // Skips only when the result is below 100, a percentage was posted before, and that
            // post is under 1000 ms old, and either the percentage is unchanged or the post is
            // under 250 ms old. With a last post 300 ms ago, a move from 40 to 41 is posted but a
            // repeated 40 is not. A negative stored value forces a post.
            if (
                progress != 100 &&
                lastProgress >= 0 &&
                now - lastUpdate <
                PROGRESS_UPDATE_INTERVAL_MS &&
                (
                    progress == lastProgress ||
                        now - lastUpdate <
                        PROGRESS_FORCE_INTERVAL_MS
                    )
            ) {
                return
            }

            // The throttle state is updated before the notification is known to be live, so a
            // dropped post still counts as the last update.
            request.httpStatus = progress
            request.lastUpdate = now

            val service = request.service
            val activeRequest = request.task

            val id = activeRequest.notificationId

            val notification =
                service.buildProgressNotification(
                    activeRequest,
                    progress,
                    received,
                    total,
                )

            // service.lock guards activeNotifications; the entry is replaced only if its id is
            // still present, and a missing id means nothing is posted.
            synchronized(service.lock) {
                if (
                    !service.activeNotifications
                        .containsKey(id)
                ) {
                    return
                }

                service.activeNotifications[id] =
                    notification
            }

            // notify runs outside service.lock but still inside the task's lock.
            try {
                service.notificationManager.notify(
                    id,
                    notification,
                )
            } catch (exception: SecurityException) {
                // The notification is left as it was.
            }
        }
    }

    /**
     * The target is invoked as a one-argument function, and its return value is discarded.
     */
    override fun forward(message: Any?) {
        (target as (Any?) -> Any?).invoke(message)
    }

    override fun reply(message: Any?) {
        // The reply's shape decides the outcome: a list longer than one element is treated as an
        // error, a list of zero or one element is treated as success and does nothing, and
        // anything that is not a list reports a channel-error.
        when (type) {
            0 -> {
                val instance = (target as j_2).d
                if (message is List<*>) {
                    if (message.size > 1) {
                        // The first three list entries become an E1.a_2, with the third allowed to
                        // be null, and it is passed to A.a_2.m together with the class name and
                        // the target's d value.
                        A.a_2.m(
                            E1.a_2(
                                message[0] as String,
                                message[1] as String,
                                message[2] as String?,
                            ),
                            "WebViewPoint",
                            instance,
                        )
                    }
                } else {
                    A.a_2.q(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewPoint.pigeon_newInstance'.",
                        "",
                        "WebViewPoint",
                        instance,
                    )
                }
            }
            // Same handling as type 0, for the X509Certificate class name and channel.
            1 -> {
                val instance = (target as j_2).d
                if (message is List<*>) {
                    if (message.size > 1) {
                        A.a_2.m(
                            E1.a_2(
                                message[0] as String,
                                message[1] as String,
                                message[2] as String?,
                            ),
                            "X509Certificate",
                            instance,
                        )
                    }
                } else {
                    A.a_2.q(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.X509Certificate.pigeon_newInstance'.",
                        "",
                        "X509Certificate",
                        instance,
                    )
                }
            }
            else -> {
                // The target is another ChannelHandler whose own target receives the result.
                val t = target as ChannelHandler
                // consumed stays false when the message is null or its "handled" field cannot be
                // read as a boolean; a JSON failure is logged and not rethrown.
                var consumed = false
                if (message != null) {
                    try {
                        val handled = message as JSONObject
                        consumed = handled.getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e(
                            "KeyEventChannel",
                            "Unable to unpack JSON message: $e",
                        )
                    }
                }
                val handler = t.target as C0.F_2
                handler.a(consumed)
            }
        }
    }

    /**
     * Every branch ends by answering result once: with success, error, notImplemented, or by
     * passing it to a handler method.
     */
    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        when (type) {
            7 -> {
                val activity = target as MainActivity

                // Only a "directory" call with no arguments is answered, with the absolute path of
                // a "client" folder under the activity's no-backup files directory.
                if (call.method == "directory" && call.arguments == null) {
                    result.success(
                        File(activity.noBackupFilesDir, "client").absolutePath,
                    )
                } else {
                    result.notImplemented()
                }
            }
            8 -> {
                val handler = target as MicrophonePermissionHandler

                // A closed handler gets a bridge_closed error before the method name is even
                // checked.
                if (handler.closed) {
                    result.error(
                        "bridge_closed",
                        "麦克风权限服务已关闭。",
                        null,
                    )

                    return
                }

                try {
                    when (call.method) {
                        "request" -> {
                            handler.request(
                                call,
                                result,
                            )
                        }

                        "detach" -> {
                            handler.detach(
                                call,
                                result,
                            )
                        }

                        "attach" -> {
                            handler.attach(
                                call,
                                result,
                            )
                        }

                        else -> {
                            result.notImplemented()
                        }
                    }
                } catch (exception: BridgeException) {
                    result.error(
                        exception.code,
                        exception.message,
                        null,
                    )
                } catch (exception: RuntimeException) {
                    result.error(
                        "microphone_permission_failed",
                        "麦克风权限操作失败。",
                        null,
                    )
                }
            }
            9 -> {
                val handler = target as NotificationHandler

                if (handler.closed) {
                    result.error(
                        "bridge_closed",
                        "后台发送和会话通知服务已关闭。",
                        null,
                    )

                    return
                }

                try {
                    when (call.method) {
                        "attach" -> {
                            handler.attach(
                                call,
                                result,
                            )
                        }

                        "detach" -> {
                            handler.detach(
                                call,
                                result,
                            )
                        }

                        "pageReady" -> {
                            handler.pageReady(
                                call,
                                result,
                            )
                        }

                        "launchHandlerReady" -> {
                            handler.markLaunchHandlerReady(
                                call,
                                result,
                            )
                        }

                        "navigate" -> {
                            handler.navigate(
                                call,
                                result,
                            )
                        }

                        else -> {
                            result.notImplemented()
                        }
                    }
                } catch (exception: BridgeException) {
                    result.error(
                        exception.code,
                        exception.message,
                        null,
                    )
                } catch (exception: IllegalArgumentException) {
                    result.error(
                        "invalid_arguments",
                        "后台发送和会话通知参数无效。",
                        null,
                    )
                } catch (exception: RuntimeException) {
                    result.error(
                        "native_conversation_failed",
                        "无法连接后台发送和会话通知服务。",
                        null,
                    )
                }
            }
            10 -> {
                val handler = target as DownloadController

                if (handler.closed) {
                    result.error(
                        "bridge_closed",
                        "原生下载服务已关闭。",
                        null,
                    )

                    return
                }

                try {
                    when (call.method) {
                        "attach" -> {
                            handler.connectWebView(
                                call,
                                result,
                            )
                        }

                        "detach" -> {
                            handler.closeSession(
                                call,
                                result,
                            )
                        }

                        else -> {
                            result.notImplemented()
                        }
                    }
                } catch (exception: BridgeException) {
                    result.error(
                        exception.code,
                        exception.message,
                        null,
                    )
                } catch (exception: RuntimeException) {
                    result.error(
                        "native_download_failed",
                        "无法连接当前页面的原生下载服务。",
                        null,
                    )
                }
            }
            11 -> {
                val handler = target as ClipboardImageBridge

                if (handler.closed) {
                    result.error(
                        "bridge_closed",
                        "原生网页操作服务已关闭。",
                        null,
                    )
                    return
                }

                try {
                    when (call.method) {
                        "attach" -> handler.connectWebView(call, result)
                        "detach" -> handler.closeSession(call, result)
                        "pasteClipboardImage" -> handler.readClipboardImage(
                            call,
                            result,
                        )

                        else -> {
                            result.notImplemented()
                        }
                    }
                } catch (exception: BridgeException) {
                    result.error(
                        exception.code,
                        exception.message,
                        null,
                    )
                } catch (exception: RuntimeException) {
                    result.error(
                        "native_web_action_failed",
                        "原生网页操作失败。",
                        null,
                    )
                }
            }
            else -> {
                val selector = target as WebFileSelector

                // Unlike the other bridges, the method name is checked before closed, so a call
                // other than "select" gets notImplemented even after the selector is closed.
                if (call.method != "select") {
                    result.notImplemented()
                    return
                }

                if (selector.closed) {
                    result.error(
                        "bridge_closed",
                        "文件选择服务已关闭。",
                        null,
                    )
                    return
                }

                try {
                    val request =
                        WebFileSelectionRequest.parseFilePick(
                            call,
                        )

                    val acceptTypes =
                        request.acceptTypes

                    val allowMultiple =
                        request.allowMultiple

                    if (request.capture) {
                        throw RouteArgumentException(
                            "capture_unsupported",
                            "当前开发版尚未支持从网页直接拍摄文件。",
                        )
                    }

                    // A non-null selector.reply means an earlier pick is still pending, and only
                    // one pick may run at a time.
                    if (selector.reply != null) {
                        throw RouteArgumentException(
                            "selection_in_progress",
                            "另一个文件选择操作正在进行。",
                        )
                    }

                    // Builds an ACTION_OPEN_DOCUMENT intent limited to openable content, with the
                    // type from toAcceptFilter and multiple selection as requested.
                    val intent = Intent(
                        Intent.ACTION_OPEN_DOCUMENT,
                    ).apply {
                        addCategory(
                            Intent.CATEGORY_OPENABLE,
                        )

                        setType(
                            request.toAcceptFilter(),
                        )

                        putExtra(
                            Intent.EXTRA_ALLOW_MULTIPLE,
                            allowMultiple,
                        )

                        // The extra MIME list is added only for two or more accept types; a single
                        // type is already carried by setType.
                        if (
                            acceptTypes.size > 1
                        ) {
                            putExtra(
                                Intent.EXTRA_MIME_TYPES,
                                acceptTypes.toTypedArray(),
                            )
                        }

                        addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION,
                        )
                    }

                    // The result is stored and not answered here, and it stays pending in
                    // selector.reply. It must be stored before the picker starts, so that the
                    // result of the launch can find it.
                    selector.reply =
                        result

                    selector.active = allowMultiple

                    try {
                        selector.activity
                            .startActivityForResult(
                                intent,
                                FILE_SELECTION_REQUEST_CODE,
                            )
                    } catch (exception: RuntimeException) {
                        // Undoes the stored state so that a later select is not refused as
                        // selection_in_progress.
                        selector.reply = null
                        selector.active = false

                        result.error(
                            "file_selector_unavailable",
                            "无法打开系统文件选择器。",
                            null,
                        )
                    }
                } catch (exception: RouteArgumentException) {
                    // Argument errors from parsing, capture requests and a pending selection all
                    // end here with their own code and message.
                    result.error(
                        exception.code,
                        exception.message,
                        null,
                    )
                }
            }
        }
    }
}
