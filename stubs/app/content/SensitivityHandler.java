// Stand-in for the Flutter embedding's SensitiveContentPlugin (not served here).
package app.content;

public interface SensitivityHandler {
    int getContentSensitivity();

    void setContentSensitivity(int sensitivity);
}
