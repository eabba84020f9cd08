/*
 * Declares an empty abstract class with no members or behavior.
 */
package app.channel2;

public abstract class ReservedTypeThree {}
