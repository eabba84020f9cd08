// Stand-in for firebase-components' ComponentContainer (not served here); only a parameter type.
package app.components;

public interface PayloadContext {
}
