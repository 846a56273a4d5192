/*
 * Holds an image and a sprite part layout read from /pck.bin at a byte offset: four header bytes
 * (count, width, partCount, height), then five fields for each part. The constructors differ only
 * in how the image is obtained; the one taking an Image reads the layout at offset 26. A failed
 * image load leaves image null, and a read error is printed, leaving the fields filled only up to
 * the failure.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

final class SpriteData implements KeyHandler {
	Image image;
	int count;
	int width;
	int partCount;
	int height;
	short[] partData;
	byte[] partTransforms;

	SpriteData() {
	}

	SpriteData(String name, int offset) {
		try {
			this.image = Image.createImage("/" + name + ".png");
		} catch (Exception e) {
		}

		this.loadData(offset);
	}

	SpriteData(String name, int[] palette, int offset) {
		this.image = GameScreen.loadRecoloredImage(name, palette);
		this.loadData(offset);
	}

	SpriteData(Image image) {
		this.image = image;
		this.loadData(26);
	}

	private void loadData(int offset) {
		try {
			GameScreen.seekResource("/pck.bin", offset);
			DataInputStream stream = GameScreen.resourceStream;
			this.count = stream.readUnsignedByte();
			this.width = stream.readUnsignedByte();
			this.partCount = stream.readUnsignedByte();
			this.height = stream.readUnsignedByte();
			// Each part takes four shorts: two 16-bit values then two 8-bit values, followed by a
			// separate transform byte.
			this.partData = new short[this.partCount << 2];
			this.partTransforms = new byte[this.partCount];

			for (int i = 0; i < this.partCount; ++i) {
				int base = i << 2;
				// Values above 32767 turn negative when cast to short.
				this.partData[base] = (short) stream.readUnsignedShort();
				this.partData[base + 1] = (short) stream.readUnsignedShort();
				this.partData[base + 2] = (short) stream.readUnsignedByte();
				this.partData[base + 3] = (short) stream.readUnsignedByte();
				this.partTransforms[i] = (byte) stream.readUnsignedByte();
			}

			// Reached only when every read succeeds.
			GameScreen.closeResourceStream();
		} catch (Exception e) {
			System.out.println(e.toString());
		}

	}
}
