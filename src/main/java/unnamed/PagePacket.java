package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import multime.MultiME;

/**
 * Same layout as NodePacket, with type and transaction id in the two header shorts.
 */
public class PagePacket {

	public short type;

	public short transactionId;

	/**
	 * readFrom replaces this table, so a reference taken before a read does not see the entries
	 * read.
	 */
	public Hashtable entries = new Hashtable();

	static {
		MultiME.classLoaded("t");
	}

	public PagePacket() {
	}

	public PagePacket(short type) {
		this.type = type;
	}

	public short getType() {
		return type;
	}

	public short getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(short id) {
		this.transactionId = id;
	}

	public Variant findEntry(short key) {
		return (Variant) entries.get(new Short(key));
	}

	/**
	 * Adds entry to the internal table
	 * 
	 * @param entry
	 *            the entry to be added to the table
	 */
	public void addEntry(Variant entry) {
		entries.put(new Short(entry.getKey()), entry);
	}

	/**
	 * Retrieves value of the entry specified by the given id. This method reads
	 * the given entry and returns result as a Byte object.
	 * 
	 * @param id
	 *            the entry identifier
	 * @return the value of entry or <code>null</code> if the entry doesn't
	 *         exist
	 */
	public Byte getEntryByte(short id) {
		Variant entry = findEntry(id);
		return entry == null ? null : entry.asByte();
	}

	/**
	 * Retrieves value of the entry specified by the given id. This method reads
	 * the given entry and returns result as a Short object.
	 * 
	 * @param id
	 *            the entry identifier
	 * @return the value of entry or <code>null</code> if the entry doesn't
	 *         exist
	 */
	public Short getEntryShort(short id) {
		Variant entry = findEntry(id);
		return entry == null ? null : entry.asShort();
	}

	/**
	 * Retrieves value of the entry specified by the given id. This method reads
	 * the given entry and returns result as a Integer object.
	 * 
	 * @param id
	 *            the entry identifier
	 * @return the value of entry or <code>null</code> if the entry doesn't
	 *         exist
	 */
	public Integer getEntryInt(short id) {
		Variant entry = findEntry(id);
		return entry == null ? null : entry.asInt();
	}

	/**
	 * Retrieves value of the entry specified by the given id. This method reads
	 * the given entry and returns result as a String object.
	 * 
	 * @param id
	 *            the entry identifier
	 * @return the value of entry or <code>null</code> if the entry doesn't
	 *         exist
	 */
	public String getEntryString(short id) {
		Variant entry = findEntry(id);
		return entry == null ? null : entry.asString();
	}

	/**
	 * Retrieves value of the entry specified by the given id.
	 * 
	 * @param id
	 *            the entry identifier
	 * @return the value of entry or <code>null</code> if the entry doesn't
	 *         exist
	 */
	public byte[] getEntryBytes(short id) {
		Variant entry = findEntry(id);
		return entry == null ? null : entry.toBytes();
	}

	/**
	 * toBytes writes this sum as the body length. readFrom subtracts getLength() + 6 per entry, so
	 * the two agree only when getEncodedSize counts the 6 header bytes of an entry.
	 */
	public int payloadLength() {
		int total = 0;
		for (Enumeration e = entries.elements(); e.hasMoreElements();)
			total += ((Variant) e.nextElement()).getEncodedSize();

		return total;
	}

	public int encodedSize() {
		// 1 tag byte plus 8 header bytes: type 2, transaction id 2, body length 4.
		return 1 + 8 + payloadLength();
	}

	public void readFrom(InputStream is) throws IOException {
		DataInputStream dis = new DataInputStream(is);
		byte magic = dis.readByte();
		if (magic != 2)
			throw new IOException("Invalid packet id:2");

		type = dis.readShort();
		transactionId = dis.readShort();
		entries = new Hashtable();

		int bodyLen = dis.readInt();

		while (bodyLen > 0) {
			short key = dis.readShort();
			int length = dis.readInt();
			// Rejects a negative length or one past the remaining body, so the loop stops exactly
			// at zero. Body 10 with one 4-byte entry leaves 10 - (4 + 6) = 0.
			if (length < 0 || length > bodyLen - 2 - 4)
				throw new IOException("Invalid entry length:" + length);
			bodyLen -= length + 2 + 4;
			byte[] bytes = new byte[length];
			dis.readFully(bytes);

			// A repeated key replaces the earlier entry.
			addEntry(new Variant(key, bytes));
		}
	}

	public void writeTo(OutputStream os) throws IOException {
		// Flushes so the whole packet leaves a buffered stream at once.
		os.write(toBytes());
		os.flush();
	}

	public static PagePacket[] parseAll(byte[] bytes) throws IOException {
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		Vector packets = new Vector();

		// Empty input gives null, not an empty array; a truncated last packet throws.
		while (bis.available() > 0) {
			PagePacket packet = new PagePacket();
			packet.readFrom(bis);
			packets.addElement(packet);
		}

		int count = packets.size();

		if (count == 0)
			return null;

		PagePacket[] result = new PagePacket[count];

		packets.copyInto(result);

		return result;
	}

	public byte[] toBytes() throws IOException {
		// Sizes the buffer to the whole packet.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(encodedSize());
		DataOutputStream dos = new DataOutputStream(bos);

		dos.write(2);
		dos.writeShort(type);
		dos.writeShort(transactionId);
		dos.writeInt(payloadLength());

		// Hashtable order is unspecified, so entry order in the bytes may vary; lookups are by
		// key.
		for (Enumeration e = entries.elements(); e.hasMoreElements();) {
			Variant entry = (Variant) e.nextElement();
			dos.writeShort(entry.getKey());
			dos.writeInt(entry.getLength());
			byte[] data = entry.toBytes();
			dos.write(data, 0, data.length);
		}

		return bos.toByteArray();
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("t");
	}

	public static void staticSuperCleaningRoutine() {
	}

}
