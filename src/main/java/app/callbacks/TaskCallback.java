/*
 * Holds an owner, a kind code and an argument for one callback role, and as a TaskHolder supplies
 * the stream that a download is written into. openOutputStream treats owner as the download
 * service and arg as its DownloadRequest, then opens the request's document uri through the
 * service's ContentResolver.
 */
package app.callbacks;

import app.lan.DownloadRequest;
import app.tasks.TaskHolder;

import com.rensania.app.AuthenticatedDownloadService;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Merged callback; kind picks the role. Kind 2: the destination of a download (owner the
 * AuthenticatedDownloadService, arg its DownloadRequest), opened by HttpStreams.copyResponse.
 * Kind 3: the outcome of a LAN pairing run (owner the PairingCoordinator, arg its PendingPairing),
 * posted back by LanConnector.reportFailure.
 */
public final class TaskCallback implements TaskHolder {
    public final Object owner;
    public final int kind;
    public final Object arg;

    public TaskCallback(Object owner, int kind, Object arg) {
        this.owner = owner;
        this.kind = kind;
        this.arg = arg;
    }

    /** Kind 2: opens the chosen document for writing; may return null. */
    @Override
    public OutputStream openOutputStream() throws IOException {
        // This method is meant for kind 2, where owner is the service and arg is a
        // DownloadRequest; with any other pair these casts throw ClassCastException.
        AuthenticatedDownloadService service = (AuthenticatedDownloadService) owner;
        return service.getContentResolver().openOutputStream(((DownloadRequest) arg).uri);
    }
}
