// Stand-in for an R8-named library class (not served here): the OverScrollMode enum's Kotlin
// companion object, and the item ComponentFactory adds to its list; neither uses any member.
package i1;

public final class a_2 {
}
