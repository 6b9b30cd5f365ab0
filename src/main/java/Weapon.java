/*
 * Models game items grouped into sets of itemsPerSet consecutive ids. An item id divided by
 * itemsPerSet picks an entry of the static sets array, and that entry's findFrame gives the item's
 * record. A Weapon instance holds one owned item, with its id in index and the items forged into
 * it in parts. The static helpers read names, colours, icons, prices and descriptions from the
 * sets, often through a new WeaponStats whose stat totals add in each forged part. sets must be
 * filled before any helper that indexes it runs. useItem applies consumables and medals to a
 * Battler and queues the resulting message.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Weapon {
	/**
	 * index is the item id: useItem switches on it, and forged parts are looked up by it.
	 * forgeCost is five per level, e.g. level 3 costs 15.
	 */
	int index, level, forgeCost;

	/**
	 * Weapons forged into this one. Its size is the forge count, and WeaponStats adds the parts'
	 * stats and bonus to this item's.
	 */
	Vector parts = new Vector();

	/**
	 * Indexed by itemID / itemsPerSet. It is null until filled, and only releaseIcons checks for
	 * that.
	 */
	static Stage2[] sets = null;

	/**
	 * Image path loaded for sets whose own imagePath is null or empty.
	 */
	static String iconPath;

	/**
	 * Price weight per stat point in WeaponStats.getTotalStats.
	 */
	static int pointPrice = 40;
	/**
	 * Width of each set's id range, e.g. id 215 belongs to set 2.
	 */
	static int itemsPerSet = 100;

	public Weapon(GameScreen game, int index, int level) {
		this.index = index;
		this.level = level;
		forgeCost = this.level * 5;
	}

	/**
	 * A set's preview is loaded once and cached on the set. Sets with no image path share
	 * game.weaponIconImage loaded from iconPath. Their preview stays null, so that branch runs on
	 * every call.
	 */
	static Image getIcon(int itemID, GameScreen game) {
		// The WeaponStats is used here only to reach game.
		WeaponStats ws = new WeaponStats(game);
		int setIndex = itemID / itemsPerSet;
		Image image = sets[setIndex].preview;
		String imagePath = sets[setIndex].imagePath;
		if (image == null) {
			if (imagePath == null || imagePath.equals("")) {
				ws.game.weaponIconImage = DrawUtil.loadImage(ws.game.weaponIconImage,
						iconPath);
				image = ws.game.weaponIconImage;
			} else {
				sets[setIndex].preview = DrawUtil.loadImage(sets[setIndex].preview,
						imagePath);
				image = sets[setIndex].preview;
			}
		}
		return image;
	}

	static void releaseIcons() {
		if (sets == null) {
			return;
		}
		for (int i = 0; i < sets.length; i++) {
			// Dropping each preview makes getIcon reload it on its next call. System.gc then asks
			// the VM to reclaim the images.
			sets[i].preview = null;
		}
		System.gc();
	}

	/**
	 * Returns the item's own stats plus those of every forged part, recursively.
	 */
	static int[] getStats(Weapon weapon, int index, GameScreen game) {
		WeaponStats ws = new WeaponStats(game);
		return ws.getStatBonuses(weapon, index);
	}

	static int getImageId(int itemID, GameScreen game) {
		int setIndex = itemID / itemsPerSet;
		return sets[setIndex].findFrame(itemID).imageId;
	}

	static int[] getNameColor(int itemID, GameScreen game) {
		int setIndex = itemID / itemsPerSet;
		// The array is ordered red, green, blue, read from the item's frame.
		int[] attributes = new int[3];
		attributes[0] = sets[setIndex].findFrame(itemID).red;
		attributes[1] = sets[setIndex].findFrame(itemID).green;
		attributes[2] = sets[setIndex].findFrame(itemID).blue;
		return attributes;
	}

	static Bonus getBonus(Weapon weapon, int index, GameScreen game) {
		WeaponStats ws = new WeaponStats(game);
		return ws.getBonus(weapon, index);
	}

	static String getName(Weapon weapon, int itemID, GameScreen game) {
		// The forge count is appended, e.g. two parts give name+2. A null weapon or no parts
		// leaves the plain name.
		String name = sets[itemID / itemsPerSet].findFrame(itemID).name;
		if (weapon != null && weapon.getForgeCount() > 0) {
			name += "+" + weapon.getForgeCount();
		}
		return name;
	}

	static String getDescription(Weapon weapon, int itemID, GameScreen game) {
		WeaponStats ws = new WeaponStats(game);
		String description = "";
		int setIndex = itemID / itemsPerSet;
		WeaponInfo weaponInfo = sets[setIndex].findFrame(itemID);
		// This is the bonus of the last forged part, or the item's own bonus when that is null.
		Bonus bonus = Weapon.getBonus(weapon, itemID, ws.game);
		// Items that are neither in an equipment set nor forge parts show only the bonus and their
		// own text. The else branch lists stats for equipment and forge parts.
		if (!sets[setIndex].equipment && !weaponInfo.forgePart) {
			if (bonus != null) {
				description += Bonus.describe(bonus) + "&";
			}
			description += ws.getDescription(itemID);
		} else {
			// These stats include forged parts. Indices 0 to 6 are read below, so the stats array
			// needs at least seven entries.
			int[] attributes = ws.getStatBonuses(weapon, itemID);

			if (weaponInfo.forgePart) {
				description += "锻造后能增加装备如下属性：&";
			} else {
				// Forge limit 0 prints the unforgeable text. With a weapon, it shows forges done
				// and forges left, e.g. limit 3 and one part gives 1 and 2. With no weapon, it
				// shows only the limit.
				int forgeCount = ws.getForgeLimit(itemID);
				if (forgeCount == 0) {
					description += "不可锻造&";
				} else if (weapon != null) {
					int count = weapon.getForgeCount();
					description += "已经锻造过#" + count + "/次，"
							+ "还能锻造#" + (forgeCount - count)
							+ "/次&";
				} else {
					description += "此装备能锻造#" + forgeCount + "/次&";
				}
			}
			if (bonus != null) {
				description += Bonus.describe(bonus) + "&";
			}

			// Nonzero stats are written in the order strength, bodyguard, manliness, defense,
			// agility, wisdom, critical. Each is wrapped in #…/ and $…/ markers, and a negative
			// shows as '-' with its absolute value. count pairs the entries: the first of each
			// pair gets a space and the second gets &.
			int count = 0;

			if (attributes[0] != 0) {
				count++;
				description += "#" + ws.getStatName(WeaponStats.STAT_STRENGTH)
						+ "/$" + ((attributes[0] > 0) ? "+" : "-")
						+ Math.abs(attributes[0]) + "/";
				description += " ";
			}
			if (attributes[1] != 0) {
				count++;
				description += "#" + ws.getStatName(WeaponStats.STAT_BODYGUARD)
						+ "/$" + ((attributes[1] > 0) ? "+" : "-")
						+ Math.abs(attributes[1]) + "/";
				if (count % 2 == 0) {
					description += "&";
				} else {
					description += " ";
				}
			}
			if (attributes[2] != 0) {
				count++;
				description += "#" + ws.getStatName(WeaponStats.STAT_MANLINESS)
						+ "/$" + ((attributes[2] > 0) ? "+" : "-")
						+ Math.abs(attributes[2]) + "/";
				if (count % 2 == 0) {
					description += "&";
				} else {
					description += " ";
				}
			}
			if (attributes[4] != 0) {
				count++;
				description += "#" + ws.getStatName(WeaponStats.STAT_DEFENSE)
						+ "/$" + ((attributes[4] > 0) ? "+" : "-")
						+ Math.abs(attributes[4]) + "/";
				if (count % 2 == 0) {
					description += "&";
				} else {
					description += " ";
				}
			}
			if (attributes[5] != 0) {
				count++;
				description += "#" + ws.getStatName(WeaponStats.STAT_AGILITY)
						+ "/$" + ((attributes[5] > 0) ? "+" : "-")
						+ Math.abs(attributes[5]) + "/";
				if (count % 2 == 0) {
					description += "&";
				} else {
					description += " ";
				}
			}
			if (attributes[3] != 0) {
				count++;
				description += "#" + ws.getStatName(WeaponStats.STAT_WISDOM)
						+ "/$" + ((attributes[3] > 0) ? "+" : "-")
						+ Math.abs(attributes[3]) + "/";
				if (count % 2 == 0) {
					description += "&";
				} else {
					description += " ";
				}
			}
			if (attributes[6] != 0) {
				count++;
				description += "#" + ws.getStatName(WeaponStats.STAT_CRITICAL)
						+ "/$" + ((attributes[6] > 0) ? "+" : "-")
						+ Math.abs(attributes[6]) + "/";
				if (count % 2 == 0) {
					description += "&";
				} else {
					description += " ";
				}
			}
			if (count % 2 == 0) {
				// The item's own text follows after an &.
				description += "&" + ws.getDescription(itemID);
			} else {
				description += "&" + ws.getDescription(itemID);
			}
		}

		// Falls back to the item name if nothing was built, e.g. a plain item with no bonus and
		// empty text.
		if (description == null || description.equals("")) {
			description = getName(weapon, itemID, ws.game);
		}

		return description;
	}

	final int getForgeCount() {
		return parts.size();
	}

	// Picks a random id whose power lies in the given fifth (rank) of the set's power range.
	static int rollStat(int index, int rank, Random r, GameScreen game) {
		WeaponStats ws = new WeaponStats(game);
		int[] pool = null;
		switch (index) {
		default:
			int[] ids = getAllIds(index);
			// Power is the item's price. min starts at 9999 and max at 0, so min stays 9999 when
			// every price is higher.
			int min = 9999, max = 0;

			for (int i = 0; i < ids.length; i++) {
				int power = ws.getPrice(ids[i]);
				if (power < min) {
					min = power;
				}
				if (power >= max) {
					max = power;
				}
			}

			// Example: prices 100 to 600 give step 100, and rank 2 keeps powers 300 to 400. Bounds
			// are inclusive, so a price on a boundary falls in two ranks. A range under 5 gives
			// step 0 and keeps only prices equal to min.
			int range = max - min;
			int step = range / 5;

			int pb = min + rank * step;
			int pw = min + (rank + 1) * step;

			Vector tempIds = new Vector();
			for (int i = 0; i < ids.length; i++) {
				int power = ws.getPrice(ids[i]);
				if (power >= pb && power <= pw) {
					// Ids are collected as strings and parsed back into an int array.
					tempIds.addElement("" + ids[i]);
				}
			}
			pool = new int[tempIds.size()];
			for (int i = 0; i < pool.length; i++) {
				pool[i] = Integer.parseInt((String) tempIds.elementAt(i));
			}
			tempIds.removeAllElements();
			// No power in the band: the whole set is drawn from.
			if (pool.length == 0) {
				pool = ids;
			}
			break;
		 // Set 11 ignores rank and draws from all its ids.
		 case 11:
			pool = getAllIds(index);
			break;
		}
		return pool[DrawUtil.randomInt(r, pool.length)];
	}

	static boolean isForgePart(int itemID, GameScreen game) {
		int setIndex = itemID / itemsPerSet;
		Stage2 set = sets[setIndex];
		WeaponInfo frame = set.findFrame(itemID);
		return frame.forgePart;
	}

	static boolean isEquipment(int itemID, GameScreen game) {
		int setIndex = itemID / itemsPerSet;
		Stage2 set = sets[setIndex];
		return set.equipment;
	}

	static String getSetName(int index) {
		// -1 is not an index but the label for all weapons.
		if (index == -1) return "所有武器";
		return sets[index].title;
	}

	static int getSetIndex(int itemID, GameScreen game) {
		return itemID / itemsPerSet;
	}

	/**
	 * Switches on the item id. Ids 0–3 restore hp, 4–7 restore mp and 8 revives. Ids 9 and 10 only
	 * report that they can't be used directly. Ids 11–14 are medals that raise base stats, and any
	 * other id changes nothing.
	 */
	static void useItem(Weapon weapon, GameScreen game, Battler unit) {
		String text = "";
		switch (weapon.index) {
		case 0:
			// Restores are whole tenths of prevMaxHp, capped at prevMaxHp. For example, prevMaxHp
			// 95 gives 9 << 1 = 18 for the 20% item.
			unit.hp += (unit.prevMaxHp / 10) << 1;
			if (unit.hp > unit.prevMaxHp) {
				unit.hp = unit.prevMaxHp;
			}
			text = game.getUnitName(unit) + "体力恢复了20%";
			break;
		case 1:
			unit.hp += (unit.prevMaxHp / 10) * 5;
			if (unit.hp > unit.prevMaxHp) {
				unit.hp = unit.prevMaxHp;
			}
			text = game.getUnitName(unit) + "体力恢复了50%";
			break;
		case 2:
			unit.hp += (unit.prevMaxHp / 10) * 7;
			if (unit.hp > unit.prevMaxHp) {
				unit.hp = unit.prevMaxHp;
			}
			text = game.getUnitName(unit) + "体力恢复了70%";
			break;
		case 3:
			unit.hp = unit.prevMaxHp;
			text = game.getUnitName(unit) + "体力全部恢复了";
			break;

		case 4:
			unit.mp += (unit.prevMaxMp / 10) << 1;
			if (unit.mp > unit.prevMaxMp) {
				unit.mp = unit.prevMaxMp;
			}
			text = game.getUnitName(unit) + "力气恢复20%";
			break;
		case 5:
			unit.mp += (unit.prevMaxMp / 10) * 5;
			if (unit.mp > unit.prevMaxMp) {
				unit.mp = unit.prevMaxMp;
			}
			text = game.getUnitName(unit) + "力气恢复50%";
			break;
		case 6:
			unit.mp += (unit.prevMaxMp / 10) * 7;
			if (unit.mp > unit.prevMaxMp) {
				unit.mp = unit.prevMaxMp;
			}
			text = game.getUnitName(unit) + "力气恢复70%";
			break;
		case 7:
			unit.mp = unit.prevMaxMp;
			text = game.getUnitName(unit) + "力气全部恢复";

			break;

		case 8:
			unit.visible = true;
			// Revival sets hp and mp to 70% rather than adding to them, and clears effect and
			// status.
			unit.hp = (unit.prevMaxHp / 10) * 7;
			unit.mp = (unit.prevMaxMp / 10) * 7;
			unit.effect = null;
			unit.status = null;
			text = game.getUnitName(unit) + "已经复活";
			break;
		case 9:
			text = "钥匙无法直接使用";
			break;
		case 10:
			text = "游戏牌子无法直接使用";
			break;
		case 11:
			// Only medal 11 raises maxHp and maxMp. Each medal calls Battler.applyAllBuffs on the
			// unit after changing its base values.
			unit.baseSpeed+=10;
			unit.maxHp+=10;
			unit.baseCritical+=10;
			unit.maxMp+=10;
			unit.baseAttack+=10;
			unit.baseDodge+=10;
			unit.baseDefense+=10;
			text = "已使用抗日三级勋章";
			Battler.applyAllBuffs(unit);
			break;
		case 12:
			unit.baseSpeed+=25;
			unit.baseCritical+=25;
			unit.baseAttack+=25;
			unit.baseDodge+=25;
			unit.baseDefense+=25;
			text = "已使用抗日二级勋章";
			Battler.applyAllBuffs(unit);
			break;
		case 13:
			unit.baseSpeed+=55;
			unit.baseCritical+=55;
			unit.baseAttack+=55;
			unit.baseDodge+=55;
			unit.baseDefense+=55;
			text = "已使用抗日一级勋章";
			Battler.applyAllBuffs(unit);
			break;
		case 14:
			unit.baseSpeed+=100;
			unit.baseCritical+=100;
			unit.baseAttack+=100;
			unit.baseDodge+=100;
			unit.baseDefense+=100;
			text = "已使用抗日特级勋章";
			Battler.applyAllBuffs(unit);
			break;
		}
		// An empty text, from an unmatched id, sends no message.
		if(!text.equals("")){
			game.addPendingMessage(text);
		}
	}

	static boolean isSupply(int itemID, GameScreen game) {
		int setIndex = itemID / itemsPerSet;
		Stage2 set = sets[setIndex];
		return set.supplies;
	}

	static int getMaxUses(int itemID, GameScreen game) {
		int setIndex = itemID / itemsPerSet;
		Stage2 set = sets[setIndex];
		return set.findFrame(itemID).maxUses;
	}

	static int[] getArmorSetIds() {
		Vector tempIds = new Vector();
		for (int i = 0; i < sets.length; i++) {
			// Lists the equipment sets that are not weapons, giving their id rather than
			// their array index.
			if (sets[i].equipment && !sets[i].weapons) {
				tempIds.addElement("" + sets[i].id);
			}
		}
		int[] ids = new int[tempIds.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = Integer.parseInt((String) tempIds.elementAt(i));
		}
		return ids;
	}

	static int getSetImageId(int index, GameScreen game) {
		// The icon frame of the set.
		return sets[index].imageId;
	}

	static int getPrice(int itemID, GameScreen game) {
		WeaponStats ws = new WeaponStats(game);
		return ws.getPrice(itemID);
	}

	static boolean isWeapon(int itemID, GameScreen game) {
		int setIndex = Weapon.getSetIndex(itemID, game);
		Stage2 set = sets[setIndex];
		return set.weapons;
	}

	static int getForgeLimit(int itemID, GameScreen game) {
		WeaponStats ws = new WeaponStats(game);
		return ws.getForgeLimit(itemID);
	}

	static int[] getAllIds(int setIndex) {
		// Returns frame ids in frame order. The argument is a set index, not an item id.
		int[] ids = new int[sets[setIndex].frames.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = sets[setIndex].frames[i].id;
		}
		return ids;
	}

	static int[] getShopIds(int setIndex) {
		Vector tempIds = new Vector();
		for (int i = 0; i < sets[setIndex].frames.length; i++) {
			// Only the items for sale are kept, in item order.
			if (sets[setIndex].frames[i].forSale) {
				tempIds.addElement("" + sets[setIndex].frames[i].id);
			}
		}
		int[] ids = new int[tempIds.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = Integer.parseInt((String) tempIds.elementAt(i));
		}
		return ids;
	}
}
