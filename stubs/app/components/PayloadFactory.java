// Stand-in for firebase-components' ComponentFactory (not served here).
package app.components;

public interface PayloadFactory {
    Object getPayload(PayloadContext context);
}
