// Stand-in for an unidentified library adapter interface (not served here).
package app.sink;

public interface Sink {
    Sink getDelegate();

    void dispatch(Object value);
}
