/*
 * JUnit tests that drive whole battles through GameScreen, using Phone to start games and send key
 * codes, then check hit points, mana, gold, experience and the boxes the battle showed. newGame
 * gives a fresh game and empties texts, and battle or a script event starts the fight. run is the
 * only helper that closes boxes: it polls the game, copying each box's text into texts before
 * pressing -5. command builds on ready and run to pick a menu entry. The tests share static state:
 * texts, Battle.skills and attackBefore, which castOnAlly sets and a test then reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/** The battle, from the script event that starts it and from GameScreen.beginBattle. */
public class BattleTest {

	/** The texts of the boxes the battle showed, in order. */
	private static final Vector<String> texts = new Vector<String>();

	/** Phone.newGame, the boxes of the game before it forgotten. */
	private static GameScreen newGame() throws Exception {
		GameScreen g = Phone.newGame();
		// texts is static and shared by every test, so boxes from an earlier game would otherwise
		// satisfy shown().
		texts.clear();
		return g;
	}

	/** A battle on the map against the units {id, level}, waiting for the first command. */
	private static GameScreen battle(int[][] units, boolean fixed) throws Exception {
		GameScreen g = newGame();
		Vector<int[]> group = new Vector<int[]>();
		for (int[] unit : units) {
			group.addElement(unit);
		}
		g.beginBattle(group, fixed);
		// beginBattle must switch to state 16 before it returns; the helpers start polling from
		// there.
		assertEquals(16, GameScreen.screenState);
		return g;
	}

	/** Lets the game run, closing each box it shows (its text kept in texts), until cond holds. */
	private static void run(BooleanSupplier cond, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Only state 7 is answered, by pressing -5. Any other state just waits 20 ms, so other
		// screens need their own presses.
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting; boxes: " + texts);
			}
			if (GameScreen.screenState == 7) {
				texts.addElement(GameScreen.message);
				Phone.press(-5);
			} else {
				Thread.sleep(20);
			}
		}
	}

	/** Until the player gives a command to a general ready to act. */
	private static void ready(GameScreen g) throws Exception {
		// Waits until it is the player's turn in phase 1, the HUD is shown and no general's menu
		// is open (!active), so the next -5 opens a menu.
		run(() -> GameScreen.screenState == 16 && g.battlePhase == 1 && g.playerTurn && g.hudVisible
				&& !g.active, 20000);
	}

	/** Opens the command menu of the general selected and takes command n (0 普通攻击 .. 5 逃跑). */
	private static void command(GameScreen g, int n) throws Exception {
		ready(g);
		Phone.press(-5);
		assertTrue(g.active);
		for (int i = 0; i < n; i++) {
			// Each -2 is sent only while hudVisible holds, so no press lands while the HUD is
			// hidden.
			Phone.until(() -> g.hudVisible, 2000);
			Phone.press(-2);
		}
		Phone.until(() -> g.hudVisible, 2000);
		// n presses of -2 must leave commandIndex at n. For example, three presses reach entry 3.
		assertEquals(n, g.commandIndex);
		Phone.press(-5);
	}

	/** Whether a box with this text was shown. */
	private static boolean shown(String part) {
		for (String text : texts) {
			if (text != null && text.indexOf(part) >= 0) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void theNpcStartsAFixedBattleWhereFlightAlwaysFails() throws Exception {
		GameScreen g = newGame();
		// next to the 汉奸, facing him
		g.area.startX = 11 * 16;
		g.area.startY = 9 * 16;
		g.area.count = 1;
		for (int i = 0; i < 2; i++) {
			// Huge hit points keep both generals alive through three rounds of enemy attacks.
			g.allyUnits[i].hp = g.allyUnits[i].prevMaxHp = 9999;
		}
		Phone.press(-5);
		run(() -> GameScreen.screenState == 16, 5000);
		assertTrue(shown("皇军的地盘也敢乱闯"));
		assertTrue(g.fixedBattle);
		assertEquals(3, g.enemyUnits[0].index);
		assertEquals(4, g.enemyUnits[1].index);
		assertEquals(0, g.allyUnits[0].index);
		assertEquals(1, g.allyUnits[1].index);
		// Each of three rounds tries flight (command 5), confirms it in state 8 and expects the
		// refusal box for a fixed battle.
		for (int i = 0; i < 3; i++) {
			command(g, 5);
			Phone.until(() -> GameScreen.screenState == 8, 2000);
			Phone.press(-5);
			run(() -> shown("固定战斗中不能逃脱"), 3000);
			texts.clear();
			assertEquals(16, GameScreen.screenState);
		}
		run(() -> GameScreen.screenState == 16 && g.battlePhase == 1, 20000);
		assertEquals(16, GameScreen.screenState);
	}

	@Test
	public void anAttackTakesItsDamageFromTheTarget() throws Exception {
		GameScreen g = battle(new int[][] { { 5, 1 } }, true);
		Battler attacker = g.allyUnits[0];
		command(g, 0);
		Phone.until(() -> GameScreen.screenState == 88, 2000);
		Battler target = g.enemyUnits[g.slotCursor];
		int hp = target.hp;
		Phone.press(-5);
		// The attack is queued at once, and its damage is stored as zero or a negative amount.
		MapData entry = (MapData) g.actionQueue.elementAt(0);
		assertEquals(attacker, entry.top);
		assertTrue(entry.damage <= 0);
		run(() -> attacker.finished && target.state == Battler.IDLE && GameScreen.screenState == 16, 10000);
		// The target's hit points stop at 0. For example, 30 hp with damage -45 ends at 0, not
		// -15.
		assertEquals(Math.max(0, hp + entry.damage), target.hp);
		assertTrue(shown(g.getUnitName(attacker)));
	}

	@Test
	public void aSkillSpendsItsCostAndDealsItsDamage() throws Exception {
		GameScreen g = battle(new int[][] { { 5, 1 } }, true);
		Battler caster = g.allyUnits[0];
		// The caster's first skill entry must be skill 0, the skill whose cost is checked below.
		assertEquals(0, caster.effects[0][0]);
		int mp = caster.mp;
		command(g, 1);
		assertEquals(19, GameScreen.screenState);
		Phone.press(-5);
		assertEquals(88, GameScreen.screenState);
		Battler target = g.enemyUnits[g.slotCursor];
		int hp = target.hp;
		Phone.press(-5);
		assertEquals(16, GameScreen.screenState);
		// The cost is taken when the skill is chosen, before its animation runs.
		assertEquals(mp - Battle.getSkillCost(0, g), caster.mp);
		MapData entry = (MapData) g.actionQueue.elementAt(0);
		assertEquals(6, entry.frameCount);
		int damage = entry.bonuses[0].damage;
		assertTrue(damage < 0);
		run(() -> caster.finished && caster.battle == null && target.state == Battler.IDLE && GameScreen.screenState == 16, 15000);
		assertEquals(Math.max(0, hp + damage), target.hp);
		assertTrue(shown("使用特技 猛击"));
	}

	/** The target's attack before castOnAlly's skill. */
	private static int attackBefore;

	/** Skill 0 made {cost, power, hit, damage rate, turns, target type, effect type}, cast on ally slot. */
	private static Battler castOnAlly(int[] skill, int slot) throws Exception {
		GameScreen g = battle(new int[][] { { 5, 1 } }, true);
		// This replaces shared skill data that every later battle would see, so the test calling
		// this restores it.
		Battle.skills[0] = skill;
		command(g, 1);
		Phone.press(-5);
		assertEquals(88, GameScreen.screenState);
		for (int i = 0; i < slot; i++) {
			Phone.press(-2);
		}
		Battler caster = g.allyUnits[0];
		Battler target = g.allyUnits[g.slotCursor];
		// Hit points of 1 make the heal easy to measure.
		target.hp = 1;
		attackBefore = target.attack;
		Phone.press(-5);
		run(() -> caster.finished && caster.battle == null && target.state == Battler.IDLE && GameScreen.screenState == 16, 15000);
		return target;
	}

	@Test
	public void aHealingSkillOnItsCasterHealsOnceAndABuffRaisesItsTarget() throws Exception {
		Phone.toMenu();
		int[] mighty = Battle.skills[0];
		try {
			Battler caster = castOnAlly(new int[] { 10, 0, 100, 20, 0, 2, 1 }, 0);
			assertEquals(Phone.game().allyUnits[0], caster);
			// The heal is prevMaxHp / 10 * damage rate 20 / 10 in integer steps. For example,
			// prevMaxHp 250 gives 25 * 20 / 10 = 50, so hp becomes 51, and only once.
			assertEquals(1 + caster.prevMaxHp / 10 * 20 * 1 / 10, caster.hp);
			Battler ally = castOnAlly(new int[] { 10, 20, 100, 0, 3, 2, 15 }, 1);
			assertEquals(Phone.game().allyUnits[1], ally);
			assertEquals(15, ally.effect.type);
			// The buff adds attack / 10 * 20 / 10. For example, attack 35 gives 3 * 20 / 10 = 6,
			// so attack becomes 41.
			assertEquals(attackBefore + attackBefore / 10 * 20 / 10, ally.attack);
		} finally {
			Battle.skills[0] = mighty;
		}
	}

	@Test
	public void aPoisonedUnitLosesHpAtItsTurnsEnd() throws Exception {
		GameScreen g = battle(new int[][] { { 5, 1 } }, true);
		Battler poisoned = g.allyUnits[1];
		Bonus poison = new Bonus();
		poison.type = 3;
		poison.power = 10;
		poison.turns = 3;
		// Status type 3 with power 10 for 3 turns is the poison whose box is checked at the end.
		poisoned.status = poison;
		// Commands for both generals end the player's turn.
		for (int i = 0; i < 2; i++) {
			command(g, 0);
			Phone.until(() -> GameScreen.screenState == 88, 2000);
			Phone.press(-5);
		}
		int hp = poisoned.hp;
		run(() -> !g.playerTurn, 15000);
		// The loss at the turn's end is prevMaxHp / 10 * 10 / 10. For example, prevMaxHp 250 loses
		// 25, and turns drops from 3 to 2.
		assertEquals(hp - poisoned.prevMaxHp / 10 * 10 / 10, poisoned.hp);
		assertEquals(2, poison.turns);
		run(() -> shown("中毒中，受到伤害"), 3000);
	}

	@Test
	public void aWonBattleAddsItsExperienceAndGold() throws Exception {
		GameScreen g = battle(new int[][] { { 3, 1 } }, true);
		Battler enemy = g.enemyUnits[0];
		// a blow that cannot miss and finishes him
		enemy.hp = 1;
		enemy.dodge = 0;
		enemy.critical = 0;
		Battler hero = g.allyUnits[0];
		int level = hero.level;
		int experience = hero.exp;
		long gold = GameScreen.gold;
		command(g, 0);
		Phone.until(() -> GameScreen.screenState == 88, 2000);
		Phone.press(-5);
		MapData entry = (MapData) g.actionQueue.elementAt(0);
		// The experience is computed here from the queued damage, before the blow lands.
		int exp = GameScreen.expForHit(hero, entry.damage, enemy);
		assertTrue(exp > 0);
		run(() -> GameScreen.screenState == 7 && GameScreen.message.startsWith("战斗胜利"), 15000);
		assertTrue(GameScreen.message.indexOf("经验+" + exp) > 0);
		Phone.press(-5);
		assertEquals(2, GameScreen.screenState);
		// Gold rises by 20 per enemy level, so a level 1 enemy gives 20.
		assertEquals(gold + 20 * enemy.level, GameScreen.gold);
		// the experience, with the levels it filled
		experience += exp;
		int toNextLevel = GameScreen.expForLevel(hero, level);
		// Experience carries over across level-ups. For example, 8 + 15 = 23 against 20 needed
		// gives level + 1 with 3 left, then checks the next level's need.
		while (experience >= toNextLevel) {
			experience -= toNextLevel;
			level++;
			toNextLevel = GameScreen.expForLevel(hero, level);
		}
		assertEquals(level, hero.level);
		assertEquals(experience, hero.exp);
		assertEquals(hero, g.allyUnits[0]);
	}

	@Test
	public void theWorldMapMeetsABattleThatIsNotFixedAndFlightCanSucceed() throws Exception {
		GameScreen g = newGame();
		for (int i = 0; i < 2; i++) {
			g.allyUnits[i].hp = g.allyUnits[i].prevMaxHp = 9999;
		}
		// next to the villager who offers the world map, facing him
		g.area.startX = 25 * 16;
		g.area.startY = 9 * 16;
		g.area.count = 1;
		Phone.press(-5);
		Phone.until(() -> GameScreen.screenState == 8, 2000);
		Phone.press(-5);
		Phone.until(() -> GameScreen.screenState == 72, 2000);
		// each step from just under the threshold rolls for a road battle
		for (int i = 0; i < 400 && GameScreen.screenState == 72; i++) {
			g.roadSteps = 99;
			Phone.press(i % 2 == 0 ? -4 : -3);
		}
		assertEquals(16, GameScreen.screenState);
		assertFalse(g.fixedBattle);
		assertTrue(MapNavigator.instance != null);
		// Flight in a battle that is not fixed is random, so up to 20 attempts are made, stopping
		// at the first success box.
		for (int i = 0; i < 20; i++) {
			command(g, 5);
			Phone.until(() -> GameScreen.screenState == 8, 2000);
			Phone.press(-5);
			run(() -> shown("逃跑"), 3000);
			if (shown("逃跑成功")) {
				break;
			}
			texts.clear();
		}
		assertTrue(shown("逃跑成功"));
		// A successful flight returns to the world map, state 72.
		run(() -> GameScreen.screenState == 72, 3000);
	}

	@Test
	public void losingEveryGeneralEndsTheGame() throws Exception {
		GameScreen g = newGame();
		// A general at 0 hp is left out of the battle; its slot becomes null, as checked below.
		g.allyUnits[1].hp = 0;
		Battler hero = g.allyUnits[0];
		hero.hp = 1;
		hero.dodge = 0;
		hero.critical = 0;
		Vector<int[]> group = new Vector<int[]>();
		group.addElement(new int[] { 4, 1 });
		g.beginBattle(group, true);
		assertEquals(hero, g.allyUnits[0]);
		assertEquals(null, g.allyUnits[1]);
		// Flight fails in a fixed battle, so the enemy turn follows, and with dodge 0 it finishes
		// the hero at 1 hp.
		command(g, 5);
		Phone.until(() -> GameScreen.screenState == 8, 2000);
		Phone.press(-5);
		// Losing every general leaves the battle for MenuScreen, after the defeat box.
		run(() -> Phone.canvas.screen instanceof MenuScreen, 20000);
		assertTrue(shown("全军覆没"));
		assertEquals(0, hero.hp);
	}
}
