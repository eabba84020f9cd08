// Stand-in for Room's RoomSQLiteQuery (not served here; R8 name): SQL text with its bound arguments.
package w;

public final class p_2 {
    public final String sql;
    public final Object[] args;

    private p_2(String sql, int argCount) {
        this.sql = sql;
        this.args = new Object[argCount];
    }

    /** acquire */
    public static p_2 a(String sql, int argCount) {
        return new p_2(sql, argCount);
    }

    /** bindString(index, value); index counts from 1. */
    public void h(String value, int index) {
        args[index - 1] = value;
    }

    /** release: nothing is pooled here. */
    public void b() {
    }
}
