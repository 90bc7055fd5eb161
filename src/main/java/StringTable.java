/*
 * Holds a table of byte strings read from a count followed by length-prefixed entries, and decodes
 * entries as UTF-8 into StringBuffers. The constructor copies all entries into one data array and
 * records n+1 offsets, so entry i spans offsets i to i+1.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class StringTable {

	private int n; // number of strings
	private char[] charOffsets; // offsets, used when the data fits in 16 bits
	private int[] intOffsets; // offsets, used for larger data
	private byte[] data;

	public StringTable(int id) {
		this(ResourceLoader2.loadBytes(id));
	}

	public StringTable(byte[] b) {
		this(new DataInputStream(new ByteArrayInputStream(b)), b.length);
	}

	public StringTable(DataInputStream dis, int length) {
		try {
			n = dis.readChar() + 1;
			// Uses char offsets only when the whole input is at most 0xffff bytes, so every offset
			// fits in a char.
			if (length <= 0xffff)
				charOffsets = new char[n];
			else
				intOffsets = new int[n];
			// Subtracts two bytes for the count and two for each length prefix: for entries "ab"
			// and "c", length 9 and n 3 leave 3 data bytes, with offsets 0, 2, 3.
			data = new byte[length - (n << 1)];
			int k = 0;
			int l = --n;
			for (int i = 0; i < l; i++) {
				if (charOffsets != null)
					charOffsets[i] = (char) k;
				else
					intOffsets[i] = k;
				int len = dis.readShort();
				if (len > 0)
					dis.readFully(data, k, len);
				k += len;
			}
			if (charOffsets != null)
				charOffsets[l] = (char) k;
			else
				intOffsets[l] = k;
		} catch (Exception e) {
		}
	}

	public String getString(int i) {
		int len = getLength(i);
		StringBuffer buf;
		// Short results reuse one static buffer, which getStringInto clears before each use.
		if (len <= 128) {
			if (sb == null)
				sb = new StringBuffer();
			buf = sb;
		} else
			buf = new StringBuffer(len);
		return getStringInto(i, buf).toString();
	}

	public StringBuffer getStringInto(int i, StringBuffer buf) {
		buf.setLength(0);
		return decodeInto(i, buf, 0);
	}

	public StringBuffer decodeInto(int i, StringBuffer buf, int off) {
		int offset = getOffset(i);
		int len = getLength(i);
		// An exception from a truncated sequence is dropped, and the partly decoded buffer is
		// returned.
		try {
			decodeBytes(data, offset, len, buf, off);
		} catch (Exception e) {
		}
		return buf;
	}

	private int getOffset(int i) {
		if (charOffsets != null)
			return charOffsets[i];
		return intOffsets[i];
	}

	private int getLength(int i) {
		int len;
		if (charOffsets != null) {
			len = charOffsets[i + 1] - charOffsets[i];
			if (charOffsets[0] != 0)
				len -= 2;
		} else {
			len = intOffsets[i + 1] - intOffsets[i];
			if (intOffsets[0] != 0)
				len -= 2;
		}
		return len;
	}

	private static StringBuffer sb;

	/**
	 * decodes a UTF-8 encoded string from the byte buffer and inserts it into dest at idx
	 * @param len number of bytes
	 */
	public static void decodeBytes(byte[] buf, int off, int len, StringBuffer dest, int idx) {
		int c, c2, c3;
		int i = 0;

		for (; i < len; i++)
			if (((c = buf[off + i] & 0xff) & 0x80) != 0)
				break;
			else
				dest.insert(idx++, (char) c);

		// Handles one-, two- and three-byte sequences: C3 A9 gives (3 << 6) | 0x29 = 0xE9. Any
		// other lead byte becomes char 0 without consuming further bytes.
		for (; i < len;) {
			c = buf[off + i++] & 0xff;
			switch (c >> 4) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				c = (char) c;
				break;
			case 12:
			case 13:
				c2 = buf[off + i++];
				c = (char) (((c & 0x1f) << 6) | (c2 & 0x3f));
				break;
			case 14:
				c2 = buf[off + i++];
				c3 = buf[off + i++];
				c = (char) (((c & 0x0f) << 12)
						| ((c2 & 0x3f) << 6)
						| ((c3 & 0x3f) << 0));
				break;
			default:
				c = 0;
			}
			dest.insert(idx++, (char) c);
		}
	}

}
