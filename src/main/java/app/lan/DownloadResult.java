/*
 * Holds a download outcome as a numeric code plus an HTTP status and turns it into a user-facing
 * message. The constructor ties the two fields together: a positive status is allowed only with
 * the HTTP error code, unless kind is 1. describe maps each code, and for HTTP errors each status
 * or status range, to text, and returns null for a cancelled download.
 */
package app.lan;

public final class DownloadResult {
  private static final int CODE_SAVED = 1;
  private static final int CODE_CANCELLED = 2;
  private static final int CODE_HTTP_ERROR = 3;
  private static final int CODE_NETWORK_TIMEOUT = 4;
  private static final int CODE_NETWORK_ERROR = 5;
  private static final int CODE_DESTINATION_ERROR = 6;
  private static final int CODE_CONTENT_MISMATCH = 7;

  public final int code;
  public final int httpStatus;

  /** With kind 1 the pair is stored unchecked; otherwise the HTTP status must match the code. */
  public DownloadResult(int code, int httpStatus, int kind) {
    // For example, code 3 with status 0 throws, and so does code 1 with status 200; code 3 with
    // 404 passes, as does code 5 with 0.
    if (kind != 1 && (code == CODE_HTTP_ERROR) != (httpStatus > 0)) {
      throw new IllegalArgumentException("HTTP status does not match download result");
    }
    this.code = code;
    this.httpStatus = httpStatus;
  }

  /**
   * A destination failure carries status 0, which passes the constructor check because the code is
   * not the HTTP error code.
   */
  public static DownloadResult incompleteResult() {
    return new DownloadResult(CODE_DESTINATION_ERROR, 0, 0);
  }

  public String describe(String fileName) {
    int code = this.code;
    switch (code) {
      case CODE_SAVED:
        return "已保存 ".concat(fileName);
      case CODE_CANCELLED:
        return null;
      case CODE_NETWORK_TIMEOUT:
        return "下载失败：连接 A 超时，请重试";
      case CODE_NETWORK_ERROR:
        return "下载失败：无法读取原文件，请检查网络后重试";
      case CODE_DESTINATION_ERROR:
        return "下载失败：无法写入所选位置，请重新选择保存位置";
      case CODE_CONTENT_MISMATCH:
        return "下载失败：文件传输不完整，请重试";
      case CODE_HTTP_ERROR:
        // The listed statuses are matched first, so 408 and 429 get the retry message even though
        // they are below 500.
        switch (httpStatus) {
          case 401: case 403:
            return "下载失败：登录状态已失效，请返回 RensaNia 刷新后重试";
          case 404: case 410:
            return "下载失败：原文件已不存在，请返回 RensaNia 刷新后重试";
          case 408: case 429:
            return "下载失败：文件服务暂时不可用，请重试";
        }
        // Any 3xx status gets the redirect message; e.g. 302 ends here, while 404 was already
        // answered above.
        if (httpStatus >= 300 && httpStatus < 400) {
          return "下载失败：服务器返回了不安全的跳转，已停止下载";
        }
        if (httpStatus >= 500) {
          return "下载失败：文件服务暂时不可用，请重试";
        }
        // All remaining statuses end here with a message that includes the number. Examples are
        // 400, 418, or a non-positive status that was stored with kind 1.
        return "下载失败：A 返回 HTTP " + httpStatus + "，请重试";
      // Codes 1 to 7 all return above, so only an unknown code reaches this branch and ends in
      // IllegalStateException.
      default: {
        String resultName;
        switch (code) {
          case CODE_SAVED:
            resultName = "SAVED";
            break;
          case CODE_CANCELLED:
            resultName = "CANCELLED";
            break;
          case CODE_HTTP_ERROR:
            resultName = "HTTP_ERROR";
            break;
          case CODE_NETWORK_TIMEOUT:
            resultName = "NETWORK_TIMEOUT";
            break;
          case CODE_NETWORK_ERROR:
            resultName = "NETWORK_ERROR";
            break;
          case CODE_DESTINATION_ERROR:
            resultName = "DESTINATION_ERROR";
            break;
          case CODE_CONTENT_MISMATCH:
            resultName = "CONTENT_MISMATCH";
            break;
          default:
            resultName = "null";
            break;
        }
        throw new IllegalStateException("Unhandled download result ".concat(resultName));
      }
    }
  }
}
