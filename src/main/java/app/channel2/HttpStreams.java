/*
 * Streams an HTTP response body into a task's output stream and turns every failure into a
 * DownloadResult instead of an exception. copyResponse opens the input, then the output, copies in
 * 64 KiB chunks while reporting progress to the ChannelHandler, and requires exactly totalBytes to
 * be written. closeOutputStream and then closeInputStream run at the end and keep any earlier
 * result, producing their own only when none exists yet. contentLength reads the Content-Length
 * header as a non-negative long, or -1.
 */
package app.channel2;

import app.channel.ChannelHandler;
import app.lan.DownloadResult;
import app.tasks.TaskHolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

public abstract class HttpStreams {
    /**
     * Returns the given result unchanged when the stream is null or closes cleanly; a close
     * failure yields 4 for a timeout or 5 for other I/O errors only when no result was passed in,
     * so the first error wins.
     */
    public static final DownloadResult closeInputStream(InputStream inputStream, DownloadResult downloadResult) {
        if (inputStream == null) {
            return downloadResult;
        }
        try {
            inputStream.close();
            return downloadResult;
        } catch (SocketTimeoutException unused) {
            return downloadResult == null ? new DownloadResult(4, 0, 0) : downloadResult;
        } catch (IOException unused_2) {
            return downloadResult == null ? new DownloadResult(5, 0, 0) : downloadResult;
        }
    }

    /**
     * Same first-error-wins rule for the output side; a close failure with no earlier result
     * becomes DownloadResult.incompleteResult().
     */
    public static final DownloadResult closeOutputStream(OutputStream outputStream, DownloadResult downloadResult) {
        if (outputStream == null) {
            return downloadResult;
        }
        try {
            outputStream.close();
            return downloadResult;
        } catch (IOException | SecurityException e) {
            return downloadResult == null ? DownloadResult.incompleteResult() : downloadResult;
        }
    }

    // Copies the response body into the task's output while reporting progress.
    // Both streams are always closed; on a normal run the result comes from closing them.
    public static final DownloadResult copyResponse(HttpURLConnection httpURLConnection, TaskHolder taskHolder, long totalBytes, ChannelHandler channelHandler) {
        InputStream inputStream;
        try {
            // Failing to open the body returns at once; no stream exists yet, so nothing needs
            // closing.
            inputStream = httpURLConnection.getInputStream();
        } catch (SocketTimeoutException unused) {
            return new DownloadResult(4, 0, 0);
        } catch (IOException unused) {
            return new DownloadResult(5, 0, 0);
        }
        OutputStream outputStream = null;
        DownloadResult download = null;
        DownloadResult earlyResult = null;
        try {
            try {
                outputStream = taskHolder.openOutputStream();
            } catch (IOException | SecurityException e) {
                // outputStream stays null
            }
            // A null or failing output stream sets earlyResult; the input stream is still closed
            // further down before it is returned.
            if (outputStream == null) {
                earlyResult = DownloadResult.incompleteResult();
            } else {
                long written = 0L;
                try {
                    // Progress callbacks are best effort: a RuntimeException from the handler is
                    // swallowed so it cannot abort the copy.
                    channelHandler.updateDownloadProgress(0L, totalBytes);
                } catch (RuntimeException unused) {
                }
                byte[] buffer = new byte[65536];
                while (true) {
                    int read;
                    try {
                        read = inputStream.read(buffer);
                    } catch (SocketTimeoutException unused) {
                        download = new DownloadResult(4, 0, 0);
                        break;
                    } catch (IOException unused) {
                        download = new DownloadResult(5, 0, 0);
                        break;
                    }
                    if (read == -1) {
                        break;
                    }
                    // A zero-byte read is retried rather than treated as end of stream.
                    if (read == 0) {
                        continue;
                    }
                    long count = read;
                    // Checked before writing, so the output never gets more than totalBytes: with
                    // totalBytes 100, written 80 and a 30-byte read, 30 > 20 stops with 7 and
                    // nothing is written. With totalBytes -1 the first non-empty read already
                    // fails here.
                    if (count > totalBytes - written) {
                        download = new DownloadResult(7, 0, 0);
                        break;
                    }
                    try {
                        outputStream.write(buffer, 0, read);
                        written += count;
                    } catch (IOException | SecurityException unused) {
                        download = DownloadResult.incompleteResult();
                        break;
                    }
                    try {
                        channelHandler.updateDownloadProgress(written, totalBytes);
                    } catch (RuntimeException unused) {
                    }
                }
                // A body that ends short, such as 80 of 100 bytes, also yields 7; an empty body
                // passes only when totalBytes is 0.
                if (download == null && written != totalBytes) {
                    download = new DownloadResult(7, 0, 0);
                }
                // Flush only after a clean, complete copy; a flush failure becomes
                // incompleteResult.
                if (download == null) {
                    try {
                        outputStream.flush();
                    } catch (IOException | SecurityException unused) {
                        download = DownloadResult.incompleteResult();
                    }
                }
            }
        } catch (Throwable error) {
            // Any unexpected throwable still closes the output and then the input before
            // propagating unchanged; the close results are discarded.
            closeInputStream(inputStream, closeOutputStream(outputStream, download));
            throw error;
        }
        if (earlyResult != null) {
            // Close results are ignored here so the caller sees the early incomplete result.
            closeInputStream(inputStream, closeOutputStream(outputStream, null));
            return earlyResult;
        }
        DownloadResult closed = closeInputStream(inputStream, closeOutputStream(outputStream, download));
        // A null result means the copy, flush and both closes all succeeded, reported as status 1.
        return closed == null ? new DownloadResult(1, 0, 0) : closed;
    }

    public static final long contentLength(HttpURLConnection httpURLConnection) {
        String headerField = httpURLConnection.getHeaderField("Content-Length");
        if (headerField != null) {
            try {
                String s = headerField.trim();
                // Only plain digits after trimming are parsed, so a missing header, a sign or any
                // other text gives -1.
                if (s.matches("[0-9]+")) {
                    return Long.parseLong(s);
                }
            } catch (NumberFormatException e) {
                // too large for a long
            }
        }
        return -1L;
    }
}
