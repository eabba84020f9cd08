// Stand-in for datatransport's wall-time clock (not served here); only constructed.
package app.support;

public final class SupportBridge {
}
