// Stand-in for an unidentified library type (not served here); only held.
package app.endpoint;

public interface Source {
}
