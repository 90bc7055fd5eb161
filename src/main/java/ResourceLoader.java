/*
 * Loads resources packed into numbered blocks, where an id carries the block number in the bits
 * above bit 9 and the entry index in its low 10 bits. Each public accessor first calls
 * selectBlock. When the block changes, selectBlock resets state and reads the block's table of
 * entry sizes and attribute bytes, plus the whole data buffer when withBuffer is set. When the
 * block is held in memory, entries are slices of memoryData at offsets summed from the sizes;
 * otherwise loadBytes reads each entry from its own part resource.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceLoader {
	protected int[] sizes;
	protected byte[] attributes;
	protected boolean inMemory, withBuffer;
	protected byte[] memoryData;

	/**
	 * Static, so the selected block is shared by every loader instance; -1 means none, and 0 means
	 * a table was loaded directly through load.
	 */
	protected static int currentBlock = -1;

	public Image loadImage(int id, byte[] tmpBuf) {
		selectBlock(id);

		int idx = id & 0x3ff;

		byte[] data = getBlockData(idx);
		int offset = getOffset(idx);

		ResourceLoader2.swapHeader(data, offset, tmpBuf);
		Image img = ResourceLoader2.createImage(data, offset, sizes[idx]);
		ResourceLoader2.swapHeader(data, offset, tmpBuf);
		return img;
	}

	public byte[] loadBytes(int id) {
		selectBlock(id);

		id &= 0x3ff;
		ResourceLoader2.freeMemory();
		byte[] b = new byte[sizes[id]];
		if (inMemory)
			System.arraycopy(memoryData, getOffset(id), b, 0, b.length);
		else
			readBlock(id, b);
		return b;
	}

	protected void readBlock(int idx, byte[] b) {
		DataInputStream dis = openResource(buildPath(currentBlock, idx));

		try {
			dis.readFully(b, 0, b.length);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		} finally {
			try {
				dis.close();
			} catch (Exception e) {
			}
		}
	}

	public DataInputStream openStream(int id) {
		selectBlock(id);

		int idx = id & 0x3ff;
		return ResourceLoader2.wrapStream(getBlockData(idx),
				getOffset(idx),
				sizes[idx]);
	}

	public int getOffset(int id) {
		selectBlock(id);

		int off = 0;
		id &= 0x3ff;
		if (!inMemory)
			return 0;
		// Adds the sizes of all earlier entries: with sizes 10, 20, 5, entry 2 starts at offset
		// 30.
		while (--id >= 0)
			off += sizes[id];
		return off;
	}

	public byte getAttribute(int id) {
		selectBlock(id);
		return attributes[id & 0x3ff];
	}

	public byte[] getBlockData(int id) {
		selectBlock(id);

		if (inMemory)
			return memoryData;
		return loadBytes(id);
	}

	public void selectBlock(int id) {
		// For id 2051, i is 2 and the entry index is 3; block 0 never triggers a switch.
		int i = id >> 10;
		if (i == 0 || i == currentBlock)
			return;

		reset();

		if (i > 0) {
			try {
				ResourceLoader2.freeMemory();
				DataInputStream dis = openBlock(i);
				if (dis != null) {
					load(dis);
					dis.close();
				}
				ResourceLoader2.freeMemory();
				ResourceLoader2.freeMemory();
			} catch (Exception e) {
			}
			currentBlock = i;
		}
	}

	void onReset() {
	}

	public boolean load(DataInputStream dis) {
		reset();
		currentBlock = 0;

		try {
			// The low bit of the first byte selects the width of each size: 0 gives 2 bytes, 1
			// gives 4.
			int bytesPerElement = (1 + (dis.read() & 1)) << 1;
			char count = dis.readChar();
			byte[] b = new byte[bytesPerElement * count];
			dis.readFully(b);

			sizes = new int[count];
			int size = 0, k = 0;

			for (int i = 0; i < sizes.length; i++) {
				// Assembles each size big-endian, most significant byte first.
				for (int j = bytesPerElement - 1; j >= 0; j--)
					sizes[i] |= (b[k++] & 255) << (j << 3);
				size += sizes[i];
			}

			attributes = new byte[sizes.length];
			dis.readFully(attributes);

			if (withBuffer) {
				memoryData = new byte[dis.readInt()];
				dis.readFully(memoryData);
			}
		} catch (Exception e) {
			reset();
			return false;
		}
		return true;
	}

	public void reset() {
		sizes = null;
		attributes = null;
		memoryData = null;
		currentBlock = -1;
		onReset();
		ResourceLoader2.freeMemory();
	}

	public DataInputStream openResource(String resPath) {
		InputStream is = getClass().getResourceAsStream(resPath);
		if (is != null)
			return new DataInputStream(is);
		return null;
	}

	public DataInputStream openBlock(int n) {
		// Sets both flags before the stream is read, so load keeps the full data buffer in memory.
		inMemory = withBuffer = true;
		return openResource(buildPath(n, -1));
	}

	protected String buildPath(int n, int part) {
		return buildPath(n, part, null);
	}

	protected String buildPath(int n, int part, String ext) {
		StringBuffer sb = pathBuilder;
		sb.setLength(0);
		sb.append('/');
		sb.append("RP");
		GameBase.appendInt(sb, n);
		if (part != -1) {
			sb.append("part");
			GameBase.appendInt(sb, part);
		}
		sb.append('.');
		if (ext == null)
			ext = "rp";
		sb.append(ext);
		return sb.toString();
	}

	private static StringBuffer pathBuilder = new StringBuffer(8);

}
