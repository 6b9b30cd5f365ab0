import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing, image and text helpers. An instance is one cell node of PathFinder's A* grid.
 */
public final class DrawUtil {
	byte x;
	byte y;
	DrawUtil parent;
	int costG;
	int costH;
	int costF;

	DrawUtil(PathFinder finder, byte x, byte y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Draws cell frame of a sheet cut into w x h cells, numbered left to right and then top to
	 * bottom (a one-row strip is numbered left to right). The clip is reset to the whole canvas.
	 */
	static void drawTile(Canvas canvas, Graphics g, Image image, int x, int y, int w, int h, int frame) {
		int columns = Math.max(1, image.getWidth() / w);
		g.setClip(x, y, w, h);
		g.drawImage(image, x - frame % columns * w, y - frame / columns * h, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
	}

	/**
	 * Draws the w x h region at (sx, sy) of the image with a Sprite transform.
	 */
	static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
	}

	/**
	 * Draws a line whose "#.../" and "$.../" runs (item descriptions) are highlighted; a "/"
	 * outside such a run is plain text.
	 */
	static void drawText(Graphics g, String text, int x, int y, int anchor) {
		int color = g.getColor();
		boolean marked = false;
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : 0;
			if (c == 0 || c == '#' || c == '$' || (c == '/' && marked)) {
				String run = text.substring(start, i);
				g.drawString(run, x, y, anchor);
				x += g.getFont().stringWidth(run);
				start = i + 1;
				marked = c == '#' || c == '$';
				g.setColor(c == '#' ? 0xFFFF00 : c == '$' ? 0x00FF00 : color);
			}
		}
		g.setColor(color);
	}

	/**
	 * Returns the image passed in, or, when that is null, the image loaded from path; null if the
	 * load fails.
	 */
	static Image loadImage(Image image, String path) {
		if (image != null) {
			return image;
		}
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			System.out.println(new StringBuffer("image load error ").append(path).toString());
			return null;
		}
	}

	/**
	 * The folder of a resource path with its trailing slash: "/mans/a.ani" gives "/mans/".
	 */
	static String getDirectory(String path) {
		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	/**
	 * Facing 1 (right) draws the sprite mirrored; -1 left, 0 up and 2 down draw it as is.
	 */
	static boolean isFlipped(int direction) {
		return direction == 1;
	}

	/**
	 * 0 to n - 1; 0 when n is 0 or less.
	 */
	static int randomInt(Random random, int n) {
		if (n <= 0) {
			return 0;
		}
		return random.nextInt(n);
	}

	/**
	 * Splits text into lines no wider than width in GameCanvas.font. A line break or '&' starts a
	 * new line and '\r' is dropped. There is always at least one line.
	 */
	static String[] wrapText(String text, int width) {
		Font font = GameCanvas.font;
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\r') {
				continue;
			}
			if (c == '\n' || c == '&') {
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
				continue;
			}
			int charWidth = font.charWidth(c);
			if (lineWidth + charWidth > width && line.length() > 0) {
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
			}
			line.append(c);
			lineWidth += charWidth;
		}
		if (line.length() > 0 || lines.isEmpty()) {
			lines.addElement(line.toString());
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
