// Stand-in for the Kotlin companion object of the MixedContentMode enum (R8-named; not served here).
package f1;

public final class a_2 {
}
