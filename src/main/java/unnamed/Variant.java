/*
 * Wraps a keyed value tagged with a type code and a byte length for packing into packets. String
 * and byte array values are stored as a copied byte array of type 1. The as* accessors return the
 * stored typed value or reinterpret raw bytes as the requested type. toBytes gives the encoded
 * value, and getEncodedSize adds six to its length.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import multime.MultiME;

public  class Variant extends Object {
	static {
		MultiME.classLoaded("a");
	}

	/**
	 * Type codes handled here: 1 raw bytes, 2 byte, 3 int, 4 short, 5 long, 7 string; length is
	 * the value's size in bytes.
	 */
	private byte type;
	private short key;
	private int length;
	private Object value;

	public Variant(short key, byte value) {
		this.key = key;
		type = 2;
		length = 1;
		this.value = new Byte(value);
	}

	public Variant(short key, int value) {
		this.key = key;
		type = 3;
		length = 4;
		this.value = new Integer(value);
	}

	public Variant(short key, short value) {
		this.key = key;
		type = 4;
		length = 2;
		this.value = new Short(value);
	}

	/**
	 * Stored as UTF-8 bytes, falling back to the platform encoding if UTF-8 is unavailable;
	 * asString decodes them the same way.
	 */
	public Variant(short key, String value) {
		this.key = key;
		try {
			setBytes(value.getBytes("UTF-8"));
		} catch (Exception ex) {
			setBytes(value.getBytes());
		}
	}

	public Variant(short key, byte[] value) {
		this.key = key;
		setBytes(value);
	}

	public short getKey() {
		return key;
	}

	public int getLength() {
		return length;
	}

	public int getEncodedSize() {
		return getLength() + 6;
	}

	/**
	 * For raw bytes, the first byte is returned.
	 */
	public Byte asByte() {
		if (type == 2) {
			return (Byte)value;
		} else if (type == 1) {
			byte[] buffer = (byte[])value;
			return new Byte(buffer[0]);
		} else {
			return null;
		}
	}

	/**
	 * Raw bytes are read as a big-endian int from their first four bytes, and fewer than four give
	 * null. For example, bytes 00 00 01 00 give 256.
	 */
	public Integer asInt() {
		if (type == 3) {
			return (Integer)value;
		} else if (type == 1) {
			try {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte[])value));
				return new Integer(dis.readInt());
			} catch (IOException ioexception) {
				return null;
			}
		} else {
			return null;
		}
	}

	public Long asLong() {
		if (type == 5) {
			return (Long)value;
		} else if (type == 1) {
			try {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte[])value));
				return new Long(dis.readLong());
			} catch (IOException ioexception) {
				return null;
			}
		} else {
			return null;
		}
	}

	public Short asShort() {
		if (type == 4) {
			return (Short)value;
		} else if (type == 1) {
			try {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte[])value));
				return new Short(dis.readShort());
			} catch (IOException ioexception) {
				return null;
			}
		} else {
			return null;
		}
	}

	public String asString() {
		if (type == 7) {
			return (String)value;
		} else if (type == 1) {
			try {
				return new String((byte[])value, "UTF-8");
			} catch (Exception ex) {
				return new String((byte[])value);
			}
		} else {
			return null;
		}
	}

	/**
	 * Writes the value big-endian through DataOutputStream, copying raw bytes as they are; an
	 * unknown type gives an empty array.
	 */
	public byte[] toBytes() {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream(length);
		final DataOutputStream out = new DataOutputStream(buffer);
		try {
			switch (type) {
				case 1: {
					byte[] b = (byte[])value;
					out.write(b, 0, b.length);
					break;
				}
				case 2: {
					out.writeByte(asByte().byteValue());
					break;
				}
				case 3: {
					out.writeInt(asInt());
					break;
				}
				case 4: {
					out.writeShort(asShort().shortValue());
					break;
				}
				case 5: {
					out.writeLong(asLong());
					break;
				}
				case 7: {
					byte[] b = asString().getBytes("UTF-8");
					out.write(b, 0, b.length);
					break;
				}
			}
		} catch (IOException ioex) {
			return null;
		}
		return buffer.toByteArray();
	}

	/**
	 * Copies the array so that later changes to the caller's array do not alter this value.
	 */
	public void setBytes(final byte[] bytes) {
		type = 1;
		final byte[] clone = new byte[bytes.length];
		System.arraycopy(bytes,0,clone,0,bytes.length);
		length = clone.length;
		value = clone;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("a");
	}

	public static void staticSuperCleaningRoutine() {
	}

}
