/*
 * Reads a GIF-style byte stream through a single cursor, pos, over data, and holds frame and
 * color-table state that other code fills in. All reads go through readByte and advance pos; only
 * skipBytes compares pos with end.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class GifDataReader {
	byte[] data;
	int pos;
	int end;
	boolean interlaced;
	int flags;
	int[] localColors;
	int[] globalColors;
	int[] activeColors;
	boolean hasLocalColorTable;
	boolean hasTransparency;
	int frameWidth;
	int frameHeight;
	int frameX;
	int frameY;
	int delay;
	Image image;
	byte[] blockBuffer = new byte[256];
	private int blockSize = 0;
	boolean finished = false;
	int codeSize;
	short[] prefixTable;
	byte[] suffixTable;
	byte[] pixelStack;
	byte[] pixels;

	final int readByte() {
		// Masks with 255 so each byte comes back as 0..255 rather than signed.
		return this.data[this.pos++] & 255;
	}

	// mode 0 copies the block into blockBuffer, mode 1 skips it
	final int readBlock(int mode) {
		this.blockSize = this.readByte();
		if (mode == 0) {
			System.arraycopy(this.data, this.pos, this.blockBuffer, 0, this.blockSize);
			this.pos += this.blockSize;
		} else if (mode == 1) {
			this.skipBytes(this.blockSize);
		}

		return this.blockSize;
	}

	final int[] readColorTable(int count) {
		int[] colors = new int[count];

		for (int index = 0; index < count; ++index) {
			int red = this.readByte();
			int green = this.readByte();
			int blue = this.readByte();
			// Packs each RGB triple as opaque ARGB, e.g. bytes 10, 20, 30 give 0xFF0A141E.
			colors[index] = 0xFF000000 | red << 16 | green << 8 | blue;
		}

		return colors;
	}

	final int readShort() {
		// Low byte first: bytes 0x34 then 0x12 give 0x1234.
		return this.readByte() | this.readByte() << 8;
	}

	final void skipBlocks() {
		// Discards sub-blocks up to and including the first zero-length one.
		do {
			this.readBlock(1);
		} while (this.blockSize > 0);

	}

	final void skipBytes(int count) {
		// Moves only when the new position stays below end; otherwise pos is left unchanged.
		if (this.pos + count < this.end) {
			this.pos += count;
		}

	}
}
