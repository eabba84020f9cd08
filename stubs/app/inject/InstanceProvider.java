// Stand-in for javax.inject's Provider (not served here).
package app.inject;

public interface InstanceProvider {
    Object get();
}
