// Stand-in for androidx.lifecycle's Lifecycle.Event (not served here; R8 name).
package androidx.lifecycle;

public enum e {
    ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY, ON_ANY
}
