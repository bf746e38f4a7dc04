/*
 * Chat server stand-in (stands in for the mig33 chat server that Talkspot talks to):
 * one packet of the wire protocol, the frame of protocol.md §3.2/§3.3, as unnamed.PagePacket and
 * unnamed.Variant write and read it.
 *   0x02 | type (short) | transaction id (short) | body length (int) | entries: key (short) | length (int) | value
 * A value carries no type on the wire: byte 1, short 2, int 4 bytes big-endian, String UTF-8, byte[] raw.
 */
package chatserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Frame {
    public final short type;
    /** The transaction id: a reply echoes the request's, an unsolicited push carries 0. */
    public short tid;
    private final Map<Short, byte[]> entries = new LinkedHashMap<>();

    public Frame(int type) {
        this.type = (short) type;
    }

    public Frame put(int key, byte value) { return raw(key, new byte[] {value}); }
    public Frame put(int key, short value) { return raw(key, ByteBuffer.allocate(2).putShort(value).array()); }
    public Frame put(int key, int value) { return raw(key, ByteBuffer.allocate(4).putInt(value).array()); }
    public Frame put(int key, String value) { return raw(key, value.getBytes(StandardCharsets.UTF_8)); }
    public Frame put(int key, byte[] value) { return raw(key, value.clone()); }

    private Frame raw(int key, byte[] value) {
        entries.put((short) key, value);
        return this;
    }

    public boolean has(int key) { return entries.containsKey((short) key); }
    public byte[] bytes(int key) { return entries.get((short) key); }

    public String string(int key) {
        byte[] v = bytes(key);
        return v == null ? null : new String(v, StandardCharsets.UTF_8);
    }

    public Byte byteAt(int key) {
        byte[] v = bytes(key);
        return v == null || v.length < 1 ? null : v[0];
    }

    public Short shortAt(int key) {
        byte[] v = bytes(key);
        return v == null || v.length < 2 ? null : ByteBuffer.wrap(v).getShort();
    }

    public Integer intAt(int key) {
        byte[] v = bytes(key);
        return v == null || v.length < 4 ? null : ByteBuffer.wrap(v).getInt();
    }

    public byte[] toBytes() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            int body = 0;
            for (byte[] v : entries.values()) body += 6 + v.length;
            out.writeByte(2);
            out.writeShort(type);
            out.writeShort(tid);
            out.writeInt(body);
            for (Map.Entry<Short, byte[]> e : entries.entrySet()) {
                out.writeShort(e.getKey());
                out.writeInt(e.getValue().length);
                out.write(e.getValue());
            }
            return buffer.toByteArray();
        } catch (IOException cannotHappen) {
            throw new IllegalStateException(cannotHappen);
        }
    }

    /** Reads one frame; an EOFException before its first byte means the peer closed the stream. */
    public static Frame read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte magic = in.readByte();
        if (magic != 2) throw new IOException("Not a frame: first byte " + magic);
        Frame f = new Frame(in.readShort());
        f.tid = in.readShort();
        int body = in.readInt();
        while (body > 0) {
            short key = in.readShort();
            int len = in.readInt();
            if (len < 0 || len > body - 6) throw new IOException("Bad entry length " + len);
            byte[] value = new byte[len];
            in.readFully(value);
            f.entries.put(key, value);
            body -= 6 + len;
        }
        return f;
    }

    /** The frames of an HTTP body, back to back. */
    public static List<Frame> readAll(byte[] data) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        List<Frame> frames = new ArrayList<>();
        while (in.available() > 0) frames.add(read(in));
        return frames;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder().append(type).append('#').append(tid).append(" {");
        String sep = "";
        for (Map.Entry<Short, byte[]> e : entries.entrySet()) {
            s.append(sep).append(e.getKey()).append('=').append(show(e.getValue()));
            sep = ", ";
        }
        return s.append('}').toString();
    }

    private static String show(byte[] v) {
        String text = new String(v, StandardCharsets.UTF_8);
        boolean printable = v.length > 0 && text.chars().allMatch(c -> c >= ' ' && c != 0xFFFD);
        if (printable && v.length <= 60) return '"' + text + '"';
        if (v.length == 1) return Byte.toString(v[0]);
        if (v.length == 2) return Short.toString(ByteBuffer.wrap(v).getShort());
        if (v.length == 4) return Integer.toString(ByteBuffer.wrap(v).getInt());
        return "[" + v.length + " bytes]";
    }
}
