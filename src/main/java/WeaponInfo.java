/**
 * One item in a set. Its id / Weapon.itemsPerSet gives the set.
 */
public final class WeaponInfo {
	int id;
	String name;
	int[] stats = null;
	String description = "";
	int requiredLevel;
	/**
	 * 0 means WeaponStats.getPower may derive it from stats.
	 */
	int power;
	boolean locked;
	boolean crafted;
	int cost;
	// The red, green and blue of the item's name.
	int weight = 0;
	int speed = 0;
	int range = 0;
	int forgeLimit;
	Bonus bonus = null;
}
