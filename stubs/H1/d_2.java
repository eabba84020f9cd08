// Stand-in for kotlin.Result.Failure (see H1.e): the value of a failed result.
package H1;

public final class d_2 {
    public final Throwable exception;

    public d_2(Throwable exception) {
        this.exception = exception;
    }
}
