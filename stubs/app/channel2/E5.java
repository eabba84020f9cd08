// Stand-in for ML Kit's logging options type (not served here; R8 name); only passed on.
package app.channel2;

public final class E5 {
}
