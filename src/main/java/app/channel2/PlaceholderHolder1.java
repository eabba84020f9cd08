/*
 * Empty abstract class with no members; it cannot be instantiated directly.
 */
package app.channel2;

public abstract class PlaceholderHolder1 {}
