// Stand-in for javax.inject's Provider (not served here).
package app.factory;

public interface InstanceFactory {
    Object get();
}
