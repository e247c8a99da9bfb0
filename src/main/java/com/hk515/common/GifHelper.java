/*
 * Decodes GIF bytes into full-size frames, each an ARGB bitmap with a display time. read buffers
 * the whole input into data and walks it with the shared cursor pos through readByte and
 * readShort. Extension blocks set the pending delay, disposal and transparency; each image block
 * is LZW-decoded by decodeLzw, painted by draw onto a canvas that persists across frames, and
 * copied into a bitmap. A frame's disposal is applied only when the next image arrives, so the
 * canvas carries earlier frames forward.
 */
package com.hk515.common;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * GIF解码：把GIF图片拆成逐帧的图片和每帧的停留时间
 */
public class GifHelper {
	/** 没有写停留时间的帧按100毫秒播放 */
	private static final int DEFAULT_DELAY = 100;

	public static class GifFrame {
		public Bitmap image;
		/** 停留时间（毫秒） */
		public int delay;

		public GifFrame(Bitmap image, int delay) {
			this.image = image;
			this.delay = delay;
		}
	}

	/**
	 * The whole file in memory, with pos as the read cursor shared by every read helper.
	 */
	private byte[] data;
	private int pos;

	/**
	 * 读取整个GIF文件，返回合成后的每一帧
	 */
	public GifFrame[] read(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		data = out.toByteArray();
		pos = 0;
		// Needs the 6-byte signature plus the 7-byte screen descriptor; only the three "GIF"
		// letters are checked, so the version is not examined.
		if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
			throw new IOException("not a GIF file");
		}
		pos = 6;
		int width = readShort();
		int height = readShort();
		int packed = readByte();
		pos += 2; // 背景色索引、像素宽高比
		int[] globalTable = null;
		if ((packed & 0x80) != 0) {
			// The low three bits n give 2^(n+1) entries: n = 7 gives 2 << 7 = 256 colours of three
			// bytes each.
			globalTable = readColorTable(2 << (packed & 7));
		}

		// Starts all zero, that is fully transparent ARGB; each frame's bitmap is built from its
		// contents at that moment.
		int[] canvas = new int[width * height];
		int[] saved = null;
		List<GifFrame> frames = new ArrayList<GifFrame>();
		int delay = 0, dispose = 0, transIndex = -1;
		int lastDispose = 0, lx = 0, ly = 0, lw = 0, lh = 0;

		while (pos < data.length) {
			int code = readByte();
			if (code == 0x21) { // 扩展块
				int label = readByte();
				if (label == 0xF9) { // 图形控制扩展
					pos++; // 块大小
					int gce = readByte();
					// The file gives hundredths of a second, so a stored 5 becomes 50 ms.
					delay = readShort() * 10;
					int index = readByte();
					dispose = (gce >> 2) & 7;
					// Transparency is used only when the flag bit is set; -1 never equals a colour
					// index.
					transIndex = (gce & 1) != 0 ? index : -1;
				}
				// After a control extension this consumes its terminator; any other extension is
				// skipped whole.
				skipBlocks();
			} else if (code == 0x2C) { // 图像
				int ix = readShort(), iy = readShort(), iw = readShort(), ih = readShort();
				int ipacked = readByte();
				boolean interlace = (ipacked & 0x40) != 0;
				int[] table = globalTable;
				if ((ipacked & 0x80) != 0) {
					// A local table replaces the global one for this image only.
					table = readColorTable(2 << (ipacked & 7));
				}
				int minCodeSize = readByte();
				byte[] pixels = decodeLzw(readBlocks(), minCodeSize, iw * ih);

				// 先按上一帧的处置方式处理画布
				if (lastDispose == 2) {
					// Disposal 2 clears the previous frame's rectangle to transparent before this
					// image is drawn.
					fill(canvas, width, height, lx, ly, lw, lh);
				} else if (lastDispose == 3 && saved != null) {
					System.arraycopy(saved, 0, canvas, 0, canvas.length);
				}
				if (dispose == 3) {
					// The snapshot is taken after the previous disposal and before drawing, so
					// restoring it later brings back the canvas as it was before this frame.
					saved = canvas.clone();
				}
				// With no colour table at all the canvas stays as it is, but a frame is still
				// added.
				if (table != null) {
					draw(canvas, width, height, pixels, table, transIndex, ix, iy, iw, ih, interlace);
				}
				Bitmap image = Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
				frames.add(new GifFrame(image, delay > 0 ? delay : DEFAULT_DELAY));

				lastDispose = dispose;
				lx = ix;
				ly = iy;
				lw = iw;
				lh = ih;
				// Control-extension values apply to one image only, so they are reset before the
				// next block.
				delay = 0;
				dispose = 0;
				transIndex = -1;
			} else { // 0x3B 结束，或数据有误
				break;
			}
		}
		if (frames.isEmpty()) {
			throw new IOException("no frames in GIF file");
		}
		return frames.toArray(new GifFrame[frames.size()]);
	}

	private int readByte() {
		// Past the end it returns 0, which ends the block loops and turns truncated fields into
		// zeros instead of throwing.
		return pos < data.length ? data[pos++] & 0xFF : 0;
	}

	private int readShort() {
		// Little-endian: the bytes 0x2C, 0x01 give 300.
		return readByte() | (readByte() << 8);
	}

	private int[] readColorTable(int size) {
		int[] table = new int[size];
		for (int i = 0; i < size; i++) {
			// Colours are always made fully opaque; transparency comes only from skipping
			// transIndex in draw.
			table[i] = 0xFF000000 | (readByte() << 16) | (readByte() << 8) | readByte();
		}
		return table;
	}

	private void skipBlocks() {
		int size;
		while ((size = readByte()) > 0) {
			pos += size;
		}
	}

	private byte[] readBlocks() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int size;
		while ((size = readByte()) > 0) {
			// When a block claims more bytes than remain, only what exists is copied; pos still
			// moves by the full size, which ends the loop.
			int n = Math.min(size, data.length - pos);
			out.write(data, pos, n);
			pos += size;
		}
		return out.toByteArray();
	}

	/**
	 * LZW解压，得到每个像素的颜色索引
	 */
	private static byte[] decodeLzw(byte[] in, int minCodeSize, int count) {
		byte[] pixels = new byte[count];
		// Sizes outside 1..11 leave every index at 0, the first colour in the table.
		if (minCodeSize < 1 || minCodeSize > 11) {
			return pixels;
		}
		// With minCodeSize 2: clear is 4, end is 5, codes start 3 bits wide and new entries begin
		// at 6.
		int clear = 1 << minCodeSize;
		int end = clear + 1;
		int codeSize = minCodeSize + 1;
		int codeMask = (1 << codeSize) - 1;
		int available = clear + 2;
		short[] prefix = new short[4096];
		byte[] suffix = new byte[4096];
		byte[] stack = new byte[4097];
		for (int i = 0; i < clear; i++) {
			suffix[i] = (byte) i;
		}
		// old is the previous code (-1 right after a clear), first is the first index of the last
		// string, datum and bits buffer input bits, and stack holds one string in reverse.
		int old = -1, first = 0, datum = 0, bits = 0, top = 0, p = 0, i = 0;
		while (p < count) {
			while (bits < codeSize) {
				if (i >= in.length) {
					// Truncated data returns what has been decoded so far; the rest stays index 0.
					return pixels;
				}
				// Codes are packed least significant bit first, so new bytes go above the bits
				// still buffered.
				datum |= (in[i++] & 0xFF) << bits;
				bits += 8;
			}
			int code = datum & codeMask;
			datum >>= codeSize;
			bits -= codeSize;
			if (code == clear) {
				codeSize = minCodeSize + 1;
				codeMask = (1 << codeSize) - 1;
				available = clear + 2;
				old = -1;
				continue;
			}
			if (code == end) {
				break;
			}
			// The first code after a clear must be a literal index; anything larger stops
			// decoding.
			if (old == -1) {
				if (code >= clear) {
					break;
				}
				pixels[p++] = suffix[code];
				old = code;
				first = code;
				continue;
			}
			int inCode = code;
			// A code not yet in the table is the previous string followed by that string's own
			// first index.
			if (code >= available) {
				stack[top++] = (byte) first;
				code = old;
			}
			// Walks the prefix chain from the end of the string back to its root literal, pushing
			// indices in reverse.
			while (code >= clear) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xFF;
			stack[top++] = (byte) first;
			if (available < 4096) {
				prefix[available] = (short) old;
				suffix[available] = (byte) first;
				available++;
				// Width grows once the next free entry reaches the mask's range: with 3-bit codes,
				// reaching 8 makes the mask 7 + 8 = 15 and the codes 4 bits; at 4096 the table
				// stops growing.
				if ((available & codeMask) == 0 && available < 4096) {
					codeSize++;
					codeMask += available;
				}
			}
			old = inCode;
			// Indices beyond count are dropped, so an oversized last string cannot overrun pixels.
			while (top > 0 && p < count) {
				pixels[p++] = stack[--top];
			}
			top = 0;
		}
		return pixels;
	}

	private static void draw(int[] canvas, int width, int height, byte[] pixels, int[] table,
			int transIndex, int ix, int iy, int iw, int ih, boolean interlace) {
		int pass = 0, step = 8, line = 0;
		// row is the order rows appear in pixels; with interlace the line counter maps it to the
		// image row.
		for (int row = 0; row < ih; row++) {
			int y = row;
			if (interlace) {
				// 隔行存储：第0、8、16…行，然后4、12…，然后2、6…，然后1、3…
				while (line >= ih) {
					pass++;
					step = pass == 1 ? 8 : pass == 2 ? 4 : 2;
					line = pass == 1 ? 4 : pass == 2 ? 2 : 1;
				}
				y = line;
				line += step;
			}
			y += iy;
			// Rows and columns falling outside the screen are clipped, as are indices beyond the
			// table.
			if (y >= height) {
				continue;
			}
			for (int col = 0; col < iw; col++) {
				int x = ix + col;
				int index = pixels[row * iw + col] & 0xFF;
				if (x < width && index != transIndex && index < table.length) {
					canvas[y * width + x] = table[index];
				}
			}
		}
	}

	private static void fill(int[] canvas, int width, int height, int x, int y, int w, int h) {
		// The rectangle is clipped to the canvas on the right and bottom.
		for (int row = y; row < y + h && row < height; row++) {
			for (int col = x; col < x + w && col < width; col++) {
				canvas[row * width + col] = 0;
			}
		}
	}
}
