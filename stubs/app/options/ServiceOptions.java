// Stand-in for firebase-components' registrar name retriever (not served here); only passed to a constructor.
package app.options;

public final class ServiceOptions {
}
