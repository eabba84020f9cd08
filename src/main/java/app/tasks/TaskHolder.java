package app.tasks;

import java.io.IOException;
import java.io.OutputStream;

/** Where HttpStreams.copyResponse writes a download's body. */
public interface TaskHolder {
    /** The destination stream, or null if it cannot be opened. */
    OutputStream openOutputStream() throws IOException;
}
