/*
 * Maps notice kinds 1 to 5 to fixed body texts.
 */
package labels;

/** Body text of a session notification, by notice kind. */
public final class NoticeTexts {
    private NoticeTexts() {}

    public static String text(int kind) {
        switch (kind) {
            case 1: return "会话已完成";
            case 2: return "会话运行失败";
            case 3: return "会话收到外部内容";
            case 4: return "会话正在等待批准";
            case 5: return "会话正在等待输入";
            // Any kind outside 1..5, including 0, throws instead of producing an empty
            // notification.
            default: throw new IllegalArgumentException("Unsupported session notice kind");
        }
    }
}
