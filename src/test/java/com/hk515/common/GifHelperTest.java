/*
 * Builds a two-frame 2x2 GIF89a in memory, feeds it to CommonUtils.getGif, and checks each decoded
 * frame's delay and pixels. It also checks that a stream without a GIF signature yields null.
 * twoFrameGif writes the header, palette, two frames and trailer in order. frame writes a graphic
 * control extension, an image descriptor and an LZW data block that it packs by hand.
 */
package com.hk515.common;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifHelperTest {
	private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF;

	@Test
	public void decodesEveryFrameWithItsDelayAndTransparency() {
		GifHelper.GifFrame[] frames = CommonUtils.getGif(new ByteArrayInputStream(twoFrameGif()));

		assertEquals(2, frames.length);
		// Delays are stored in hundredths of a second and decoded to milliseconds: 5 becomes 50
		// and 20 becomes 200.
		assertEquals(50, frames[0].delay);
		assertEquals(200, frames[1].delay);
		assertEquals(RED, frames[0].image.getPixel(0, 0));
		assertEquals(GREEN, frames[0].image.getPixel(1, 0));
		assertEquals(BLUE, frames[0].image.getPixel(0, 1));
		assertEquals(WHITE, frames[0].image.getPixel(1, 1));
		// Index 3 is transparent in frame 2, so the first row keeps frame 1's pixels.
		assertEquals(RED, frames[1].image.getPixel(0, 0));
		assertEquals(GREEN, frames[1].image.getPixel(1, 0));
		// In the second row, frame 2's index 1 is drawn green and index 0 is drawn red.
		assertEquals(GREEN, frames[1].image.getPixel(0, 1));
		assertEquals(RED, frames[1].image.getPixel(1, 1));
	}

	@Test
	public void returnsNullForWhatIsNotAGif() {
		// These three bytes lack the GIF signature, so the expected result is null rather than an
		// empty array.
		assertEquals(null, CommonUtils.getGif(new ByteArrayInputStream("PNG".getBytes())));
	}

	/** A 2x2 GIF89a: colours red, green, blue, white; frame 1 0,1,2,3; frame 2 3,3,1,0. */
	private static byte[] twoFrameGif() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('G'); out.write('I'); out.write('F'); out.write('8'); out.write('9'); out.write('a');
		// Width and height are 16-bit little-endian values, hence 2, 0 for each.
		write(out, 2, 0, 2, 0, 0x81, 0, 0); // 2x2, global table of 4 colours
		write(out, 255, 0, 0, 0, 255, 0, 0, 0, 255, 255, 255, 255);
		frame(out, 5, -1, new int[] { 0, 1, 2, 3 });
		frame(out, 20, 3, new int[] { 3, 3, 1, 0 });
		out.write(0x3B);
		return out.toByteArray();
	}

	private static void frame(ByteArrayOutputStream out, int delay, int transparent, int[] pixels) {
		// graphic control: dispose "leave in place", delay in 1/100 s, transparent index
		write(out, 0x21, 0xF9, 4, (1 << 2) | (transparent >= 0 ? 1 : 0), delay, 0,
				Math.max(transparent, 0), 0);
		// Image descriptor at 0,0 sized 2x2, with packed byte 0 so the frame uses the global
		// palette.
		write(out, 0x2C, 0, 0, 0, 0, 2, 0, 2, 0, 0);
		// LZW with 3-bit codes: clear (4) before every two pixels keeps the code size at 3
		int[] codes = { 4, pixels[0], pixels[1], 4, pixels[2], pixels[3], 5 };
		ByteArrayOutputStream lzw = new ByteArrayOutputStream();
		int datum = 0, bits = 0;
		// Codes are packed least-significant bit first. For codes 4, 0, 1 the datum goes 4, then
		// 4, then 68 with 9 bits pending, so byte 68 is written and 1 bit carries over.
		for (int code : codes) {
			datum |= code << bits;
			bits += 3;
			while (bits >= 8) {
				lzw.write(datum & 0xFF);
				datum >>= 8;
				bits -= 8;
			}
		}
		// Seven 3-bit codes make 21 bits, which is two full bytes plus 5 bits left over, so this
		// flush makes the block 3 bytes long.
		if (bits > 0) {
			lzw.write(datum & 0xFF);
		}
		byte[] data = lzw.toByteArray();
		// The 2 is the minimum code size, which gives clear code 4, end code 5 and 3-bit first
		// codes. The length byte makes all data a single sub-block.
		write(out, 2, data.length);
		out.write(data, 0, data.length);
		// A zero-length sub-block ends the image data.
		out.write(0);
	}

	private static void write(ByteArrayOutputStream out, int... bytes) {
		for (int b : bytes) {
			out.write(b);
		}
	}
}
