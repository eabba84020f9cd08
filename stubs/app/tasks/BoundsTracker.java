// Stand-in for the Flutter embedding's TextInputPlugin MinMax (not served here): widens [minX, maxX, minY, maxY]
// with points mapped through a column-major 4x4 transform.
package app.tasks;

public final class BoundsTracker {
    public final boolean affine;
    public final double[] matrix;
    public final double[] minMax;

    public BoundsTracker(boolean affine, double[] matrix, double[] minMax) {
        this.affine = affine;
        this.matrix = matrix;
        this.minMax = minMax;
    }

    public void include(double x, double y) {
        double w = affine ? 1.0 : 1.0 / (matrix[3] * x + matrix[7] * y + matrix[15]);
        double tx = (matrix[0] * x + matrix[4] * y + matrix[12]) * w;
        double ty = (matrix[1] * x + matrix[5] * y + matrix[13]) * w;
        if (tx < minMax[0]) {
            minMax[0] = tx;
        } else if (tx > minMax[1]) {
            minMax[1] = tx;
        }
        if (ty < minMax[2]) {
            minMax[2] = ty;
        } else if (ty > minMax[3]) {
            minMax[3] = ty;
        }
    }
}
