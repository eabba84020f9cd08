// Stand-in for an unidentified library adapter interface (not served here).
package app.endpoint;

public interface Endpoint {
    Source getSource();
}
