/*
 * Holds one tagged packet: an id, a flags short and a table of Variant entries keyed by their
 * short key, with typed getters that return null for an absent key. toBytes writes a type byte 2,
 * the id, the flags and the body length, then each entry as key, length and data. readFrom parses
 * the same layout, and parseAll reads packets back to back until the buffer is used up.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import multime.MultiME;

public final class NodePacket {

	/**
	 * Keyed by Short, so a key holds at most one entry; a later addEntry with the same key
	 * replaces the earlier one.
	 */
	private Hashtable entries = new Hashtable();

	public short id;

	private short flags;

	public PageCache parent;

	static {
		MultiME.classLoaded("w");
	}

	public final Integer getInteger(short key) {
		Variant value = findEntry(key);
		if (value != null)
			return value.asInt();

		return null;
	}

	public final Short getShortValue(short key){
		Variant value = findEntry(key);
		if (value != null)
			return value.asShort();

		return null;
	}

	public final byte[] getBytesValue(short key) {
		Variant value = findEntry(key);
		if (value != null)
			return value.toBytes();

		return null;
	}
	
	public final Long getLongValue(short key) {
		Variant result = findEntry(key);
		if (result != null)
			return result.asLong();

		return null;
	}

	public final String getStringValue(short key) {
		Variant result = findEntry(key);
		if (result != null)
			return result.asString();

		return null;
	}

	public final Byte getByteValue(short key) {
		Variant result = findEntry(key);
		if (result != null)
			return result.asByte();

		return null;
	}

	/**
	 * Returns null rather than an empty array when bytes is empty; an incomplete trailing packet
	 * makes readFrom throw.
	 */
	public static NodePacket[] parseAll(byte[] bytes) throws IOException {
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		Vector packets = new Vector();

		while (bis.available() > 0) {
			NodePacket packet = new NodePacket();
			packet.readFrom(bis);
			packets.addElement(packet);
		}

		int count = packets.size();

		if (count == 0)
			return null;

		NodePacket[] result = new NodePacket[count];

		packets.copyInto(result);

		return result;
	}

	public final byte[] toBytes() throws IOException {
		int bodyLength = payloadLength();

		// The header is 1 type byte + 2 id + 2 flags + 4 length = 9 bytes; the total only sets the
		// buffer's starting capacity.
		int packetLength = 1 + 4 + 2 + 2 + bodyLength;
		ByteArrayOutputStream bos = new ByteArrayOutputStream(packetLength);
		DataOutputStream dos = new DataOutputStream(bos);

		dos.write(2);
		dos.writeShort(id);
		dos.writeShort(flags);
		dos.writeInt(bodyLength);

		// Entries are written in Hashtable enumeration order, which need not match insertion
		// order; readFrom files them by key, so order does not matter when reading back.
		for (Enumeration e = entries.elements(); e.hasMoreElements();) {
			Variant value = (Variant) e.nextElement();

			dos.writeShort(value.getKey());
			dos.writeInt(value.getLength());
			byte[] data = value.toBytes();
			dos.write(data, 0, data.length);
		}

		return bos.toByteArray();
	}

	/**
	 * Each entry costs 6 header bytes (2 key + 4 length) plus its data; for example, two 4-byte
	 * entries give 20.
	 */
	private int payloadLength() {
		int total = 0;
		for (Enumeration e = entries.elements(); e.hasMoreElements();)
			total += ((Variant) e.nextElement()).getLength() + 6;

		return total;
	}

	public final void readFrom(InputStream is) throws IOException {
		DataInputStream dis = new DataInputStream(is);

		byte packetType = dis.readByte();
		if (packetType == 2) {
			id = dis.readShort();
			flags = dis.readShort();
			// Replaces the old table, so a reused packet holds only the entries just read.
			entries = new Hashtable();
			int bodyLen = dis.readInt();

			while (bodyLen > 0) {
				short key = dis.readShort();
				int length = dis.readInt();
				// Rejects a negative length or one that would run past the remaining body; for
				// example, with 10 body bytes left, the largest allowed length is 4.
				if (length < 0 || length > bodyLen - 6)
					throw new IOException("Invalid entry length:" + length);
				bodyLen -= length + 6;
				byte[] bytes = new byte[length];
				dis.readFully(bytes);

				addEntry(new Variant(key, bytes));
			}
		} else
			throw new IOException("Invalid packet id:2");

	}

	

	public NodePacket(short id) {
		this.id = id;
	}

	public NodePacket() {

	}

	public final int entryCount() {
		return entries.size();
	}

	/**
	 * Returns id of the packet
	 * 
	 * @return id of the packet
	 */
	public final short getId() {
		return id;
	}

	/**
	 * Returns the flags of the packet
	 * 
	 * @return the flags of the packet
	 */
	public final short getFlags() {
		return flags;
	}

	/**
	 * Returns null when no entry has this key.
	 */
	public final Variant findEntry(short key) {
		return (Variant) entries.get(new Short(key));
	}

	/**
	 * Adds entry to the internal table
	 * 
	 * @param entry
	 *            the entry to be added to the table
	 */
	public final void addEntry(Variant entry) {
		entries.put(new Short(entry.getKey()), entry);
	}



	/**
	 * Sets the flags of the packet
	 * 
	 * @param flags
	 *            the flags
	 */
	public final void setFlags(short flags) {
		this.flags = flags;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("w");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
