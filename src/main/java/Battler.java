/*
 * Models one combat unit and runs it through a per-tick state machine. setupLevel rolls stats from
 * the DataLoader base row, and levelUp grows them. applyAllBuffs rebuilds the live stats from the
 * base values plus weapon, equipment and effect bonuses. Commands such as setMoveState,
 * setDefendState, setRestState and startUltra set a state. After that, update advances its timers
 * and resolves hits, and render draws the same state from the same fields (stateTimer, hitFrame,
 * fadeStep, castTimer, numberTimer, digits). Sprite sheets live in DataLoader cache slots:
 * getSpriteSheet fills them, and releaseCache or releaseAllCaches empties them.
 */
import javax.microedition.lcdui.Graphics;

public final class Battler {

	/**
	 * 战斗者类别
	 *    0 - 平庸
	 *    1 - 能者
	 *    2 - 精英
	 *    3 - 天霸
	 * */
	public static String rankName(int rank) {
		// A rank outside 0..3 matches no case, so the empty string is returned.
		String result = "";
		switch (rank) {
		case 0:
			result = "平庸";
			break;
		case 1:
			result = "能者";
			break;
		case 2:
			result = "精英";
			break;
		case 3:
			result = "天霸";
			break;
		}
		return result;
	}

	/**
	 * Indexed by unit index and starts null. getUnitRank, getFavoredSet, getStartingSkills,
	 * getName and the cache helpers all dereference it, so it has to be set before any of them
	 * run.
	 */
	static UnitData[] unitData = null;
	public static int defaultGauge = 40;

	static {
		int[][] layout = new int[3][];
		layout[0] = new int[] { 0, 0, 8, 14 };
		layout[1] = new int[] { 8, 0, 25, 14 };
		layout[2] = new int[] { 33, 0, 23, 8 };
	}

	// 战士状态
	static final int IDLE = 0;
	/**
	 * MOVE plays a normal attack. BEATTACK, SHAKE and DODGE count down a hit reaction.
	 * ULTRA_ATTACK runs a skill effect. REST slides the unit out until it becomes ACTION.
	 */
	static final int MOVE = 1;
	static final int BEATTACK = 2;
	static final int DEAD = 3;
	static final int DEFEND = 4;
	static final int SHAKE = 5;
	static final int ULTRA_ATTACK = 6;
	static final int REST = 7;
	static final int ACTION = 8;
	static final int DODGE = 9;

	public static Animation getSpriteSheet(int index, GameScreen iw) {
		// Every lookup in this class builds a DataLoader on the screen before using its static
		// methods, so keep that call ahead of findSlot.
		new DataLoader(iw);
		final UnitData unit = Battler.unitData[index];
		CacheSlot slot = DataLoader.findSlot(unit.cacheKey);
		// The sheet is loaded on first request and then reused from the slot until releaseCache or
		// releaseAllCaches sets it back to null.
		if (slot.animation == null) {
			slot.animation = new Animation(slot.path);
		}
		return slot.animation;
	}

	// recover unit status to the lv
	static void setupLevel(Battler u, int lv) {
		// Rolls new stats for the unit's own index and screen. Growth only happens for levels
		// above the unit's current level field.
		int index = u.index;
		GameScreen iw = u.game;
		Battler.setupLevel(u, index, lv, iw);
	}

	/**
	 * 根据基础数据生成属性,再按等级成长
	 */
	static void setupLevel(Battler u, int index, int lv, GameScreen iw) {
		new DataLoader(iw);
		final int[] data = DataLoader.getData(index);
		// The random bonus added to each base value has a bound of 20 for hp and mp, 8 for attack
		// and defense, 5 for speed, 6 for dodge and 5 for critical.
		u.maxHp = (data[0] + DrawUtil.randomInt(GameScreen.random, 20));
		u.maxMp = (data[1] + DrawUtil.randomInt(GameScreen.random, 20));
		u.baseAttack = (data[2] + DrawUtil.randomInt(GameScreen.random, 8));
		u.baseDefense = (data[3] + DrawUtil.randomInt(GameScreen.random, 8));
		u.baseSpeed = (data[4] + DrawUtil.randomInt(GameScreen.random, 5));
		u.baseDodge = (data[5] + DrawUtil.randomInt(GameScreen.random, 6));
		u.baseCritical = data[6] + DrawUtil.randomInt(GameScreen.random, 5);
		// resetStats copies the rolled values into the live stats. A new unit has hp and mp at 0,
		// so it starts full.
		resetStats(u);
		// The constructor starts level at 1, so a level of 1 or lower adds no growth. Each later
		// level rolls growth randomly.
		while (u.level < lv) {
			levelUp(u, false);
		}
	}
	static int getUnitRank(int index) {
		return Battler.unitData[index].rank;
	}
	static int getFavoredSet(int index) {
		return Battler.unitData[index].weaponSet;
	}
	static int getBaseSpeed(int index, GameScreen iw) {
		// Doubles per rank: 400 at rank 0, up to 3200 at rank 3. getRank only returns 0..3, so the
		// default of 300 is never kept.
		final int rank = getRank(index, iw);
		int baseSpeed = 300;
		switch (rank) {
		case 3:
			baseSpeed = 3200;
			break;
		case 2:
			baseSpeed = 1600;
			break;
		case 1:
			baseSpeed = 800;
			break;
		case 0:
			baseSpeed = 400;
			break;
		}
		return baseSpeed;
	}

	static int[][] getStartingSkills(int index) {
		return Battler.unitData[index].skills;
	}

	static void releaseCache(int index) {

		// Releases only this unit's cached sheet. The next getSpriteSheet call for the same
		// cacheKey loads it again.
		final UnitData unit = unitData[index];
		CacheSlot slot = DataLoader.findSlot(unit.cacheKey);
		if (slot.animation != null) {
			Animation.release(slot.animation);
			slot.animation = null;
		}
	}
	static void releaseAllCaches() {
		// Null slots are skipped. Every filled slot has its animation released and nulled, so
		// later getSpriteSheet calls rebuild it.
		for (int i = 0; i < DataLoader.slots.length; i++) {
			if (DataLoader.slots[i] == null) {
				continue;
			}
			if (DataLoader.slots[i].animation != null) {
				Animation.release(DataLoader.slots[i].animation);
				DataLoader.slots[i].animation = null;
			}
		}
	}
	/**
	 * 取得这名战士的类别
	 * */
	static int getRank(int index, GameScreen iw) {
		new DataLoader(iw);
		// The rank comes from the largest entry from index 2 on, so hp and mp are ignored. For
		// example, a peak of 85 gives rank 2. A peak of 95 or more gives rank 3. A peak of 0 or
		// less also reaches the final else and gives rank 3, because max starts at 0.
		final int[] base = DataLoader.getData(index);
		int max = 0;
		for (int i = 2; i < base.length; i++) {
			if (base[i] > max) {
				max = base[i];
			}
		}
		int result = 0;
		// 普通型
		if (max > 0 && max < 60) {
			result = 0;
		} else if (max >= 60 && max < 80) {
			result = 1;
		}
		else if (max >= 80 && max < 95) {
			result = 2;
		} else {
			result = 3;
		}
		return result;
	}

	// index (react to unitdata)
	int index;

	// position and area on the battle field
	int originX, originY, areaWidth, areaHeight;

	// basic attr
	int hp, maxHp, prevMaxHp;
	/**
	 * Each pair holds the live value and the base value that applyAllBuffs rebuilds it from.
	 * prevMaxHp is the effective hp cap including gear, and applyDamage clamps hp to it.
	 */
	int attack, baseAttack;
	int critical, baseCritical;
	int speed, baseSpeed;
	int dodge, baseDodge;
	int defense, baseDefense;
	/**
	 * prevMaxMp is the mp cap including gear. resetStats uses the gap between it and mp to keep
	 * spent mana across a rebuild.
	 */
	int mp, prevMaxMp, maxMp;
	// status: dead, defend...
	int state;
	/**
	 * Ticks left in a hit reaction. applyAction and the skill hit set it to 20, and update applies
	 * the stored damage when it reaches 0.
	 */
	private int stateTimer = 0;
	/**
	 * fadeStep and fadeTimer drive the death blink. onDefeated zeroes both, update steps them, and
	 * render reads them.
	 */
	private int fadeStep = 0;
	private int fadeTimer = 0;
	// current damage
	private int damage = 0;
	/**
	 * The hp change stored by setMoveState and handed to applyAction when the attack action
	 * finishes.
	 */
	private int pendingDamage = 0;
	// 本回合已完成行动
	boolean finished = false;
	/**
	 * Ticks since the hit. update caps it at 15, and render only draws sparks while it is below
	 * 10.
	 */
	private int hitFrame = 0;
	private int castTimer = 0;
	/**
	 * Settlement ticks for a skill. startUltra sets it to 10 and phase 0 counts it down.
	 */
	private int actionTimer = 0;
	Battle battle = null;
	/**
	 * Skill results indexed like game.actors; set by startUltra.
	 */
	private Bonus[] skills;
	private GameScreen game;

	/**
	 * Builds glyph indices for the floating number. Row 0 is the sign glyph (1 when positive, 0
	 * otherwise), and each digit d becomes glyph d+2. For example, -35 gives 0, 5, 7. A value of 0
	 * gives 0, 2. Column 1 is each glyph's pop-in stage. digitsDirty keeps the digits from being
	 * rebuilt until render clears them.
	 */
	private void showNumber(int damage) {
		if (!digitsDirty) {
			return;
		}
		this.damage = damage;
		String s = null;
		boolean plus = false;
		if (this.damage > 0) {
			s = String.valueOf(this.damage);
			plus = true;
		} else {
			s = String.valueOf(-1 * this.damage);
		}
		final int len = 1 + s.length();
		digits = new int[len][2];
		// 符号,+ 或 -
		digits[0][0] = 0;
		digits[0][1] = 0;
		if (plus) {
			digits[0][0]++;
		}
		for (int i = 1; i < digits.length; i++) {
			digits[i][0] = Integer.parseInt(s.substring(i - 1, i)) + 2;
			digits[i][1] = 0;
		}
		digitsDirty = false;
		// The timer only starts when none is running. It is three ticks per glyph plus one, with a
		// floor of 10: three glyphs give 10, and five glyphs give 16.
		if (numberTimer < 0) {
			numberTimer = digits.length * 3 + 1;
			if (numberTimer < 10) {
				numberTimer = 10;
			}
		}
	}

	/**
	 * Raises the level and then may roll stat growth from the unit's base row. A stat that wins
	 * its roll grows its live value, its base value and, for hp and mp, the cap as well, so a
	 * later applyAllBuffs keeps the gain.
	 */
	static void levelUp(Battler battler, boolean sure) {

		// The finished level's cost is taken from the experience, with a floor of 0, before the cost of
		// the next level is worked out.
		battler.level++;
		battler.exp -= battler.nextLevelExp;
		if (battler.exp < 0) {
			battler.exp = 0;
		}
		battler.nextLevelExp = GameScreen.expForLevel(battler, battler.level);
		// 非必定成长时 1/9 的几率不加属性
		if (!sure) {
			if (DrawUtil.randomInt(GameScreen.random, 9) == 0) {
				return;
			}
		}
		{
			// 增加属性
			final int index = battler.index;
			final GameScreen iw = battler.game;
			new DataLoader(iw);
			// 找出这个人的base属性
			// hp mp 攻击 防御 速度 回避 暴击
			final int[] base = DataLoader.getData(index);

			// table[i][0] - 加值, table[i][1] - 概率
			final int[][] table = new int[7][2];
			int amount;
			int prob;

			// For hp, the amount is a quarter of the base with a floor of 5. The chance is 20 plus
			// the amount by which the base exceeds 105, clamped to 10..90. For example, base 120
			// gives amount 30 and chance 35.
			amount = base[0] / 4;
			if (amount <= 5) {
				amount = 5;
			}
			table[0][0] = amount;
			prob = 20 + (base[0] - 105);
			if (prob < 10) {
				prob = 10;
			}
			if (prob > 90) {
				prob = 90;
			}
			table[0][1] = prob;

			// For mp the chance starts at 10 and is measured from 40: base 60 gives amount 15 and
			// chance 30.
			amount = base[1] / 4;
			if (amount <= 5) {
				amount = 5;
			}
			table[1][0] = amount;
			prob = 10 + (base[1] - 40);
			if (prob < 10) {
				prob = 10;
			}
			if (prob > 90) {
				prob = 90;
			}
			table[1][1] = prob;

			// Attack and defense use a floor of 4 and are measured from 25: base 40 gives amount
			// 10 and chance 35.
			amount = base[2] / 4;
			if (amount <= 4) {
				amount = 4;
			}
			table[2][0] = amount;
			prob = 20 + (base[2] - 25);
			if (prob < 10) {
				prob = 10;
			}
			if (prob > 90) {
				prob = 90;
			}
			table[2][1] = prob;

			amount = base[3] / 4;
			if (amount <= 4) {
				amount = 4;
			}
			table[3][0] = amount;
			prob = 20 + (base[3] - 25);
			if (prob < 10) {
				prob = 10;
			}
			if (prob > 90) {
				prob = 90;
			}
			table[3][1] = prob;

			// Speed and critical have a floor of 3 and are measured from 10, and their chance is
			// capped at 80 instead of 90. For example, base speed 30 gives amount 7 and chance 40.
			amount = base[4] / 4;
			if (amount <= 3) {
				amount = 3;
			}
			table[4][0] = amount;
			prob = 20 + (base[4] - 10);
			if (prob < 10) {
				prob = 10;
			}
			if (prob > 80) {
				prob = 80;
			}
			table[4][1] = prob;

			amount = base[5] / 4;
			if (amount < 3) {
				amount = 3;
			}
			table[5][0] = amount;
			prob = 20 + (base[5] - 10);
			if (prob < 10) {
				prob = 10;
			}
			if (prob > 90) {
				prob = 90;
			}
			table[5][1] = prob;

			amount = base[6] / 4;
			if (amount < 3) {
				amount = 3;
			}
			table[6][0] = amount;
			prob = 20 + (base[6] - 10);
			if (prob < 10) {
				prob = 10;
			}
			if (prob > 80) {
				prob = 80;
			}
			table[6][1] = prob;

			// 加法开始
			for (int i = 0; i < table.length; i++) {
				// 给附加属性抽签
				final int[] add = table[i];
				// The roll passes when randomInt(100) is at most the chance. The gain is half the
				// amount plus randomInt(half the amount). For example, amount 30 gives 15 plus
				// randomInt(15).
				if (DrawUtil.randomInt(GameScreen.random, 100) <= add[1]) {
					int value = 0;
					value += add[0] / 2;
					value += DrawUtil.randomInt(GameScreen.random, add[0] / 2);
					switch (i) {
					case 0:
						// hp and mp raise the current value and both caps together, so the unit
						// keeps the same shortfall from its new maximum.
						battler.hp += value;
						battler.prevMaxHp += value;
						battler.maxHp += value;
						break;
					case 1:
						battler.mp += value;
						battler.prevMaxMp += value;
						battler.maxMp += value;
						break;
					case 2:
						battler.attack += value;
						battler.baseAttack += value;
						break;
					case 3:
						battler.defense += value;
						battler.baseDefense += value;
						break;
					case 4:
						battler.speed += value;
						battler.baseSpeed += value;
						break;
					case 5:
						battler.dodge += value;
						battler.baseDodge += value;
						break;
					case 6:
						battler.critical += value;
						battler.baseCritical += value;
						break;
					}
				}
			}
		}
	}

	/**
	 * effects数组 7行3列
	 *    effects[i][0] - 效果类型, -1 表示空位
	 *    effects[i][1] - 效果数值
	 * */
	int[][] effects = new int[7][3];
	/**
	 * Counts filled effects rows. addSkill refuses new entries once it reaches 7.
	 */
	int skillCount = 0;
	int pendingCount = 0;
	private int side = 0;
	int lastValue = 0;
	boolean flag = false;
	/**
	 * 是否显示
	 */
	boolean visible = true;
	boolean[] flags = new boolean[2];
	/**
	 * The weapon's Bonus supplies the normal-attack effect in update, and its wear is checked
	 * before a damaging swing.
	 */
	Weapon weapon;
	/**
	 * Parallel to equipmentSets, one item per set id. A null entry means that slot is empty and is
	 * skipped everywhere.
	 */
	Weapon[] equipment;

	/**
	 * 初始化槽位
	 */
	private static void initSlots(Battler u) {
		u.weapon = null;
		// equipmentSets and equipment are parallel arrays of the same length, with one item slot per
		// unlocked id.
		final int[] skills = Weapon.getArmorSetIds();
		u.equipmentSets = new int[skills.length];
		u.equipment = new Weapon[skills.length];
		for (int i = 0; i < skills.length; i++) {
			u.equipmentSets[i] = skills[i];
		}
	}

	int[] equipmentSets;

	/**
	 * A value of -1 means no floating number. render counts it down once per draw, and when it
	 * goes below 0 render clears digits so the next showNumber rebuilds them.
	 */
	private int numberTimer = -1;

	public Battler(final GameScreen iw, int index) {

		//  index = 0..n , unit index in the dbdata
		lastValue = 0;
		skillCount = 0;
		pendingCount = 0;
		for (int i = 0; i < flags.length; i++) {
			flags[i] = false;
		}
		flag = false;

		// initSlots only reads Weapon's set ids, so it is fine to run before game is assigned.
		initSlots(this);
		this.game = iw;
		this.index = index;
		this.active = false;
		level = 1;
		// Every effect row starts as -1, which addSkill reads as free.
		for (int i = 0; i < effects.length; i++) {
			effects[i][0] = -1;
		}
		this.visible = true;
		this.exp = 0;
		// The cost of the first level is taken at level 1. levelUp recomputes it after each level.
		this.nextLevelExp = GameScreen.expForLevel(this, level);

	}

	boolean active = false;

	int level = 0;

	int exp = 0;
	int nextLevelExp = 0;

	/**
	 * Returns the position of sid in equipmentSets, or -1 if it is absent. With duplicate ids the
	 * first one wins.
	 */
	static int indexOfSet(Battler battler, int sid) {
		int idx = -1;
		for (int i = 0; i < battler.equipmentSets.length; i++) {
			if (battler.equipmentSets[i] == sid) {
				idx = i;
				break;
			}
		}
		return idx;
	}

	int frame = 0;
	int frameTick = 0;
	private int[][] digits = null;

	static void setDefendState(Battler battler, int side) {
		// A side of -1 makes update and slideOut use the ally label offsets, and any other value
		// uses the enemy ones. Setting numberTimer to -1 lets render drop any floating number.
		battler.side = side;
		battler.numberTimer = -1;
		battler.state = Battler.DEFEND;
	}

	static void setRestState(Battler battler, int side) {
		battler.side = side;
		battler.numberTimer = -1;
		battler.state = Battler.REST;
	}

	Bonus status = null;
	Bonus effect = null;

	private static boolean canApplyEffect(Battler attacker, Battler defender,
			Bonus skill) {
		// Status types 2 to 5 are blocked when the defender's gear wins a hasEffect roll for the
		// matching type 11 to 14. For example, poison (3) is refused by a worn type-12 bonus that
		// passes its chance. Every other type passes.
		switch (skill.type) {
		// 睡眠
		case 2:
			if (hasEffect(attacker, defender, 11)) {
				return false;
			}
			break;
		// 中毒
		case 3:
			if (hasEffect(attacker, defender, 12)) {
				return false;
			}
			break;
		// 冰冻
		case 4:
			if (hasEffect(attacker, defender, 13)) {
				return false;
			}
			break;
		// 燃烧
		case 5:
			if (hasEffect(attacker, defender, 14)) {
				return false;
			}
			break;
		}
		return true;
	}

	/**
	 * 发动特效攻击: 读取特效脚本并为每个目标生成特效单元
	 */
	static void startUltra(Battler battler, int effectId, Bonus[] skills,
			int level, Battler[] targets) {
		battler.battle = null;
		battler.battle = new Battle(battler.game, effectId, level);
		final Battle battle = battler.battle;
		// direction is 1 when the caster is the screen's chosenUnit and -1 otherwise. An @myOwn
		// script flips it further down.
		final int direction = battler == battler.game.chosenUnit ? 1 : -1;
		battle.targets = targets;
		battle.config = new BattleConfig(battle.game);
		final BattleConfig config = battle.config;
		new EffectScripts(battle.game);
		final String path = EffectScripts.getPath(battle.effectId);
		final String text = GameScreen.resources.readResourceText(path);
		// The <init> block supplies the effect animation name, a layout keyword, the copy count
		// per target and the frame interval. Each value is read from just after its colon up to
		// the next CRLF. Empty text leaves the fields as BattleConfig created them.
		if (text != null && !text.equals("")) {
			final int start = text.indexOf("<init>", 0);
			final String init = text.substring(start + 1,
					text.indexOf("</init>", start));
			int pos = init.indexOf(":", init.indexOf("@name:", 0));
			config.animation = new Animation(init.substring(pos + 1,
					init.indexOf("\r\n", pos)));
			if (init.indexOf("@middle", 0) != -1) {
				config.layout = "middle";
			}
			// The flags are tested in order and each match overwrites the last, so @randomall
			// beats every other layout keyword.
			if (init.indexOf("@randomtop!", 0) != -1) {
				config.layout = "randomTop";
			}
			if (init.indexOf("@randombottom!", 0) != -1) {
				config.layout = "randomBottom";
			}
			if (init.indexOf("@randommiddle!", 0) != -1) {
				config.layout = "randomMiddle";
			}
			if (init.indexOf("@randomtopleft!", 0) != -1) {
				config.layout = "randomTopLeft";
			}
			if (init.indexOf("@randomall", 0) != -1) {
				config.layout = "randomall";
			}
			if (init.indexOf("@myOwn", 0) != -1) {
				config.reversed = true;
			}
			pos = init.indexOf(":", init.indexOf("@count", 0));
			config.count = Integer.parseInt(init.substring(pos + 1,
					init.indexOf("\r\n", pos)));
			pos = init.indexOf(":", init.indexOf("@frame", 0));
			config.interval = Integer.parseInt(init.substring(pos + 1,
					init.indexOf("\r\n", pos)));
		}
		battle.direction = direction;
		Battle.battlePhase = 2;
		// One Participant per target × count × repeat, stored target-major. For example, 2 targets
		// with count 3 and repeat 1 give six slots, with target 1 in slots 3..5.
		battle.participants = new Participant[config.count * battle.repeat
				* battle.targets.length];
		if (config.reversed) {
			if (battle.direction == -1) {
				battle.direction = 1;
			} else if (battle.direction == 1) {
				battle.direction = -1;
			}
		}
		for (int t = 0; t < battle.targets.length; t++) {
			for (int k = 0; k < config.count * battle.repeat; k++) {
				final Participant p = new Participant();
				// Copies on the same target start staggered: copy k=2 with interval 4 waits 8
				// ticks.
				p.delay = k * config.interval;
				p.mirrored = config.reversed;
				p.unit = battle.targets[t];
				battle.participants[t * config.count * battle.repeat + k] = p;
				final Battler target = battle.targets[t];
				int px = target.originX;
				int py = target.originY;
				final int w = target.areaWidth;
				final int h = target.areaHeight;
				// The position starts at the target's origin, and middle keeps it. randomall
				// scatters across the width and the upper two thirds. randomBottom drops to two
				// thirds of the height, and randomMiddle to half. randomTopLeft only shifts right
				// by the width when direction is -1. For example, h=30 gives the offset h/3<<1 =
				// 20.
				if (!config.layout.equals("middle")) {
					if (config.layout.equals("randomall")) {
						px += DrawUtil.randomInt(GameScreen.random, w);
						py += DrawUtil.randomInt(GameScreen.random, h / 3 << 1);
					} else if (config.layout.equals("randomTop")) {
						px += DrawUtil.randomInt(GameScreen.random, w);
					} else if (config.layout.equals("randomBottom")) {
						px += DrawUtil.randomInt(GameScreen.random, w);
						py += h / 3 << 1;
					} else if (config.layout.equals("randomMiddle")) {
						px += DrawUtil.randomInt(GameScreen.random, w);
						py += h / 2;
					} else if (config.layout.equals("randomTopLeft")
							&& battle.direction == -1) {
						px += w;
					}
				}
				p.x = px;
				p.y = py;
			}
		}
		battler.state = Battler.ULTRA_ATTACK;
		// Cast glow is drawn while castTimer > 8, at row (20-castTimer)/2 of glowFrames. Timer 20
		// gives row 0 and 9 gives row 5, so the table needs six rows.
		battler.castTimer = 20;
		// Phase 0 runs for ten ticks, and the caster's own heal is applied only while this is
		// still 10.
		battler.actionTimer = 10;
		battler.skills = skills;
		battler.damage = 0;
		battler.frame = effectId % 6 + 2;
		// The cast plays the last action on the unit's sheet.
		battler.frame = Animation.getActionCount(getSpriteSheet(battler.index,
				battler.game)) - 1;
		battler.frameTick = 0;
	}

	/**
	 * Fails when the table is full (7), when the type is already present, or when no row is free.
	 * Otherwise it fills the first -1 row and returns true.
	 */
	static boolean addSkill(Battler battler, int type, int value) {
		if (battler.skillCount >= 7) {
			return false;
		}
		// 同类效果检测
		for (int i = 0; i < battler.effects.length; i++) {
			if (type == battler.effects[i][0]) {
				return false;
			}
		}
		for (int i = 0; i < battler.effects.length; i++) {
			if (battler.effects[i][0] == -1) {
				battler.effects[i][0] = type;
				battler.effects[i][1] = value;
				battler.skillCount++;
				return true;
			}
		}
		return false;
	}

	private static void applyAction(Battler ready, int value, Bonus skill,
			boolean start) {
		// Delivers a normal attack to ready. start becomes the screen's hitFlash, which update
		// clears when the 20-tick reaction ends.
		ready.game.hitFlash = start;
		// Being struck clears a sleep status (type 2) before any new status is set.
		if (ready.status != null && ready.status.type == 2) {
			ready.status = null;
		}
		if (skill != null) {

			// Passing ready as both arguments checks the target's own gear for resistance. The
			// message appears only when the status actually changes.
			if (canApplyEffect(ready, ready, skill)) {
				if (ready.status != skill) {
					final String des = ready.game.getUnitName(ready)
							+ Bonus.describe(skill);
					GameScreen.showMessage(des, null);
				}
				ready.status = skill;
				applyAllBuffs(ready);
			}
		}

		ready.state = Battler.BEATTACK;
		ready.stateTimer = 20;
		ready.hitFrame = 0;
		ready.damage = value;
		ready.showNumber(ready.damage);

		// A negative value is damage. Each worn item goes through wearItem, and when that returns
		// true, unequipBroken receives the item's set index.
		if (value < 0) {
			int di = 0;
			while (di < ready.equipment.length) {
				if (ready.equipment[di] != null) {
					if (ready.game.wearItem(ready.equipment[di])) {
						final int setIdx = Weapon
								.getSetIndex(ready.equipment[di].index, ready.game);
						ready.game.unequipBroken(ready, setIdx);
					}
				}
				di++;
			}
		}
	}

	private static void onDefeated(Battler b) {
		// Starts the death fade from step 0 and queues the defeat message for the screen.
		b.numberTimer = -1;
		b.state = Battler.DEAD;
		b.fadeTimer = 0;
		b.fadeStep = 0;
		b.game.addPendingMessage(new StringBuffer(String.valueOf(b.game
				.getUnitName(b))).append(" 已经阵亡").toString());
	}

	private static void slideOut(Battler battler) {
		// Side -1 uses this unit's slot in the ally arrays, and any other side uses the enemy
		// arrays. The width threshold uses the size of the sprite's current frame.
		if (battler.side == -1) {
			int index = GameScreen.indexOfGeneral(battler, true);
			battler.game.allyLabelWidths[index] += 15;
			int[] size1 = Animation.getSize(
					getSpriteSheet(battler.index, battler.game),
					battler.game.allyUnits[index].frame,
					battler.game.allyUnits[index].frameTick);
			// The slide-out offset grows 15 per tick until it passes the sprite width plus 30, then the unit
			// acts.
			if (battler.game.allyLabelWidths[index] >= size1[0] + 30) {
				// For example, a 40-pixel-wide sprite needs 70, so starting from 0 the fifth tick
				// (75) switches to ACTION.
				battler.state = Battler.ACTION;
			}
		} else {
			int index = GameScreen.indexOfGeneral(battler, false);
			battler.game.enemyLabelWidths[index] += 15;
			int[] size1 = Animation.getSize(
					getSpriteSheet(battler.game.enemyUnits[index].index,
							battler.game), battler.game.enemyUnits[index].frame,
					battler.game.enemyUnits[index].frameTick);
			if (battler.game.enemyLabelWidths[index] >= size1[0] + 30) {
				battler.state = Battler.ACTION;
			}
		}
	}

	private boolean criticalHit = false;

	static void setMoveState(Battler u2, int command, boolean result, int side) {
		// command is the amount applyAction later adds to the target's hp, so a negative value
		// means damage. result is stored in criticalHit and passed on as the target's hitFlash.
		u2.criticalHit = result;
		u2.numberTimer = -1;
		u2.state = Battler.MOVE;
		u2.side = side;
		u2.pendingDamage = command;
		// A damaging swing sends the attacker's own weapon through wearItem before the animation
		// starts.
		if (u2.pendingDamage < 0) {
			if (u2.weapon != null) {
				if (u2.game.wearItem(u2.weapon)) {
					int setIdx = Weapon.getSetIndex(u2.weapon.index, u2.game);
					u2.game.unequipBroken(u2, setIdx);
				}
			}
		}
		// With three or fewer actions, the last one is used. Otherwise, half the time the frame is
		// replaced by 3 plus randomInt(count-3); with five actions that is 3 + randomInt(2).
		final int count = Animation
				.getActionCount(getSpriteSheet(u2.index, u2.game));
		u2.frame = count - 1;
		// 动作多于 3 个时随机选一个攻击动作
		if (count > 3) {
			final int rand = DrawUtil.randomInt(GameScreen.random, 2);
			if (rand == 0) {
				u2.frame = 3 + DrawUtil.randomInt(GameScreen.random,
						count - 3);
			}
		}
		u2.frameTick = 0;
	}

	/**
	 * Checks the weapon first and then each equipment slot in order. It returns true at the first
	 * item whose Bonus has this type and whose randomInt(100) roll is at most its chance. Each
	 * matching item rolls separately, so several matching items raise the odds. Null bonuses are
	 * skipped.
	 */
	private static boolean hasEffect(Battler attacker, Battler unit, int type) {
		Bonus skill = null;
		if (unit.weapon != null) {
			skill = Weapon.getBonus(unit.weapon, unit.weapon.index, attacker.game);
			if (null == skill) {

			} else {
				if (skill.type == type) {
					final int rand = DrawUtil.randomInt(GameScreen.random, 100);
					if (rand <= Weapon.getBonus(unit.weapon, unit.weapon.index,
							attacker.game).chance) {
						return true;
					}
				}
			}
		}

		final int t = unit.equipment.length;
		int i = 0;
		while (i < t) {
			if (unit.equipment[i] != null) {
				skill = Weapon.getBonus(unit.equipment[i], unit.equipment[i].index,
						attacker.game);
				if (null == skill) {

				} else {
					if (skill.type == type) {
						final int rand = DrawUtil.randomInt(GameScreen.random,
								100);
						if (rand <= Weapon.getBonus(unit.equipment[i],
								unit.equipment[i].index, attacker.game).chance) {
							return true;
						}
					}
				}

			}
			i++;
		}
		return false;
	}

	/**
	 * Advances the current state by one tick and then steps the floating number's glyph stages.
	 */
	public static void update(Battler unit) {

		switch (unit.state) {
		case Battler.MOVE: {

			// Single-frame actions advance every 20 animTicks and multi-frame actions every 3, so
			// a held pose still lasts a while.
			if (Animation.getFrameCount(getSpriteSheet(unit.index, unit.game),
					unit.frame) <= 1) {
				if (GameScreen.animTick % 20 == 0) {
					unit.frameTick++;
				}
			} else {
				if (GameScreen.animTick % 3 == 0) {
					unit.frameTick++;
				}
			}
			// When the action ends the hit lands on the opponent: chosenUnit strikes currentUnit,
			// and any other unit strikes chosenUnit. The unit then marks itself finished and goes
			// idle.
			if (unit.frameTick >= Animation.getFrameCount(
					getSpriteSheet(unit.index, unit.game), unit.frame)) {
				// 当前普通攻击效果
				Bonus skill = null;
				// A weapon bonus with chance 0 or less always fires. Otherwise randomInt(100) must
				// be at most chance, or no effect is passed on.
				if (unit.weapon != null) {
					skill = Weapon.getBonus(unit.weapon, unit.weapon.index,
							unit.game);
					if (null == skill) {

					} else {
						// 按几率触发物品效果
						if (skill.chance <= 0
								|| DrawUtil.randomInt(GameScreen.random, 100) <= skill.chance) {

						} else {
							skill = null;
						}
					}
				}

				if (unit == unit.game.chosenUnit) {
					applyAction(unit.game.currentUnit, unit.pendingDamage,
							skill, unit.criticalHit);
				} else {
					applyAction(unit.game.chosenUnit, unit.pendingDamage,
							skill, unit.criticalHit);
				}

				unit.finished = true;
				resetState(unit);
			}
			break;
		}
		case Battler.BEATTACK:
		case Battler.SHAKE:
		case Battler.DODGE: {
			// hitFrame climbs to 15 and stays there. When stateTimer runs out, the stored damage
			// is applied, and the unit goes idle or, if killed, starts dying.
			unit.stateTimer--;
			unit.hitFrame++;
			if (unit.hitFrame >= 15) {
				unit.hitFrame = 15;
			}
			if (unit.stateTimer <= 0) {
				unit.game.hitFlash = false;
				final boolean ok = applyDamage(unit, unit.damage);
				unit.damage = 0;
				if (!ok) {
					resetState(unit);
				} else {
					unit.game.actorList.indexOf(unit);
					onDefeated(unit);
				}
			}
			break;
		}
		case Battler.DEAD:
			// fadeStep rises by 2 each time fadeTimer runs out, and the next wait is
			// (8-fadeStep)*2. That gives waits of 12, 8, 4 and 0 after steps 2, 4, 6 and 8. The
			// next round would pass 8, so fadeStep is held at 8 and the unit returns to IDLE.
			if (unit.fadeTimer <= 0) {
				unit.fadeStep += 2;
				if (unit.fadeStep > 8) {
					unit.fadeStep = 8;
					resetState(unit);
				}
				unit.fadeTimer = (8 - unit.fadeStep) << 1;
			} else {
				unit.fadeTimer--;
			}
			break;
		case Battler.DEFEND: {
			if (unit.side == -1) {
				int index = GameScreen.indexOfGeneral(unit, true);
				// Defending brings the slide offset back 10 per tick. Once it would go below 0 it is clamped,
				// the unit may act again, and it returns to idle.
				unit.game.allyLabelWidths[index] -= 10;
				if (unit.game.allyLabelWidths[index] < 0) {
					unit.game.allyLabelWidths[index] = 0;
					unit.finished = false;
					resetState(unit);
				}
			} else {
				int index = GameScreen.indexOfGeneral(unit, false);
				unit.game.enemyLabelWidths[index] -= 10;
				if (unit.game.enemyLabelWidths[index] < 0) {
					unit.game.enemyLabelWidths[index] = 0;
					unit.finished = false;
					resetState(unit);
				}
			}
			break;
		}
		case Battler.ULTRA_ATTACK: {
			// 阶段 2: 施放者播放动作
			if (Battle.battlePhase == 2) {

				// castTimer counts down to -1 and stays there. render only draws the glow while it
				// is above 8.
				unit.castTimer--;
				if (unit.castTimer < 0) {
					unit.castTimer = -1;
				}
				if (Animation.getFrameCount(
						getSpriteSheet(unit.index, unit.game), unit.frame) <= 1) {
					if (GameScreen.animTick % 15 == 0) {
						unit.frameTick++;
					}
				} else {
					if (GameScreen.animTick % 3 == 0) {
						unit.frameTick++;
					}
				}
				// When the cast action ends the caster returns to frame 0 and phase 1 begins.
				// battlePhase is static on Battle, so every Battle shares it.
				if (unit.frameTick >= Animation.getFrameCount(
						getSpriteSheet(unit.index, unit.game), unit.frame)) {
					unit.frame = 0;
					unit.frameTick = 0;
					unit.castTimer = -1;
					Battle.battlePhase = 1;
				}
			}

			final Battle battle = unit.battle;
			// tick wraps to 0 after 1000, and participants advance a frame on every third tick.
			battle.tick++;
			if (battle.tick > 1000) {
				battle.tick = 0;
			}

			// 阶段 1: 播放特效并判定命中
			if (Battle.battlePhase == 1) {

				// Each unfinished participant first waits out its delay and then plays the effect
				// frame by frame. A frame with a non-empty bounds box counts as a hit on its unit
				// unless the participant is mirrored; any other frame counts as a miss.
				int i = 0;
				while (i < battle.participants.length) {
					if (battle.participants[i].finished) {
						i++;
						continue;
					}
					if (battle.participants[i].delay > 0) {
						battle.participants[i].delay--;
						i++;
						continue;
					}

					{
						final Battle b = battle;
						final Participant p = b.participants[i];
						if (p.progress < Animation.getFrameCount(
								b.config.animation, 0)) {
							final Bounds box = Animation.getBounds(
									b.config.animation, 0, p.progress);
							final int flip = b.direction;
							// 命中
							if (box != null && box.width > 0 && box.height > 0
									&& !p.mirrored) {
								// Direction -1 points chosenUnit at the struck unit and any other
								// direction points currentUnit at it, which the miss test and
								// render then read.
								if (flip == -1) {
									b.game.chosenUnit = p.unit;
								} else {
									b.game.currentUnit = p.unit;
								}

								if (p.unit.status != null
										&& p.unit.status.type == 2) {
									p.unit.status = null;
								}
								p.unit.numberTimer = -1;
								// a caster among its own targets goes on with its skill
								if (p.unit != unit) {
									p.unit.state = Battler.BEATTACK;
								}
								p.unit.stateTimer = 20;
								if (p.unit.hitFrame <= 0) {
									p.unit.hitFrame = 0;
								}
							} // 未命中
							else {
								if (flip == -1) {
									b.game.chosenUnit = p.unit;
								} else {
									b.game.currentUnit = p.unit;
								}

								p.unit.numberTimer = -1;
								p.unit.stateTimer = 20;
								// A miss only switches to DODGE while chosenUnit and currentUnit
								// differ and the unit is not the caster.
								if (p.unit.game.chosenUnit != p.unit.game.currentUnit && p.unit != unit) {
									p.unit.state = Battler.DODGE;
								}
							}
							if (b.tick % 3 == 0) {
								p.progress++;
							}
							if (p.progress >= Animation.getFrameCount(
									b.config.animation, 0)) {
								p.finished = true;
							}
						}
					}
					i++;
				}

				// Phase 0 starts once every participant is finished. An empty participant array
				// meets this on the first tick.
				int num = 0;
				for (int j = 0; j < battle.participants.length; j++) {
					if (battle.participants[j].finished) {
						num++;
					}
				}
				if (num == battle.participants.length) {
					Battle.battlePhase = 0;
				}

			}
			// 阶段 0: 结算技能效果
			if (Battle.battlePhase == 0) {

				final Battler ready = unit;
				int i;
				// skills is indexed by position in game.actors, so it must be at least as long as
				// actors. This loop runs every tick until actionTimer reaches 0. The status and
				// effect checks keep each message to the first tick, and the caster's own heal is
				// applied on the first tick only.
				for (i = 0; i < ready.game.actors.length; i++) {

					// 打印数字
					if (ready.skills[i].damage != 0) {
						// A non-zero damage shows a number over that actor. Because of
						// digitsDirty, showNumber only rebuilds the digits when none are
						// displayed.
						ready.game.actors[i].showNumber(ready.skills[i].damage);
					}
					switch (ready.skills[i].type) {
					case 0:
					case 1:
						// Of the damage entries, only the caster's own type-1 entry is applied
						// here, as healing through its absolute value. Other entries are only
						// shown.
						if (ready.game.actors[i] == ready
								&& ready.skills[i].type == 1 && ready.actionTimer == 10) {
							ready.skills[i].damage = Math
									.abs(ready.skills[i].damage);
							applyDamage(ready, ready.skills[i].damage);
						}
						break;
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						// Status types 2..6 land only on a hit that also passes the target's
						// resistance roll from canApplyEffect.
						if (ready.skills[i].hit
								&& Battler.canApplyEffect(ready,
										ready.game.actors[i], ready.skills[i])) {
							if (ready.game.actors[i].status != ready.skills[i]) {
								final String des = ready.game
										.getUnitName(ready.game.actors[i])
										+ Bonus.describe(ready.skills[i]);
								GameScreen.showMessage(des, null);
							}
							ready.game.actors[i].status = ready.skills[i];
							applyAllBuffs(ready);
						}
						break;
					// 解除睡眠
					case 7:
						// Types 7..10 each clear only their own status (sleep, poison, freeze,
						// burn), and do nothing if another status is present.
						if (ready.game.actors[i].status != null
								&& ready.game.actors[i].status.type == 2) {
							ready.game.actors[i].status = null;
							final String des = "解除"
									+ ready.game.getUnitName(ready.game.actors[i])
									+ "的睡眠状态";
							GameScreen.showMessage(des, null);
							applyAllBuffs(ready);
						}
						break;
					// 解除中毒
					case 8:
						if (ready.game.actors[i].status != null
								&& ready.game.actors[i].status.type == 3) {
							ready.game.actors[i].status = null;
							final String des = "解除"
									+ ready.game.getUnitName(ready.game.actors[i])
									+ "的中毒状态";
							GameScreen.showMessage(des, null);
							applyAllBuffs(ready);
						}
						break;
					// 解除冰冻
					case 9:
						if (ready.game.actors[i].status != null
								&& ready.game.actors[i].status.type == 4) {
							ready.game.actors[i].status = null;
							final String des = "解除"
									+ ready.game.getUnitName(ready.game.actors[i])
									+ "的冰冻状态";
							GameScreen.showMessage(des, null);
							applyAllBuffs(ready);
						}
						break;
					// 解除燃烧
					case 10:
						if (ready.game.actors[i].status != null
								&& ready.game.actors[i].status.type == 5) {
							ready.game.actors[i].status = null;
							final String des = "解除"
									+ ready.game.getUnitName(ready.game.actors[i])
									+ "的燃烧状态";
							GameScreen.showMessage(des, null);
							applyAllBuffs(ready);
						}
						break;
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
						// Types 15..20 replace the target's effect on a hit and recompute that
						// target's stats, so effect multipliers apply to the geared values.
						if (ready.skills[i].hit) {
							if (ready.game.actors[i].effect != ready.skills[i]) {
								final String des = ready.game
										.getUnitName(ready.game.actors[i])
										+ Bonus.describe(ready.skills[i]);
								GameScreen.showMessage(des, null);
							}
							ready.game.actors[i].effect = ready.skills[i];
							applyAllBuffs(ready.game.actors[i]);
						}
						break;

					}
				}
				ready.actionTimer--;
				// actionTimer runs from 10 down to 0. At 0 the caster finishes, goes idle and
				// releases its Battle, so the next ULTRA_ATTACK needs a new startUltra.
				if (ready.actionTimer <= 0) {
					ready.actionTimer = 0;
				}
				if (ready.actionTimer == 0) {
					unit.finished = true;
					resetState(unit);
					unit.battle.release();
					unit.battle = null;
				}
			}
			break;

		}
		case Battler.REST:
			slideOut(unit);
			break;
		}

		// Raises the stage of the first glyph below stage 2 by one and stops, so glyphs pop in
		// from left to right, two ticks each.
		if (unit.numberTimer >= 0 && unit.digits != null) {
			for (int k = 0; k < unit.digits.length; k++) {
				if (unit.digits[k][1] != 2) {
					unit.digits[k][1]++;
					return;
				}
			}
			return;
		}
	}

	/**
	 * Adds value to hp and caps the result at prevMaxHp. At 0 or below, hp becomes 0, the unit is
	 * hidden and the method returns true. For example, hp 10 with value -15 gives 0 and true, and
	 * hp 10 with value +60 and cap 50 gives 50 and false.
	 */
	private static boolean applyDamage(Battler battler, int value) {
		battler.hp += value;
		if (battler.hp > battler.prevMaxHp) {
			battler.hp = battler.prevMaxHp;
		}
		if (battler.hp <= 0) {
			battler.hp = 0;
			battler.visible = false;
			return true;
		}
		return false;
	}

	/**
	 * While true, showNumber rebuilds the digits. render sets it back to true when numberTimer has
	 * expired.
	 */
	private boolean digitsDirty = true;

	/**
	 * 重置英雄状态
	 */
	static void resetState(Battler battler) {
		// finished is left alone, so each caller sets it to suit the case.
		battler.numberTimer = -1;
		battler.castTimer = 0;
		battler.state = Battler.IDLE;
		battler.frame = 0;
		battler.frameTick = 0;
	}

	public static void render(Battler u, Graphics g, Animation sheet, int x,
			int y, int side) {
		// Dead, resting and hidden units get no shadow. During MOVE the shadow and sprite shift 20
		// pixels: +20 for side -1 and -20 otherwise.
		if (u.state != Battler.DEAD && u.state != Battler.REST && u.visible) {
			if (u.state == Battler.MOVE) {
				g.drawImage(u.game.shadowImage, x
						+ (side == -1 ? 20 : -20)
						- u.game.shadowImage.getWidth() / 2, y
						- u.game.shadowImage.getHeight() / 2, 0);
			} else {
				g.drawImage(u.game.shadowImage, x
						- u.game.shadowImage.getWidth() / 2, y
						- u.game.shadowImage.getHeight() / 2, 0);
			}
		}

		switch (u.state) {
		case Battler.IDLE:
		case Battler.DEFEND:
		case Battler.REST: {
			if (u.visible) {
				Animation.paint(sheet, g, x, y, u.frame, u.frameTick, false);
				if (u.finished) {
					g.drawImage(u.game.doneImage, x, y, 0);
				}
			}
			break;
		}
		case Battler.MOVE: {
			Animation.paint(sheet, g, x + (side == -1 ? 20 : -20), y,
					u.frame, u.frameTick, false);
			break;
		}
		case Battler.BEATTACK: {
			// The sprite jitters by a random offset on each axis every draw. Side -1 scatters the
			// sparks over 10 pixels, draws them flipped and puts the slash 20 pixels left. Other
			// sides use 5 pixels, unflipped images and a slash 20 pixels right.
			Animation.paint(sheet, g,
					x + (DrawUtil.randomInt(GameScreen.random, 2) == 0 ? 1 : -1)
							* DrawUtil.randomInt(GameScreen.random, 3),
					y + (DrawUtil.randomInt(GameScreen.random, 2) == 0 ? 1 : -1)
							* DrawUtil.randomInt(GameScreen.random, 3),
					u.frame, u.frameTick, false);
			if (side == -1) {
				if (u.hitFrame < 10) {
					// Spark frames cycle with hitFrame. py shifts the spark up by the height
					// difference between the sprite frame and the spark frame.
					final int frameIdx = u.hitFrame
							% Animation.getFrameCount(u.game.beatAttackAnim, 0);
					int px = x
							+ DrawUtil.randomInt(GameScreen.random, 10)
							* (DrawUtil.randomInt(GameScreen.random, 2) == 0 ? 1
									: -1);
					int py = y
							+ DrawUtil.randomInt(GameScreen.random, 10)
							* (DrawUtil.randomInt(GameScreen.random, 2) == 0 ? 1
									: -1)
							- (Animation.getSize(sheet, u.frame, u.frameTick)[1] - Animation
									.getSize(u.game.beatAttackAnim, 0, frameIdx)[1]);
					Animation.paint(u.game.beatAttackAnim, g, px, py, 0,
							frameIdx, true);
					// 刀光
					if (u.hitFrame <= Animation.getFrameCount(u.game.attackAnim,
							0)) {
						// The slash follows hitFrame. When hitFrame equals the frame count, the
						// last frame is held instead of an index past the end.
						int slashIdx = u.hitFrame;
						if (slashIdx == Animation.getFrameCount(
								u.game.attackAnim, 0)) {
							slashIdx = Animation.getFrameCount(
									u.game.attackAnim, 0) - 1;
						}
						final int sx = x - 20;
						final int sy = y
								- Animation.getSize(sheet, u.frame, u.frameTick)[1]
								/ 2;
						Animation.paint(u.game.attackAnim, g, sx, sy, 0,
								slashIdx, true);
					}
				}
				break;
			}
			if (u.hitFrame < 10) {
				final int frameIdx = u.hitFrame
						% Animation.getFrameCount(u.game.beatAttackAnim, 0);
				int px = x
						+ DrawUtil.randomInt(GameScreen.random, 5)
						* (DrawUtil.randomInt(GameScreen.random, 2) == 0 ? 1
								: -1);
				int py = y
						+ DrawUtil.randomInt(GameScreen.random, 5)
						* (DrawUtil.randomInt(GameScreen.random, 2) == 0 ? 1
								: -1)
						- (Animation.getSize(sheet, u.frame, u.frameTick)[1] - Animation
								.getSize(u.game.beatAttackAnim, 0, frameIdx)[1]);
				Animation.paint(u.game.beatAttackAnim, g, px, py, 0,
						frameIdx, false);
				// 刀光
				if (u.hitFrame <= Animation.getFrameCount(u.game.attackAnim, 0)) {
					int slashIdx = u.hitFrame;
					if (slashIdx == Animation.getFrameCount(u.game.attackAnim,
							0)) {
						slashIdx = Animation.getFrameCount(u.game.attackAnim, 0) - 1;
					}
					final int sx = x + 20;
					final int sy = y
							- Animation.getSize(sheet, u.frame, u.frameTick)[1]
							/ 2;
					Animation.paint(u.game.attackAnim, g, sx, sy, 0, slashIdx,
							false);
				}
			}
			break;
		}
		case Battler.DEAD: {
			// 闪烁淡出
			if (u.fadeStep < 8 && u.fadeTimer % (8 - u.fadeStep) != 0) {
				Animation.paint(sheet, g, x, y, u.frame, u.frameTick, false);
			}
			break;
		}
		case Battler.SHAKE:
		case Battler.DODGE: {
			int dx = (DrawUtil.randomInt(GameScreen.random, 2) == 0 ? 1 : -1)
					* DrawUtil.randomInt(GameScreen.random, 3);
			int dy = (DrawUtil.randomInt(GameScreen.random, 2) == 0 ? 1 : -1)
					* DrawUtil.randomInt(GameScreen.random, 3);
			if (u.state == Battler.DODGE) {
				// DODGE shows a steady sprite. Only SHAKE keeps the jitter.
				dx = 0;
				dy = 0;
			}
			Animation.paint(sheet, g, x + dx, y + dy, u.frame, u.frameTick,
					false);
			break;
		}
		case Battler.ULTRA_ATTACK: {
			Animation.paint(sheet, g, x, y, u.frame, u.frameTick, false);
			if (u.castTimer > 8) {
				// The glow shifts 10 pixels sideways only while chosenUnit and currentUnit differ,
				// and its vertical position sits half the frame height above the sprite.
				int f = (20 - u.castTimer) / 2;
				GameScreen.drawClippedImage(g, u.game.glowImage, x

				+ (u.game.chosenUnit != u.game.currentUnit ? (side == -1 ? 10
						: -10) : 0), y
						- Animation.getSize(sheet, u.frame, u.frameTick)[1]
						- u.game.glowFrames[f][3] / 2,

						u.game.glowFrames[f][0], u.game.glowFrames[f][1],
						u.game.glowFrames[f][2], u.game.glowFrames[f][3]);
			}
			break;
		}
		}

		// Numbers are centred on x at 17 pixels per glyph, so three glyphs start 25 pixels to the
		// left. Zero damage draws a miss mark instead, with an offset of 1 once the timer drops to
		// 5 or below.
		if (u.numberTimer >= 0) {
			if (u.damage != 0) {
				int actual = x - u.digits.length * 17 / 2;
				final int[] size = Animation.getSize(sheet, u.frame,
						u.frameTick);
				u.game.drawHitNumber(g, u.digits, actual, y - size[1]);
				u.numberTimer--;
			} else {
				int offset = 1;
				if (u.numberTimer > 5) {
					offset = 0;
				}
				int actual = x - u.digits.length * 17 / 2;
				final int[] size = Animation.getSize(sheet, u.frame,
						u.frameTick);
				u.game.drawMiss(g, offset, actual, y - size[1]);
				u.numberTimer--;
			}
		} else {
			u.digitsDirty = true;
			u.digits = null;
		}

		// Effect icons for types 15..20 sit two thirds of the sprite height up and bob one pixel
		// every three animTicks, with the remaining turns drawn beside them.
		if ((u.state != Battler.DEAD) && u.state != Battler.REST && u.visible) {
			if (u.effect != null) {
				if (u.state == Battler.MOVE) {
					x += (side == -1 ? 20 : -20);
				}
				final Animation aniSheet = Bonus.getAnimation(u.effect.type);
				switch (u.effect.type) {
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
					if (side == -1) {
						final int px = x
								- Animation.getSize(sheet, u.frame, u.frameTick)[0]
								/ 2;
						final int py = y
								- (Animation.getSize(sheet, u.frame,
										u.frameTick)[1] / 3 << 1)
								+ GameScreen.animTick / 3 % 2;
						Animation.paint(aniSheet, g, px, py, 0,
								GameScreen.animTick / 3
										% Animation.getFrameCount(aniSheet, 0),
								DrawUtil.isFlipped(side));

						GameScreen.drawNumber(g, u.effect.turns, x
								- Animation.getSize(sheet, u.frame, u.frameTick)[0]
								/ 2 + 10, y
								- (Animation.getSize(sheet, u.frame,
										u.frameTick)[1] / 3 << 1) - 10);
					} else {
						final int px = x
								+ Animation.getSize(sheet, u.frame, u.frameTick)[0]
								/ 2 - 25;
						final int py = y
								- (Animation.getSize(sheet, u.frame,
										u.frameTick)[1] / 3 << 1)
								+ GameScreen.animTick / 3 % 2;
						Animation.paint(aniSheet, g, px, py, 0,
								GameScreen.animTick / 3
										% Animation.getFrameCount(aniSheet, 0),
								DrawUtil.isFlipped(side));

						GameScreen.drawNumber(g, u.effect.turns, x
								+ Animation.getSize(sheet, u.frame, u.frameTick)[0]
								/ 2 - 15, y
								- (Animation.getSize(sheet, u.frame,
										u.frameTick)[1] / 3 << 1) - 10);
					}
					break;
				}

			}
			if (u.status != null) {
				// The MOVE shift is only added here when the effect branch has not already added
				// it.
				if (u.state == Battler.MOVE && u.effect == null) {
					x += (side == -1 ? 20 : -20);
				}
				switch (u.status.type) {
				// 睡眠
				case 2: {
					final Animation aniSheet = Bonus.getAnimation(u.status.type);
					final int py = y
							- Animation.getSize(sheet, u.frame, u.frameTick)[1];
					Animation.paint(aniSheet, g, x, py, 0, GameScreen.animTick
							/ 3 % Animation.getFrameCount(aniSheet, 0),
							DrawUtil.isFlipped(side));
					GameScreen.drawNumber(g, u.status.turns, x + 10, y
							- Animation.getSize(sheet, u.frame, u.frameTick)[1]
							- 10);
					// Sleep draws at the sprite's top, poison and type 6 at mid-height, freeze as
					// a still frame at the feet, and burn animated at the feet. Every case ends
					// the method.
					return;
				}
				case 3:
				case 6: {
					final Animation aniSheet = Bonus.getAnimation(u.status.type);
					final int py = y
							- Animation.getSize(sheet, u.frame, u.frameTick)[1]
							/ 2;
					Animation.paint(aniSheet, g, x, py, 0, GameScreen.animTick
							/ 3 % Animation.getFrameCount(aniSheet, 0),
							DrawUtil.isFlipped(side));
					GameScreen.drawNumber(g, u.status.turns, x + 10, y
							- Animation.getSize(sheet, u.frame, u.frameTick)[1]
							/ 2 - 10);
					return;
				}
				// 冰冻
				case 4: {
					Animation.paint(Bonus.getAnimation(u.status.type), g, x, y,
							0, 0, DrawUtil.isFlipped(side));
					GameScreen.drawNumber(g, u.status.turns, x + 10, y - 10);
					return;
				}
				case 5: {
					final Animation aniSheet = Bonus.getAnimation(u.status.type);
					final int idx = GameScreen.animTick / 3
							% Animation.getFrameCount(aniSheet, 0);
					Animation.paint(aniSheet, g, x, y, 0, idx,
							DrawUtil.isFlipped(side));
					GameScreen.drawNumber(g, u.status.turns, x + 10, y - 10);
					break;
				}
				}
			}
		}
	}

	/**
	 * 以基础属性重算当前属性,保持已损失的体力与魔力
	 */
	private static void resetStats(Battler u) {
		// hp 0 is treated as fresh and refilled to maxHp. Otherwise the missing amount is kept:
		// maxHp 120, prevMaxHp 130 and hp 100 give hp 90. A result of 0 or less becomes 1, so a
		// rebuild never kills.
		if (u.hp == 0) {
			u.hp = u.maxHp;
			u.prevMaxHp = u.maxHp;
		} else {
			u.hp = u.maxHp - (u.prevMaxHp - u.hp);
			if (u.hp <= 0) {
				u.hp = 1;
			}
		}
		u.prevMaxHp = u.maxHp;
		u.attack = u.baseAttack;
		u.defense = u.baseDefense;
		u.critical = u.baseCritical;
		u.dodge = u.baseDodge;
		if (u.mp == 0) {
			u.mp = u.maxMp;
			u.prevMaxMp = u.maxMp;
		} else {
			u.mp = u.maxMp - (u.prevMaxMp - u.mp);
			if (u.mp <= 0) {
				u.mp = 1;
			}
		}
		u.prevMaxMp = u.maxMp;
		u.speed = u.baseSpeed;
	}

	private static void applyWeapon(Battler u, Weapon weapon) {
		if (weapon == null) {
			return;
		}
		// The seven bonuses follow the same order as the data rows: hp, mp, attack, defense,
		// speed, dodge, critical. hp and mp bonuses raise both the live value and its cap.
		final int[] add = Weapon.getStats(weapon, weapon.index, u.game);
		if (add[0] != 0) {
			u.hp += add[0];
			u.prevMaxHp += add[0];
		}
		if (add[1] != 0) {
			u.mp += add[1];
			u.prevMaxMp += add[1];
		}
		if (add[2] != 0) {
			u.attack += add[2];
		}
		if (add[3] != 0) {
			u.defense += add[3];
		}
		if (add[4] != 0) {
			u.speed += add[4];
		}
		if (add[5] != 0) {
			u.dodge += add[5];
		}
		if (add[6] != 0) {
			u.critical += add[6];
		}
	}

	/**
	 * 重算属性: 基础属性 + 装备加成 + 增减益效果
	 */
	public static void applyAllBuffs(Battler u) {
		// The order matters: the rebuild from base comes first, then the gear, and then the
		// effect's share of the geared value.
		resetStats(u);
		if (u.weapon != null) {
			applyWeapon(u, u.weapon);
		}
		for (int i = 0; i < u.equipment.length; i++) {
			applyWeapon(u, u.equipment[i]);
		}
		if (u.effect != null) {
			switch (u.effect.type) {
			case 15:
				// The change is attack/10*power/10 in integer steps, so attack 85 with power 20
				// gains 8*20/10 = 16. Types 18..20 subtract the same share from their stat.
				u.attack += u.attack / 10 * u.effect.power / 10;
				return;
			case 16:
				u.speed += u.speed / 10 * u.effect.power / 10;
				return;
			case 17:
				u.critical += u.critical / 10 * u.effect.power / 10;
				break;
			case 18:
				u.attack -= u.attack / 10 * u.effect.power / 10;
				return;
			case 19:
				u.speed -= u.speed / 10 * u.effect.power / 10;
				return;
			case 20:
				u.critical -= u.critical / 10 * u.effect.power / 10;
				return;
			}
		}
	}

	static String getName(int unitIndex, GameScreen iw) {
		// The name comes from the static unit table after the usual DataLoader construction.
		new DataLoader(iw);
		return Battler.unitData[unitIndex].name;
	}

}
