/**
 * One item in a set. Its id / Weapon.itemsPerSet gives the set.
 */
public final class WeaponInfo {
	int id;
	String name;
	int[] stats = null;
	String description = "";
	int maxUses;
	/**
	 * 0 means WeaponStats.getPrice may derive it from stats.
	 */
	int price;
	boolean forgePart;
	boolean forSale;
	int imageId;
	// The red, green and blue of the item's name.
	int red = 0;
	int green = 0;
	int blue = 0;
	int forgeLimit;
	Bonus bonus = null;
}
