// Stand-in for javax.inject's Provider of a Context (not served here).
package app.inject;

public interface ValueProvider {
    Object get();
}
