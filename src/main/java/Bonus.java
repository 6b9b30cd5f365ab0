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

	static String describe(Bonus bonus) {
		String text = "";
		switch (bonus.type) {
		case 0:
			text = "受到伤害";
			break;
		case 1:
			text = "恢复体力";
			break;
		case 2:
			text = "陷入睡眠";
			break;
		case 3:
			text = "中毒";
			break;
		case 4:
			text = "被冰冻";
			break;
		case 5:
			text = "燃烧";
			break;
		case 6:
			text = "持续恢复体力";
			break;
		case 7:
			text = "解除睡眠";
			break;
		case 8:
			text = "解除中毒";
			break;
		case 9:
			text = "解除冰冻";
			break;
		case 10:
			text = "解除燃烧";
			break;
		case 11:
			text = "抵抗睡眠";
			break;
		case 12:
			text = "抵抗中毒";
			break;
		case 13:
			text = "抵抗冰冻";
			break;
		case 14:
			text = "抵抗燃烧";
			break;
		case 15:
			text = "攻击提升" + bonus.power + "%";
			break;
		case 16:
			text = "速度提升" + bonus.power + "%";
			break;
		case 17:
			text = "爆击提升" + bonus.power + "%";
			break;
		case 18:
			text = "攻击下降" + bonus.power + "%";
			break;
		case 19:
			text = "速度下降" + bonus.power + "%";
			break;
		case 20:
			text = "爆击下降" + bonus.power + "%";
			break;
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
