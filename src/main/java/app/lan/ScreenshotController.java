package app.lan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.webview.ArgumentReader;
import app.webview.BridgeException;
import io.flutter.plugin.common.MethodCall;
import app.webview.ScreenshotBridgeHandler;
import app.channel.CreateDocumentRequest;
import app.channel.BackgroundTask;
import app.channel2.ValidatedCallParser3;
import app.channel2.SetHelpers;
import io.flutter.plugin.common.BinaryMessenger;
import app.navigation.NavigationTarget;
import io.flutter.plugin.common.MethodChannel;
import app.screenshots.ScreenshotStore;
import app.screenshots.ScreenshotTask;

import com.rensania.app.rensania_mobile.MainActivity;

import java.net.URI;
import java.util.concurrent.Executor;

/**
 * Serves two roles, chosen by {@link #kind}: 0 launches the save-document picker for downloads,
 * 1 handles the recent-screenshots channel.
 */
public final class ScreenshotController implements AutoCloseable {
  /**
   * Request code passed to startActivityForResult, so the activity can tell the picker's result
   * apart from others.
   */
  private static final int RC_CREATE_DOCUMENT = 4202;

  /**
   * Action codes stored in NavigationTarget by parseNavigation and switched on in
   * handleNavigation.
   */
  private static final int ACTION_ENABLE = 1;
  private static final int ACTION_USE = 2;
  private static final int ACTION_PREVIEW = 3;
  private static final int ACTION_DISMISS = 4;

  /** Largest integer a JavaScript number holds exactly (2^53 - 1). */
  private static final long MAX_SCREENSHOT_ID = 9007199254740991L;

  private static final String EXPIRED_SCREENSHOT_MESSAGE =
      "这条截图提醒已失效，请等待新的截图或使用图片选择按钮";

  /**
   * Set by close; launchSaveDocument and showMessage stop doing work once it is true.
   */
  public boolean closed;
  /** Active session id (kind 1) or pending {@link CreateDocumentRequest} (kind 0). */
  public Object state;
  public final int kind;
  /** Screenshot channel (kind 1) or the hosting activity (kind 0). */
  public final Object host;
  /** Screenshot store (kind 1) or download permission preferences (kind 0). */
  public final Object storage;

  /**
   * Channel role: the store and the channel each get their own ScreenshotBridgeHandler over this
   * controller, and the channel handler is registered only after host and storage are assigned.
   */
  public ScreenshotController(MainActivity activity, BinaryMessenger messenger) {
    kind = 1;
    host = new MethodChannel(messenger, "rensania/recent-screenshots");
    storage = new ScreenshotStore(activity, activity.getSharedPreferences(
        "rensania_native_screenshots", Context.MODE_PRIVATE), new ScreenshotBridgeHandler(this));
    ((MethodChannel) host).setMethodCallHandler(new ScreenshotBridgeHandler(this));
  }

  /**
   * A repeat call with the active id only answers null. A new id first deactivates and syncs the
   * store for the previous session, if there is one. It then installs the new id and, unless the
   * store is closed, reactivates the store under a new generation.
   */
  public void startSession(MethodCall call, MethodChannel.Result result)
      throws BridgeException {
    ScreenshotStore store = (ScreenshotStore) storage;
    long sessionId = ValidatedCallParser3.parseCall(call, SetHelpers.singletonSet("sessionId")).requireSessionId();
    Long activeSessionId = (Long) state;
    if (activeSessionId == null || activeSessionId.longValue() != sessionId) {
      // On the first start there is no previous session, so this teardown is skipped.
      if ((Long) state != null) {
        store.generation++;
        store.active = false;
        store.enableRequested = false;
        store.pendingId = -1L;
        store.syncState();
      }
      state = sessionId;
      if (!store.closed) {
        store.generation++;
        store.active = true;
        store.enableRequested = false;
        store.pendingId = -1L;
      }
      result.success(null);
      return;
    }
    result.success(null);
  }

  /**
   * Answers FALSE and changes nothing when the id is not the active one, e.g. a page ending after
   * another page started a session; otherwise it clears state, deactivates and syncs the store,
   * and answers TRUE.
   */
  public void endSession(MethodCall call, MethodChannel.Result result)
      throws BridgeException {
    long sessionId = ValidatedCallParser3.parseCall(call, SetHelpers.singletonSet("sessionId")).requireSessionId();
    Long activeSessionId = (Long) state;
    if (activeSessionId == null || activeSessionId.longValue() != sessionId) {
      result.success(Boolean.FALSE);
      return;
    }
    state = null;
    ScreenshotStore store = (ScreenshotStore) storage;
    store.generation++;
    store.active = false;
    store.enableRequested = false;
    store.pendingId = -1L;
    store.syncState();
    result.success(Boolean.TRUE);
  }

  @Override public final void close() {
    switch (kind) {
      case 0:
        // The picker role has no channel or store to release; clearing state drops any pending
        // save request.
        closed = true;
        state = null;
        return;
      default:
        // The guard makes a second close do nothing, so the handler is detached and the store
        // closed only once.
        if (!closed) {
          closed = true;
          state = null;
          ((MethodChannel) host).setMethodCallHandler(null);
          ((ScreenshotStore) storage).close();
        }
        return;
    }
  }

  /**
   * Checks run in this order: session id, url type, url length of 1 to 512, then URL shape. Each
   * failure throws a BridgeException with its own code. Once the URL parses, the call answers TRUE
   * even when the action turns out to do nothing.
   */
  public void handleNavigation(MethodCall call, MethodChannel.Result result)
      throws BridgeException {
    ArgumentReader params = ValidatedCallParser3.parseCall(call, SetHelpers.setOf(new String[]{"sessionId", "url"}));
    long sessionId = params.requireSessionId();
    Long activeSessionId = (Long) state;
    if (activeSessionId == null || activeSessionId.longValue() != sessionId) {
      throw new BridgeException("stale_page", "截图操作来自已关闭的聊天页面。");
    }
    ScreenshotStore store = (ScreenshotStore) storage;
    Object urlValue = params.args.get("url");
    String rawUrl = urlValue instanceof String ? (String) urlValue : null;
    if (rawUrl == null) {
      throw new BridgeException("invalid_arguments", "url 必须是字符串。");
    }
    if (rawUrl.length() == 0 || rawUrl.length() > 512) {
      throw new BridgeException("invalid_arguments", "url 长度无效。");
    }
    Executor executor = store.executor;
    NavigationTarget navigation = parseNavigation(rawUrl);
    if (navigation == null) {
      throw new BridgeException("unsupported_navigation", "截图操作地址无效。");
    }
    long screenshotId = navigation.screenshotId;
    switch (navigation.action) {
      case ACTION_ENABLE:
        // Enable is ignored while the store is closed or inactive, but the call still succeeds.
        if (!store.closed && store.active) {
          store.enableRequested = true;
          store.requestEnable();
        }
        break;
      case ACTION_USE:
        // Use and preview run a ScreenshotTask on the store's executor, stamped with the current
        // generation; they differ in the tag string and the final flag. A screenshot that is no
        // longer current shows the expired hint instead.
        if (!store.isCurrent(screenshotId)) {
          store.showHint(EXPIRED_SCREENSHOT_MESSAGE, 0);
        } else {
          int generation = store.generation;
          executor.execute(new ScreenshotTask(store, screenshotId, generation,
              "rensania:android-screenshot-image", true));
        }
        break;
      case ACTION_PREVIEW:
        if (!store.isCurrent(screenshotId)) {
          store.showHint(EXPIRED_SCREENSHOT_MESSAGE, 0);
        } else {
          int generation = store.generation;
          executor.execute(new ScreenshotTask(store, screenshotId, generation,
              "rensania:android-screenshot-preview", false));
        }
        break;
      case ACTION_DISMISS:
        // Only the current screenshot can be dismissed; any other id shows the same expired hint.
        if (store.isCurrent(screenshotId)) {
          store.dismiss(screenshotId);
        } else {
          store.showHint(EXPIRED_SCREENSHOT_MESSAGE, 0);
        }
        break;
    }
    result.success(Boolean.TRUE);
  }

  /**
   * Accepts rensania://screenshots/enable and rensania://screenshots/{use|preview|dismiss}/{id};
   * returns null for anything else.
   */
  private static NavigationTarget parseNavigation(String rawUrl) {
    try {
      URI uri = new URI(rawUrl);
      if (!"rensania".equals(uri.getScheme()) || !"screenshots".equals(uri.getHost())
          || uri.getRawUserInfo() != null) {
        return null;
      }
      if (uri.getPort() != -1 || uri.getRawQuery() != null || uri.getRawFragment() != null) {
        return null;
      }
      String rawPath = uri.getRawPath();
      // /enable is matched before the path-shape checks and carries id -1, which handleNavigation
      // does not read for that action.
      if ("/enable".equals(rawPath)) {
        return new NavigationTarget(-1L, ACTION_ENABLE);
      }
      if (rawPath == null || !rawPath.startsWith("/") || rawPath.endsWith("/")) {
        return null;
      }
      // For example, /use/42 splits into use and 42. The -1 limit keeps empty segments, so
      // /use//42 yields three segments and is rejected.
      String[] segments = rawPath.substring(1).split("/", -1);
      if (segments.length != 2) {
        return null;
      }
      int action;
      switch (segments[0]) {
        case "use":
          action = ACTION_USE;
          break;
        case "preview":
          action = ACTION_PREVIEW;
          break;
        case "dismiss":
          action = ACTION_DISMISS;
          break;
        default:
          return null;
      }
      String idText = segments[1];
      long screenshotId = -1L;
      // Only plain positive decimals without leading zeros are accepted.
      idCheck:
      if (!idText.isEmpty() && (idText.length() <= 1 || idText.charAt(0) != '0')) {
        for (int index = 0; index < idText.length(); index++) {
          char digit = idText.charAt(index);
          if (digit < '0' || digit > '9') {
            break idCheck;
          }
        }
        try {
          long parsed = Long.parseLong(idText);
          if (parsed > 0L && parsed <= MAX_SCREENSHOT_ID) {
            screenshotId = parsed;
          }
        } catch (NumberFormatException ignored) {
        }
      }
      if (screenshotId >= 0L) {
        return new NavigationTarget(screenshotId, action);
      }
    } catch (Exception ignored) {
    }
    return null;
  }

  /**
   * Picker role only: it does nothing without a pending request or after close. If no activity can
   * handle the intent, startActivityForResult throws, the request is dropped and a message is
   * shown.
   */
  public void launchSaveDocument() {
    CreateDocumentRequest request = (CreateDocumentRequest) state;
    if (request == null || closed) return;

    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType(request.mimeType);
    intent.putExtra(Intent.EXTRA_TITLE, request.title);
    try {
      ((Activity) host).startActivityForResult(intent, RC_CREATE_DOCUMENT);
    } catch (RuntimeException ignored) {
      state = null;
      showMessage("当前系统没有可用的文件保存位置");
    }
  }

  public void showMessage(String message) {
    // Messages are dropped after close; otherwise the text is handed to the UI thread inside a
    // BackgroundTask.
    if (closed) return;
    ((Activity) host).runOnUiThread(new BackgroundTask(this, 4, message));
  }

  /**
   * Picker role: host is the activity and storage holds the download-permission preferences. state
   * starts null, so launchSaveDocument does nothing until a request is stored there.
   */
  public ScreenshotController(MainActivity activity) {
    kind = 0;
    host = activity;
    storage = activity.getSharedPreferences("rensania-download-permissions", Context.MODE_PRIVATE);
  }
}
