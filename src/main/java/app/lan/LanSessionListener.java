package app.lan;

import org.json.JSONObject;

/** Receives the frames a LanSecureSession's reader loop decrypts, and its failure. */
public interface LanSessionListener {
    void handleFrame(JSONObject frame);

    void fail();
}
