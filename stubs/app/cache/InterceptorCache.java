// Stand-in for datatransport's uptime clock (not served here); only constructed.
package app.cache;

public final class InterceptorCache {
}
