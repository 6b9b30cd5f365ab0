/**
 * A frame's box: x and y are its left and top offsets from the draw point.
 */
public final class Bounds {
	int x;
	int y;
	int width;
	int height;

	public Bounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
