package app.webview

import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import app.channel.ChannelHandler
import app.channel2.OriginUtils
import app.channel2.ValidatedCallParser2 as ValidatedCallParser
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result as ReplyCallback
import io.flutter.plugins.webviewflutter.WebViewFlutterAndroidExternalApi
import com.rensania.app.rensania_mobile.MainActivity
import java.util.concurrent.Executors

/**
 * Owns one method channel and at most one attached WebView session. The generation counter,
 * currentSession and pendingCallback together decide whether a queued clipboard read still belongs
 * to the live page.
 */
class ClipboardImageBridge(
    @JvmField val activity: MainActivity,
    private val engine: FlutterEngine,
    messenger: BinaryMessenger,
) : AutoCloseable {
    private val channel = MethodChannel(messenger, "rensania/native-web-actions")
    private val clipboardManager = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    @JvmField val imageSource = ClipboardImageReader(activity.contentResolver)
    @JvmField val listenerRegistry = BridgeResource()
    /**
     * A single worker thread runs clipboard image tasks one after another, off the calling thread;
     * close stops it with shutdownNow.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Bumped on every connect, session close and bridge close, and a read captures the value when
     * it is submitted. Example: a read captures 3, closeSession makes it 4, and isCurrent(3, ...)
     * then returns false.
     */
    private var generation: Long = 0L
    @JvmField var closed = false
    @JvmField var currentSession: Attachment? = null
    /**
     * Reply of the single read in flight; while non-null, another read is refused with
     * paste_in_progress.
     */
    @JvmField var pendingCallback: ReplyCallback? = null

    init {
        channel.setMethodCallHandler(ChannelHandler(11, this))
    }

    @Throws(BridgeException::class)
    fun connectWebView(call: MethodCall, callback: ReplyCallback) {
        // Only these three keys are accepted, and both ids must be positive longs.
        val parser = ValidatedCallParser.parseCall(call, setOf("sessionId", "webViewIdentifier", "trustedOrigin"))
        val sessionId = parser.requirePositiveLong("sessionId")
        val webViewIdentifier = parser.requirePositiveLong("webViewIdentifier")
        val trustedOrigin = parser.args["trustedOrigin"] as? String
            ?: throw BridgeException("invalid_arguments", "trustedOrigin 必须是规范线路 Origin。")
        // The origin must parse and also equal its own parsed form, so a differently written
        // origin fails with the same error as an unparsable one.
        val validatedOrigin = try {
            OriginUtils.parseOrigin(trustedOrigin, true)
        } catch (_: IllegalArgumentException) {
            throw BridgeException("invalid_arguments", "trustedOrigin 必须是规范线路 Origin。")
        }
        if (validatedOrigin != trustedOrigin) {
            throw BridgeException("invalid_arguments", "trustedOrigin 必须是规范线路 Origin。")
        }
        // Fails with webview_unavailable when this engine has no WebView under that id.
        val webView = WebViewFlutterAndroidExternalApi.getWebView(engine, webViewIdentifier) ?: throw BridgeException(
            "webview_unavailable",
            "无法连接当前聊天页面的原生操作服务。",
        )
        // A read still pending for the previous page is answered with stale_page before the
        // session is replaced, so its reply is not left hanging.
        pendingCallback?.error(
            "stale_page",
            "剪贴板图片操作来自已关闭的聊天页面。",
            null,
        )
        pendingCallback = null

        // Detach quote listener from previous WebView if any
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            (listenerRegistry.delegate as SelectionQuoteController?)?.detach()
        }
        // The generation is bumped before the session is swapped, which invalidates any task still
        // running for the old page.
        generation += 1
        val currentGeneration = generation
        currentSession = Attachment(sessionId, webView)

        var quoteSupported = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val controller = listenerRegistry.delegate as SelectionQuoteController?
            if (controller != null) {
                controller.detach()
                // Quote support is offered only when a controller already exists and WebView
                // supports web message listeners; otherwise the feature list omits it.
                if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                    val state = AttachmentState()
                    try {
                        // The listener accepts messages only from the validated origin and is
                        // bound to this session id and generation.
                        WebViewCompat.addWebMessageListener(
                            webView,
                            "RensaNiaSelectionQuote",
                            setOf(validatedOrigin),
                            // The web message adapter (plugin.bridge.ChannelHandler) handles its messages.
                            plugin.bridge.ChannelHandler(21, QuoteListener(controller, sessionId, currentGeneration, webView, state)),
                        )
                        controller.attachment =
                            WebViewAttachment(sessionId, currentGeneration, webView, state)
                        quoteSupported = true
                    } catch (_: RuntimeException) {
                        SelectionQuoteController.removeQuoteListener(webView)
                        quoteSupported = false
                    }
                }
            }
        }

        // The clipboard image feature is always reported; without quote support the reply is a
        // one-element list.
        val features = buildList {
            add("CCRemoteAndroidClipboardImage/1")
            if (quoteSupported) add("CCRemoteAndroidSelectionQuote/1")
        }
        callback.success(features)
    }

    @Throws(BridgeException::class)
    fun closeSession(call: MethodCall, callback: ReplyCallback) {
        val sessionId = ValidatedCallParser.parseCall(call, setOf("sessionId")).requirePositiveLong("sessionId")
        val session = currentSession
        // A missing or mismatched session gets false rather than an error, so a late or repeated
        // close does not fail.
        if (session == null || session.sessionId != sessionId) {
            callback.success(false)
            return
        }
        pendingCallback?.error("stale_page", "剪贴板图片操作来自已关闭的聊天页面。", null)
        pendingCallback = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            (listenerRegistry.delegate as SelectionQuoteController?)?.detach()
        }
        // Invalidates reads already queued, even though their reply was cleared above.
        generation += 1
        currentSession = null
        callback.success(true)
    }

    @Throws(BridgeException::class)
    fun readClipboardImage(call: MethodCall, callback: ReplyCallback) {
        val sessionId = ValidatedCallParser.parseCall(call, setOf("sessionId")).requirePositiveLong("sessionId")
        val session = currentSession
        // Reads are accepted only for the current session id.
        if (session == null || session.sessionId != sessionId) {
            throw BridgeException(
                "stale_page",
                "剪贴板图片操作来自已关闭的聊天页面。",
            )
        }
        if (pendingCallback != null) {
            throw BridgeException("paste_in_progress", "正在读取上一张剪贴板图片，请稍候。")
        }
        // A SecurityException from the clipboard is treated like an empty clipboard and reported
        // as clipboard_image_missing.
        val clip = try {
            clipboardManager.primaryClip
        } catch (_: SecurityException) {
            null
        } ?: throw BridgeException("clipboard_image_missing", "剪贴板里没有可粘贴的 PNG、JPEG 或 WebP 图片。")
        // The generation, reply and session are passed to the task so it can later check them with
        // isCurrent.
        val currentGeneration = generation
        // Set before execute so that a second call already sees a read in progress.
        pendingCallback = callback
        executor.execute(
            ClipboardImageTask(this, clip, currentGeneration, callback, session),
        )
    }

    override fun close() {
        // A second close returns at once.
        if (closed) return
        closed = true
        generation += 1
        currentSession = null
        pendingCallback?.error("bridge_closed", "原生网页操作服务已关闭。", null)
        pendingCallback = null
        listenerRegistry.close()
        // Removing the handler stops further channel calls from reaching this object.
        channel.setMethodCallHandler(null)
        executor.shutdownNow()
    }

    /**
     * True only while the bridge is open and the generation, pending reply and session are all
     * unchanged since the read was submitted. Reply and session are compared by identity, so an
     * equal but new object does not match.
     */
    fun isCurrent(
        expectedGeneration: Long,
        expectedCallback: ReplyCallback,
        expectedSession: Attachment,
    ): Boolean =
        !closed &&
            generation == expectedGeneration &&
            pendingCallback === expectedCallback &&
            currentSession === expectedSession

}
