// Stand-in for an unidentified library type (not served here): a sink that objects are dispatched to.
package app.sink;

public interface Delegate extends Sink {
}
