// Stand-in for an unidentified library settings type (not served here); only passed to a constructor.
package app.channel;

public final class ChannelSettings {
}
