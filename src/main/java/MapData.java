/**
 * Holds map fields only; loaded starts false.
 */
public final class MapData {
	int frameCount;

	int rows;
	int cols;
	int[] sizes;
	Bonus[] layers;
	int offsetX;
	int offsetY;
	Battler top;
	Battler bottom;
	boolean loaded = false;
}
