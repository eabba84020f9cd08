// Stand-in for androidx.profileinstaller's DiagnosticsCallback (not served here).
package app.profile;

public interface InstallCallback {
    void logProfileCompressed();

    void onInstallResult(int code, Object data);
}
