/*
 * Pairs a download request with the service that runs it, plus mutable progress fields; httpStatus
 * starts at -1, below any real HTTP status.
 */
package app.lan;

import com.rensania.app.AuthenticatedDownloadService;

public final class DownloadTask {
  public long lastUpdate;
  public final AuthenticatedDownloadService service;
  public int httpStatus;
  public final DownloadRequest task;

  public DownloadTask(AuthenticatedDownloadService service, DownloadRequest task) {
    this.service = service;
    httpStatus = -1;
    this.task = task;
  }
}
