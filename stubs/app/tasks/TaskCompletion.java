// Stand-in for a Play services / ML Kit task holder (not served here) whose owner activity finishes on success.
package app.tasks;

import android.app.Activity;

public final class TaskCompletion {
    public Activity owner;
}
