/*
 * Computes the last value a stepped integer range reaches, for either step direction.
 */
package app.channel2;

public abstract class ProgressionUtils {
    // Last value reached from start towards end with the given non-zero step.
    public static final int lastInProgression(int start, int end, int step) {
        if (step > 0) {
            // An empty or single-point range returns end as is.
            if (start >= end) {
                return end;
            }
            // Remainders are shifted into [0, step) so that negative values work; for start 0, end
            // 10, step 3: endMod 1, startMod 0, diff 1, result 9.
            int endMod = end % step;
            if (endMod < 0) {
                endMod += step;
            }
            int startMod = start % step;
            if (startMod < 0) {
                startMod += step;
            }
            int diff = (endMod - startMod) % step;
            if (diff < 0) {
                diff += step;
            }
            return end - diff;
        }
        // Only a zero step reaches this line.
        if (step >= 0) {
            throw new IllegalArgumentException("Step is zero.");
        }
        if (start <= end) {
            return end;
        }
        int absStep = -step;
        int startMod2 = start % absStep;
        if (startMod2 < 0) {
            startMod2 += absStep;
        }
        int endMod2 = end % absStep;
        if (endMod2 < 0) {
            endMod2 += absStep;
        }
        // For start 10, end 1, step -3: startMod 1, endMod 1, diff2 0, so the result is 1.
        int diff2 = (startMod2 - endMod2) % absStep;
        if (diff2 < 0) {
            diff2 += absStep;
        }
        return end + diff2;
    }
}
