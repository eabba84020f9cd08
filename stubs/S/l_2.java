// Stand-in for androidx.work's WorkerParameters.RuntimeExtras (not served here; R8 name); only passed on.
package S;

public final class l_2 {
}
