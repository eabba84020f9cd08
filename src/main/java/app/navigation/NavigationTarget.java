/*
 * Immutable pair produced when a screenshots deep link is parsed: the action code and the targeted
 * screenshot id.
 */
package app.navigation;

/**
 * A parsed rensania://screenshots/... address: the action (ScreenshotController's ACTION_* codes)
 * and the screenshot id it names (-1 for enable, which names none).
 */
public final class NavigationTarget {
    public final long screenshotId;
    public final int action;

    public NavigationTarget(long screenshotId, int action) {
        this.screenshotId = screenshotId;
        this.action = action;
    }
}
