/**
 * A skill or item effect. Item bonuses come from the magic field of itemType.txt
 * (type&power&turns&chance); skill effects are built per target by BattleHandler and, once they
 * hold, become a Battler's status (types 2 to 6) or effect (types 15 to 20).
 */
public final class Bonus {
	/**
	 * 0 damage, 1 heal, 2 sleep, 3 poison, 4 freeze, 5 burn, 6 regeneration, 7..10 cure 2..5,
	 * 11..14 resist 2..5, 15..17 raise attack, speed, critical, 18..20 lower them.
	 */
	int type;
	/** Strength: percent for 15..20, tenths of max hp per turn for 3, 5 and 6. */
	int power;
	/** The hp change a skill makes on its target, shown over it. */
	int damage;
	/** Turns left. */
	int turns;
	/** Percent chance that an item bonus takes effect. */
	int chance;
	/** Whether a skill's status landed. */
	boolean hit;

	private static Animation[] animations = new Animation[21];

	private static final String[] NAMES = {
		"受到伤害", "恢复体力", "陷入睡眠", "中毒", "被冰冻", "燃烧", "持续恢复体力",
		"解除睡眠", "解除中毒", "解除冰冻", "解除燃烧", "抵抗睡眠", "抵抗中毒", "抵抗冰冻", "抵抗燃烧",
		"攻击提升", "速度提升", "爆击提升", "攻击下降", "速度下降", "爆击下降"
	};

	static String describe(Bonus bonus) {
		String text = NAMES[bonus.type];
		// types 15 to 20 raise or lower a stat by power percent
		if (bonus.type >= 15) {
			text += bonus.power + "%";
		}
		if (bonus.chance > 0) {
			text += " 几率" + bonus.chance + "%";
		}
		if (bonus.turns > 0) {
			text += " " + bonus.turns + "回合";
		}
		return text;
	}

	/**
	 * The icon animation drawn on a unit under this status or effect type, loaded on first use.
	 */
	static Animation getAnimation(int type) {
		if (animations[type] == null) {
			String path;
			switch (type) {
			case 2:
				path = "/magic/sleep.ani";
				break;
			case 3:
				path = "/magic/poison.ani";
				break;
			case 4:
				path = "/magic/freeze.ani";
				break;
			case 5:
				path = "/magic/burn.ani";
				break;
			case 15:
			case 16:
			case 17:
				path = "/magic/up.ani";
				break;
			case 18:
			case 19:
			case 20:
				path = "/magic/down.ani";
				break;
			default:
				path = "/magic/heal.ani";
				break;
			}
			animations[type] = new Animation(path);
		}
		return animations[type];
	}
}
