// Stand-in for androidx.work's WorkManagerImpl (not served here; R8 name); only a type.
package T;

public abstract class s_2 {
}
