package app.webview;

/** An event of the active route sent to Dart: RouteStatusEvent or RouteReadyEvent. */
public interface RouteEvent {
}
