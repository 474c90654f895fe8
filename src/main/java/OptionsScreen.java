import javax.microedition.lcdui.Image;

/**
 * A transform of one sprite frame: scale, rotation and flip, applied by getImage.
 * The order is flip, then scale, then rotation about the centre. Pixels are
 * copied nearest-neighbour, and transparency is kept.
 */
public final class OptionsScreen {

	private final Image frame;
	/** Size in percent of the frame. */
	private int percent = 100;
	/** Clockwise rotation on screen, in degrees, 0..359. */
	private int angle;
	private boolean flipped;

	/**
	 * @param frame the frame to transform, unchanged itself
	 */
	OptionsScreen(Image frame) {
		this.frame = frame;
	}

	/**
	 * Scales to a percentage of the frame's size; each side is at least 1 px.
	 * @param percent 100 for full size, 50 for half
	 */
	public void setScale(int percent) {
		this.percent = percent;
	}

	/**
	 * Rotates about the centre, clockwise on screen (the sense of Graphics2D.rotate).
	 * An angle of 360 - a thus turns the frame counterclockwise by a, the same sense
	 * as the view rotation in projectPoint.
	 * @param degrees any angle; 0 and 360 leave the frame upright
	 */
	public void setAngle(int degrees) {
		angle = (degrees % 360 + 360) % 360;
	}

	/** Mirrors top to bottom (the missile head becomes the falling bomb). */
	public void flip() {
		flipped = !flipped;
	}

	/**
	 * @return the transformed frame; the frame itself when nothing changes
	 */
	public Image getImage() {
		if (percent == 100 && angle == 0 && !flipped) {
			return frame;
		}
		int w = frame.getWidth();
		int h = frame.getHeight();
		int[] argb = new int[w * h];
		frame.getRGB(argb, 0, w, 0, 0, w, h);

		if (flipped) {
			int[] row = new int[w];
			for (int top = 0, bottom = h - 1; top < bottom; top++, bottom--) {
				System.arraycopy(argb, top * w, row, 0, w);
				System.arraycopy(argb, bottom * w, argb, top * w, w);
				System.arraycopy(row, 0, argb, bottom * w, w);
			}
		}

		if (percent != 100) {
			int sw = Math.max(1, (w * percent + 50) / 100);
			int sh = Math.max(1, (h * percent + 50) / 100);
			int[] scaled = new int[sw * sh];
			for (int y = 0; y < sh; y++) {
				// Samples the source pixel under the centre of each target pixel.
				int row = ((2 * y + 1) * h / (2 * sh)) * w;
				for (int x = 0; x < sw; x++) {
					scaled[y * sw + x] = argb[row + (2 * x + 1) * w / (2 * sw)];
				}
			}
			argb = scaled;
			w = sw;
			h = sh;
		}

		if (angle != 0) {
			double cos;
			double sin;
			// Right angles are exact, so their sizes only swap.
			switch (angle) {
			case 90:  cos = 0;  sin = 1;  break;
			case 180: cos = -1; sin = 0;  break;
			case 270: cos = 0;  sin = -1; break;
			default:
				double radians = Math.toRadians(angle);
				cos = Math.cos(radians);
				sin = Math.sin(radians);
				break;
			}
			// The bounding box of the rotated frame; 1e-9 keeps exact sizes from rounding up.
			int rw = (int) Math.ceil(Math.abs(w * cos) + Math.abs(h * sin) - 1e-9);
			int rh = (int) Math.ceil(Math.abs(w * sin) + Math.abs(h * cos) - 1e-9);
			int[] rotated = new int[rw * rh];
			for (int y = 0; y < rh; y++) {
				double v = y + 0.5 - rh / 2.0;
				for (int x = 0; x < rw; x++) {
					double u = x + 0.5 - rw / 2.0;
					// Turns the target pixel back by the angle to find its source pixel.
					int sx = (int) Math.floor(u * cos + v * sin + w / 2.0);
					int sy = (int) Math.floor(v * cos - u * sin + h / 2.0);
					if (sx >= 0 && sx < w && sy >= 0 && sy < h) {
						rotated[y * rw + x] = argb[sy * w + sx];
					}
					// Anything else stays 0, fully transparent.
				}
			}
			argb = rotated;
			w = rw;
			h = rh;
		}

		return Image.createRGBImage(argb, w, h, true);
	}
}
