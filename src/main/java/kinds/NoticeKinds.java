/*
 * Builds the array {1, ..., count}; all(5) gives {1, 2, 3, 4, 5}, the kinds NoticeTexts knows.
 */
package kinds;

/** The session notice kinds 1..n, in order. */
public final class NoticeKinds {
    private NoticeKinds() {}

    public static int[] all(int count) {
        // A negative count throws NegativeArraySizeException; zero gives an empty array.
        int[] kinds = new int[count];
        for (int i = 0; i < count; i++) {
            kinds[i] = i + 1;
        }
        return kinds;
    }
}
