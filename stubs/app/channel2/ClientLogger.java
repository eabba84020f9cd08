// Stand-in for ML Kit's per-library logger (not served here).
package app.channel2;

public final class ClientLogger {
    public final String libraryName;

    public ClientLogger(String libraryName) {
        this.libraryName = libraryName;
    }
}
