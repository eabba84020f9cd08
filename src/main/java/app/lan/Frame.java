/*
 * Holds a frame's opcode, final-fragment flag and payload bytes in fields set once; the
 * constructor takes opcode before fin.
 */
package app.lan;

public final class Frame {
    public final boolean fin;
    public final int opcode;
    public final byte[] payload;

    public Frame(int opcode, boolean fin, byte[] payload) {
        this.fin = fin;
        this.opcode = opcode;
        this.payload = payload;
    }
}
