// Stand-in for the Flutter embedding's RestorationChannel (not served here).
package app.platformviews;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public final class SavedStateStore {
    public byte[] data;
    public boolean requested;
    public boolean dataReceived;
    public boolean waitForData;
    public MethodChannel.Result pendingResult;

    public static Object packageData(byte[] data) {
        HashMap<String, Object> packaged = new HashMap<>();
        packaged.put("enabled", true);
        packaged.put("data", data);
        return packaged;
    }
}
