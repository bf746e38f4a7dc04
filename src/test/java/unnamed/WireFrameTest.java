/*
 * Checks the byte frame that PagePacket writes: a 9-byte header (a leading byte, a short type, a
 * short transaction id and an int body length), followed by the entries. One test builds a packet
 * holding one entry of each value kind, writes it twice and reads the header by hand. It then
 * parses both frames back with parseAll. The other test feeds readFrom a frame whose entry claims
 * more bytes than the body holds.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/** The frame that Talkspot's PagePacket/Variant and Roshan's NodePacket put on the wire. */
public class WireFrameTest {

    @Test
    public void packetWithEveryEntryKindSurvivesTheWire() throws IOException {
        // Each entry costs 6 bytes before its value, as the body arithmetic below shows, so adding
        // a sixth entry would change those numbers.
        PagePacket out = new PagePacket((short) 500);
        out.setTransactionId((short) 77);
        out.addEntry(new Variant((short) 1, (byte) 2));
        out.addEntry(new Variant((short) 2, (short) 1234));
        out.addEntry(new Variant((short) 3, 0x01020304));
        out.addEntry(new Variant((short) 4, "h\u00e9llo"));
        out.addEntry(new Variant((short) 5, new byte[] {9, 8, 7}));
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        out.writeTo(buffer);
        // The frame is written twice so that parseAll must find where the first frame ends using
        // only its length field.
        out.writeTo(buffer);
        byte[] wire = buffer.toByteArray();

        DataInputStream header = new DataInputStream(new ByteArrayInputStream(wire));
        assertEquals(2, header.readByte());
        assertEquals(500, header.readShort());
        assertEquals(77, header.readShort());
        // Each entry has a 2-byte id and a 4-byte length, so five entries give 30 bytes. The
        // values add 1 + 2 + 4 + 6 + 3 = 16 bytes, where é takes two bytes in UTF-8. The body is
        // therefore 46 bytes.
        int body = (2 + 4) * 5 + 1 + 2 + 4 + 6 + 3;
        assertEquals(body, header.readInt());
        // Each of the two frames is 9 + 46 = 55 bytes, so 110 in all.
        assertEquals(2 * (9 + body), wire.length);

        PagePacket[] in = PagePacket.parseAll(wire);
        assertEquals(2, in.length);
        PagePacket p = in[1];
        assertEquals(500, p.getType());
        assertEquals(77, p.getTransactionId());
        assertEquals(2, p.getEntryByte((short) 1).byteValue());
        assertEquals(1234, p.getEntryShort((short) 2).shortValue());
        assertEquals(0x01020304, p.getEntryInt((short) 3).intValue());
        assertEquals("h\u00e9llo", p.getEntryString((short) 4));
        assertArrayEquals(new byte[] {9, 8, 7}, p.getEntryBytes((short) 5));
    }

    @Test(expected = IOException.class)
    public void entryLongerThanTheBodyIsRefused() throws IOException {
        // The header declares type 1, transaction 0 and a 7-byte body. The entry inside has id 1
        // and claims 9 bytes, but only one byte follows its 6-byte entry header.
        byte[] wire = {2, 0, 1, 0, 0, 0, 0, 0, 7, 0, 1, 0, 0, 0, 9, 1};
        new PagePacket().readFrom(new ByteArrayInputStream(wire));
    }
}
