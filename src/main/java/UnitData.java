/**
 * One unit kind from the loadUnits data.
 */
public final class UnitData {
	String name;
	/** Rank, 0 to 3. */
	int rank;
	/** The weapon set the unit is good at. */
	int weaponSet;
	/** Its sprite sheet: an index into DataLoader.slots. */
	int cacheKey;
	/** The skills it starts with, rows of {skill id, level}. */
	int[][] skills;
}
