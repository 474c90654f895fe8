import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A named set of sprite frames, loaded on demand.
 * Format: frame i of sheet "name" is the PNG resource /name/i.png (i = 0, 1, 2, ...).
 */
public final class SpriteSheet {

	/** When true, each frame is decoded once and kept in this sheet for later calls. */
	public boolean keepLoaded;

	private final String name;
	/** Decoded frames by index, filled only while keepLoaded is true. */
	private final Hashtable frames = new Hashtable();

	/**
	 * Opens the sheet. Fails at once when the sheet has no frame 0.
	 * @param name sheet name, without slash or extension, e.g. "select"
	 * @throws IOException if /name/0.png is missing
	 */
	public SpriteSheet(String name) throws IOException {
		this.name = name;
		InputStream in = getClass().getResourceAsStream(path(0));
		if (in == null) {
			throw new IOException(path(0));
		}
		in.close();
	}

	/**
	 * @param i frame index
	 * @return frame i as it is stored
	 * @throws IOException if the frame is missing or not a PNG
	 */
	public Image getSpriteImage(int i) throws IOException {
		Integer key = new Integer(i);
		Image image = (Image) frames.get(key);
		if (image == null) {
			image = Image.createImage(path(i));
			if (keepLoaded) {
				frames.put(key, image);
			}
		}
		return image;
	}

	/**
	 * @param i frame index
	 * @param percent size in percent of the stored frame
	 * @return frame i scaled to percent
	 */
	public Image getImage(int i, int percent) throws IOException {
		OptionsScreen frame = getFrame(i);
		frame.setScale(percent);
		return frame.getImage();
	}

	/**
	 * @param i frame index
	 * @return frame i mirrored left to right
	 */
	public Image getMirroredImage(int i) throws IOException {
		Image image = getSpriteImage(i);
		return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
	}

	/**
	 * @param i frame index
	 * @return a new transform of frame i: full size, not rotated, not flipped
	 */
	public OptionsScreen getFrame(int i) throws IOException {
		return new OptionsScreen(getSpriteImage(i));
	}

	/** Resource path of frame i, e.g. "/boom/2.png". */
	private String path(int i) {
		return new StringBuffer().append('/').append(name).append('/').append(i).append(".png").toString();
	}
}
