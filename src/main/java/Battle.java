import javax.microedition.lcdui.Graphics;

/**
 * A skill effect in play, and the skill table loadSkills reads. Each skill row holds, in order:
 * cost, power, hit rate, damage rate, turns, target type, effect type.
 */
public final class Battle {
	/** 2 the caster acts, 1 the effect plays on the targets, 0 the results are applied. */
	static int battlePhase;

	static String[] skillNames;
	static int[][] skills;
	static String[] skillScripts;
	static String[] skillDescriptions;

	GameScreen game;
	int effectId;
	int repeat;
	int direction;
	int tick;
	Battler[] targets;
	BattleConfig config;
	Participant[] participants;

	public Battle(GameScreen game, int effectId, int level) {
		this.game = game;
		this.effectId = effectId;
		// A higher skill level plays the effect more times on each target.
		repeat = level < 1 ? 1 : level;
	}

	/**
	 * Draws every copy of the effect that has started and not yet finished.
	 */
	final void paint(Graphics g) {
		if (battlePhase != 1 || config == null || config.animation == null) {
			return;
		}
		for (int i = 0; i < participants.length; i++) {
			Participant p = participants[i];
			if (p.finished || p.delay > 0) {
				continue;
			}
			Animation.paint(config.animation, g, p.x, p.y, 0, p.progress, DrawUtil.isFlipped(direction));
		}
	}

	final void release() {
		if (config != null && config.animation != null) {
			Animation.release(config.animation);
			config.animation = null;
		}
		participants = null;
		targets = null;
	}

	static String getSkillName(int id, GameScreen game) {
		return skillNames[id];
	}

	static int getSkillCost(int id, GameScreen game) {
		return skills[id][0];
	}

	static int getPower(int id, GameScreen game) {
		return skills[id][1];
	}

	static int getHitRate(int id, GameScreen game) {
		return skills[id][2];
	}

	static int getDamageRate(int id, GameScreen game) {
		return skills[id][3];
	}

	static int getTurns(int id, GameScreen game) {
		return skills[id][4];
	}

	/**
	 * 0 one enemy, 1 all enemies, 2 one ally, 3 all allies.
	 */
	static int getTargetType(int id, GameScreen game) {
		return skills[id][5];
	}

	/**
	 * A Bonus type.
	 */
	static int getEffectType(int id, GameScreen game) {
		return skills[id][6];
	}

	static String getSkillDescription(int id, GameScreen game) {
		return skillDescriptions[id];
	}
}
