/**
 * Map tile settings from the loadTerrain data.
 */
public final class Config {
	static int tileWidth = 16;
	static int tileHeight = 16;
	/** The tile sheet, tileWidth x tileHeight cells. */
	static String tileImage;
	/** Per tile id: 0 open ground, 1 blocks walking. */
	static int[] tileKinds;
}
