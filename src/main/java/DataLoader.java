/**
 * Unit base stats and sprite sheet slots from the loadUnits data.
 */
public final class DataLoader {
	static CacheSlot[] slots;
	/** Per unit: hp, mp, attack, defense, speed, dodge, critical. */
	static int[][] data;
	/** The enemies met on the world map, rows of {unit id, level}. */
	static int[][] roadUnits;

	public DataLoader(GameScreen game) {
	}

	static int[] getData(int index) {
		return data[index];
	}

	static CacheSlot findSlot(int key) {
		return slots[key];
	}
}
