/*
 * Plays the game world through key presses after a new game or a continue, checking the hero's
 * cell, NPC and actor scripts, a level exit, saving and the pause screen. Positions are kept in
 * pixels, and cellX and cellY turn them into 16-pixel map cells. Script text arrives through
 * Phone.read, one message per call, and Phone.until waits for state 2, the walking state, before
 * the next input. Steps with -4 add one to x and steps with -1 take one from y; from the start at
 * (5,8), every route below is counted that way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game world, from the main menu's new game and continue. */
public class WorldTest {

	/**
	 * Integer division by the 16-pixel cell size: a startX of 80 gives cell 5.
	 */
	private static int cellX() {
		return Phone.game().area.startX / 16;
	}

	private static int cellY() {
		return Phone.game().area.startY / 16;
	}

	@Test
	public void newGamePutsTheHeroAtTheFirstLevelsStart() throws Exception {
		GameScreen g = Phone.newGame();
		assertEquals(Initializer.levels[0][0], g.currentLevel);
		assertEquals(Initializer.levels[0][1], cellX());
		assertEquals(Initializer.levels[0][2], cellY());
		assertEquals(Initializer.startGold, GameScreen.gold);
		assertEquals(0, g.allyUnits[0].index);
		assertEquals(0, GameScreen.switches[1]);
		assertTrue(GameScreen.getBag(0).size() > 0);
		assertEquals(g.area.startX, g.cameraX);
	}

	@Test
	public void aBlockingTileStopsTheHeroAndOpenGroundLetsHimWalk() throws Exception {
		GameScreen g = Phone.newGame();
		int x = cellX();
		int y = cellY();
		// a tree stands left of the start
		Phone.step(-3);
		assertEquals(x, cellX());
		assertEquals(y, cellY());
		assertEquals(-1, g.area.count);
		// the road lies to the right
		Phone.step(-4);
		assertEquals(x + 1, cellX());
		assertEquals(y, cellY());
		// The camera follows the hero's pixel position, so it still equals startX after the move.
		assertEquals(g.area.startX, g.cameraX);
		// an actor blocks too: the village head stands below the start
		Phone.step(-3);
		// Back left to the start, then down into the village head: y must not change.
		Phone.step(-2);
		assertEquals(y, cellY());
	}

	@Test
	public void anNpcsScriptRunsItsRowsInOrder() throws Exception {
		GameScreen g = Phone.newGame();
		long gold = GameScreen.gold;
		// facing down at the village head
		Phone.press(-5);
		// The six messages come in script order: two lines of speech, the gold reward, two item
		// gains and a closing line; the save test reads exactly these six.
		assertTrue(Phone.read().endsWith("张勇，你来了。鬼子又在附近活动了。"));
		assertTrue(Phone.read().endsWith("这是乡亲们凑的一点钱和药，你拿着。"));
		assertEquals("获得金钱 200", Phone.read());
		assertTrue(Phone.read().startsWith("获得 "));
		assertTrue(Phone.read().startsWith("获得 "));
		assertTrue(Phone.read().endsWith("出口在村子东边的大路上。"));
		Phone.until(() -> GameScreen.screenState == 2, 2000);
		assertEquals(gold + 200, GameScreen.gold);
		// The script itself set switch 1 and put an item with index 900 at the end of bag 9.
		assertEquals(1, GameScreen.switches[1]);
		assertEquals(900, ((Weapon) GameScreen.getBag(9).lastElement()).index);
		// the switch now sends the script to its other rows
		Phone.press(-5);
		assertTrue(Phone.read().endsWith("快去县城吧，联络员等着呢。"));
		Phone.until(() -> GameScreen.screenState == 2, 2000);
		assertEquals(gold + 200, GameScreen.gold);
	}

	@Test
	public void aYesAndANoEachTakeTheirBranch() throws Exception {
		Phone.newGame();
		Phone.step(-4);
		Phone.step(-4);
		// facing right at the villager
		Phone.press(-5);
		// State 8 is the yes/no prompt; -5 takes the yes branch here, and -7 takes the no branch
		// below.
		Phone.until(() -> GameScreen.screenState == 8, 2000);
		Phone.press(-5);
		assertTrue(Phone.read().endsWith("鬼子的炮楼在县城北边，晚上换岗。"));
		Phone.until(() -> GameScreen.screenState == 2, 2000);
		Phone.press(-5);
		Phone.until(() -> GameScreen.screenState == 8, 2000);
		Phone.press(-7);
		assertTrue(Phone.read().endsWith("那你忙去吧。"));
		Phone.until(() -> GameScreen.screenState == 2, 2000);
	}

	@Test
	public void aChoiceJoinsAGeneralAndTakesHerOffTheMap() throws Exception {
		GameScreen g = Phone.newGame();
		Phone.step(-4);
		Phone.step(-1);
		Phone.step(-4);
		Phone.step(-4);
		Phone.step(-4);
		// 李红 stands right of (9,8)
		assertEquals(9, cellX());
		assertEquals(7, cellY());
		// Down to (9,8), then a press right only turns the hero toward 李红, since she fills that
		// cell.
		Phone.step(-2);
		Phone.press(-4);
		Phone.press(-5);
		// State 12 is the choice prompt; confirming it puts the general with index 2 first in
		// activeUnits and sets switch 3.
		Phone.until(() -> GameScreen.screenState == 12, 2000);
		Phone.press(-5);
		assertTrue(Phone.read().endsWith("好！我跟你走。"));
		assertTrue(Phone.read().endsWith("加入了队伍"));
		Phone.until(() -> GameScreen.screenState == 2, 2000);
		assertNotNull(g.activeUnits.size() > 0 ? g.activeUnits.elementAt(0) : null);
		assertEquals(2, ((Battler) g.activeUnits.elementAt(0)).index);
		assertEquals(1, GameScreen.switches[3]);
	}

	@Test
	public void anActorsScriptTurnsWaitsWalksAndRoamsIt() throws Exception {
		GameScreen g = Phone.newGame();
		for (int i = 0; i < 3; i++) {
			Phone.step(-1);
		}
		for (int i = 0; i < 7; i++) {
			Phone.step(-4);
		}
		assertEquals(12, cellX());
		assertEquals(5, cellY());
		// the villager below roams left and right: turn to him while he stands below
		MovingActor villager = (MovingActor) ((java.util.Vector) Phone.get(g, "mapActors")).elementAt(3);
		Phone.until(() -> villager.startX == 12 * 16, 10000);
		Phone.press(-2);
		// He fills the cell, so -2 only turns the hero, count becomes 2 and y stays 5.
		assertEquals(2, g.area.count);
		assertEquals(5, cellY());
		Phone.press(-5);
		assertTrue(Phone.read().endsWith("看我的！"));
		// turning round, then waiting, then standing while the caption shows
		Phone.until(() -> villager.state == 11 || villager.state == 4, 2000);
		Phone.until(() -> villager.state == 3, 5000);
		assertEquals(1, ((java.util.Vector) Phone.get(g, "captions")).size());
		Phone.until(() -> villager.startX == 14 * 16, 5000);
		Phone.until(() -> villager.startX == 12 * 16 && villager.startY == 6 * 16, 5000);
		assertTrue(Phone.read().endsWith("怎么样？"));
		Phone.until(() -> GameScreen.screenState == 2, 2000);
		assertEquals(1, villager.state);
		// facing down, he now roams up and down
		int y = villager.startY;
		Phone.until(() -> villager.startY != y, 5000);
	}

	@Test
	public void theExitLeadsToTheSecondLevel() throws Exception {
		GameScreen g = Phone.newGame();
		Phone.step(-4);
		for (int i = 0; i < 3; i++) {
			Phone.step(-2);
		}
		assertEquals(11, cellY());
		// The key is held with keyPressed rather than stepped, since the level change takes many
		// frames; it is released only once currentLevel reaches 2, at cell (1,10), with the level
		// name as the first message.
		Phone.canvas.keyPressed(-4);
		Phone.until(() -> g.currentLevel == 2, 15000);
		Phone.canvas.keyReleased(-4);
		assertEquals(1, cellX());
		assertEquals(10, cellY());
		assertEquals("县城", Phone.read());
		assertEquals(2, GameScreen.screenState);
	}

	@Test
	public void savingThenContinuingGivesBackTheSameState() throws Exception {
		GameScreen g = Phone.newGame();
		// Talking to the village head and draining all six messages sets switch 1, the gold and
		// the items before the save.
		Phone.press(-5);
		for (int i = 0; i < 6; i++) {
			Phone.read();
		}
		Phone.step(-4);
		Phone.step(-1);
		Battler hero = g.allyUnits[0];
		int hp = hero.hp;
		int attack = hero.attack;
		int level = hero.level;
		int items = GameScreen.getBag(0).size();
		long gold = GameScreen.gold;
		assertTrue(g.saveGame());
		// a new game over the save leaves it as it was
		Phone.newGame();
		assertEquals(Initializer.startGold, GameScreen.gold);
		Phone.toMenu();
		Phone.select(1);
		Phone.press(-5);
		// Row 1 is continue; the loaded game is ready once the game screen is up in state 2.
		Phone.until(() -> Phone.canvas.screen instanceof GameScreen && GameScreen.screenState == 2, 5000);
		GameScreen resumed = Phone.game();
		assertEquals(1, resumed.currentLevel);
		// (6,7) is one step right and one up from the start at (5,8), where the hero stood when
		// saving.
		assertEquals(6, cellX());
		assertEquals(7, cellY());
		assertEquals(0, resumed.area.count);
		assertEquals(gold, GameScreen.gold);
		assertEquals(1, GameScreen.switches[1]);
		assertEquals(items, GameScreen.getBag(0).size());
		assertEquals(900, ((Weapon) GameScreen.getBag(9).lastElement()).index);
		assertEquals(hp, resumed.allyUnits[0].hp);
		assertEquals(attack, resumed.allyUnits[0].attack);
		assertEquals(level, resumed.allyUnits[0].level);
		assertEquals(1, resumed.allyUnits[1].index);
	}

	@Test
	public void hidingTheGameShowsThePauseScreenUntilTheLeftSoftKey() throws Exception {
		Phone.newGame();
		// Calling hideNotify marks the canvas hidden; -5 does not leave the pause screen, only -6
		// does, and leaving clears GameScreen.message.
		Phone.canvas.hideNotify();
		assertTrue((Boolean) Phone.get(Phone.canvas, "hidden"));
		Phone.press(-5);
		assertTrue((Boolean) Phone.get(Phone.canvas, "hidden"));
		Phone.press(-6);
		assertFalse((Boolean) Phone.get(Phone.canvas, "hidden"));
		assertNull(GameScreen.message);
	}
}
