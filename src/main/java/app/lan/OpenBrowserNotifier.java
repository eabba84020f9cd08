/*
 * Callback interface that receives a chosen origin together with its route code.
 */
package app.lan;

/** Publishes the origin the page should load and its route (1 = LAN, 2 = gateway). */
public interface OpenBrowserNotifier {
    void open(String url, int route);
}
