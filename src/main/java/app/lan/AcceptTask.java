/*
 * Runs one of two jobs for a LanSession, picked by mode. Mode 0 accepts connections on the
 * session's server socket until the shared closed flag is set, and passes each one to the
 * session's worker pool. Any other mode sends one ping frame on the control channel. Both paths
 * call fail() on the session when an error happens while it is still open.
 */
package app.lan;

import java.util.UUID;

import app.channel.BackgroundTask;
import org.json.JSONObject;

public final class AcceptTask
implements Runnable {

    public final int mode;
    public final LanSession owner;


    public AcceptTask(final LanSession owner, final int mode) {
        super();

        this.mode = mode;
        this.owner = owner;
    }


    @SuppressWarnings({"InfiniteLoopStatement", "RedundantSuppression"})
    @Override public final void run() {
        switch (this.mode) {
        case 0 -> {
            final var owner = this.owner;
            final var closed = owner.closed;

            try {
                while (! closed.get()) {
                    final var socket = owner.serverSocket.accept();

                    // A read on this socket that waits longer than 130000 ms (130 s) throws
                    // instead of holding a worker indefinitely.
                    socket.setSoTimeout(130000);
                    owner.workers.execute(new BackgroundTask(owner, 7, socket));
                }
            } catch (final Exception exception) {
                // An exception that arrives after closed is set counts as shutdown and is ignored.
                if (! closed.get()) owner.fail();
            }
        }
        default -> {
            final var owner = this.owner;

            if (! owner.closed.get()) try {
                // The value is a random 36-character UUID string, which is within the 1 to 128
                // characters that LanFrameValidator allows for ping.
                owner.send(new JSONObject()
                    .put("type", "ping")
                    .put("channelId", "control")
                    .put(
                        "payload",
                        new JSONObject().put("value", UUID.randomUUID().toString())
                    )
                );
            } catch (final Exception exception) {
                owner.fail();
            }
        }
        }
    }

}
