/**
 * Derives item figures from the frames in Weapon.sets: stat arrays that add in forged parts, stat
 * labels, forge limits, descriptions, bonuses and prices. Prices come from getTotalStats, which
 * weighs the item's base stats, its forge limit and whether it has a bonus by Weapon.pointPrice.
 * The only state is the game reference, and Weapon's helpers build a fresh instance on each call.
 */
public final class WeaponStats {
	GameScreen game;
	/**
	 * Positions in each frame's stats array, used by getStatBonuses, Weapon.getDescription and
	 * getTotalStats.
	 */
	final static int STAT_STRENGTH = 0;
	final static int STAT_BODYGUARD = 1;
	final static int STAT_MANLINESS = 2;
	final static int STAT_WISDOM = 3;
	final static int STAT_DEFENSE = 4;
	final static int STAT_AGILITY = 5;
	final static int STAT_CRITICAL = 6;

	public WeaponStats(GameScreen game) {
		this.game = game;
	}

	final int[] getStatBonuses(Weapon weapon, int itemID) {
		int setIndex = itemID / Weapon.itemsPerSet;
		// Starts from a copy of the frame's stats, so adding parts leaves the frame unchanged.
		// Each part's stats come from Weapon.getStats, which recurses into that part's own parts,
		// and a part's array must be no longer than this item's.
		int[] stats = new int[Weapon.sets[setIndex].findFrame(itemID).stats.length];
		for (int i = 0; i < stats.length; i++) {
			stats[i] = Weapon.sets[setIndex].findFrame(itemID).stats[i];
		}
		if (weapon != null) {
			int bonuses = weapon.getForgeCount();
			for (int i = 0; i < bonuses; i++) {
				Weapon bonus = (Weapon) weapon.parts.elementAt(i);
				int[] bonusStats = Weapon.getStats(bonus, bonus.index, game);
				for (int j = 0; j < bonusStats.length; j++) {
					stats[j] += bonusStats[j];
				}
			}
		}
		return stats;
	}

	static String getStatName(int statIndex) {
		switch (statIndex) {
		case STAT_AGILITY:
			return "敏捷";
		case STAT_BODYGUARD:
			return "内力";
		case STAT_STRENGTH:
			return "体力";
		case STAT_CRITICAL:
			return "爆击";
		case STAT_DEFENSE:
			return "防御";
		case STAT_MANLINESS:
			return "武力";
		case STAT_WISDOM:
			return "智力";
		}
		// Unknown indices give an empty string.
		return "";
	}

	final int getForgeLimit(int itemID) {
		int setIndex = Weapon.getSetIndex(itemID, game);
		Stage2 set = Weapon.sets[setIndex];
		return set.findFrame(itemID).forgeLimit;
	}

	final String getDescription(int itemID) {
		int setIndex = itemID / Weapon.itemsPerSet;
		Stage2 set = Weapon.sets[setIndex];
		return set.findFrame(itemID).description;
	}

	final Bonus getBonus(Weapon weapon, int itemID) {
		if (weapon != null) {
			int bonuses = weapon.getForgeCount();
			Bonus bonus = null;
			// Each part's bonus overwrites the previous one, so only the last part's bonus counts.
			// If that is null, even when earlier parts had one, the item's own frame bonus is
			// used.
			for (int i = 0; i < bonuses; i++) {
				Weapon forged = (Weapon) weapon.parts.elementAt(i);
				bonus = Weapon.getBonus(forged, forged.index, game);
			}
			if (bonus != null) {
				return bonus;
			}
		}
		int setIndex = itemID / Weapon.itemsPerSet;
		Stage2 set = Weapon.sets[setIndex];
		Bonus bonus = set.findFrame(itemID).bonus;
		if (bonus == null) {
			return null;
		}
		// A new Bonus with the frame's type, power, chance and turns is returned, so reassigning
		// its fields leaves the frame's bonus unchanged.
		Bonus obonus = new Bonus();
		obonus.type = bonus.type;
		obonus.power = bonus.power;
		obonus.chance = bonus.chance;
		obonus.turns = bonus.turns;
		return obonus;
	}

	private int getTotalStats(int itemID) {
		// With a null weapon, only the frame's own stats and bonus count, so forged parts never
		// change the price.
		int[] stats = getStatBonuses(null, itemID);
		int total = 0;
		// Multiplication comes before division, e.g. stats[0] = 2 with pointPrice 40 adds 80 / 5 =
		// 16. Each forge slot counts as two stat points. A bonus adds 20 * 40 << 1 = 1600.
		total += stats[STAT_STRENGTH] * Weapon.pointPrice / 5;
		total += stats[STAT_BODYGUARD] * Weapon.pointPrice / 5;
		total += stats[STAT_MANLINESS] * Weapon.pointPrice;
		total += stats[STAT_DEFENSE] * Weapon.pointPrice;
		total += stats[STAT_AGILITY] * Weapon.pointPrice;
		total += stats[STAT_WISDOM] * Weapon.pointPrice;
		total += stats[STAT_CRITICAL] * Weapon.pointPrice;
		total += (getForgeLimit(itemID) << 1) * Weapon.pointPrice;
		Bonus bonus = getBonus(null, itemID);
		if (bonus != null) {
			total += 20 * Weapon.pointPrice << 1;
		}
		return total;
	}

	final int getPrice(int itemID) {
		int setIndex = itemID / Weapon.itemsPerSet;
		int price = 0;
		// A stored nonzero price always wins. A zero is computed from stats for equipment sets, or
		// for forge parts in the other sets, and otherwise stays 0.
		if (Weapon.sets[setIndex].equipment) {
			price = Weapon.sets[setIndex].findFrame(itemID).price;
			if (price == 0) {
				price = getTotalStats(itemID);
			}
		} else {
			price = Weapon.sets[setIndex].findFrame(itemID).price;
			if (price == 0) {
				if (Weapon.sets[setIndex].findFrame(itemID).forgePart) {
					price = getTotalStats(itemID);
				}
			}
		}
		return price;
	}
}
