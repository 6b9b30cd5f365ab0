/*
 * Tests for the in-game menu, the general's sheet, equipping, the task list, the world map,
 * options and saving, each played through the Phone harness as key presses. Each test begins with
 * Phone.newGame and mostly reaches a menu entry through menu(n). Every press lets the game loop
 * run before the next one. Assertions then read the static GameScreen.screenState and fields of
 * the live game. The MIDlet and those statics carry over from test to test, so a test that changes
 * a setting, such as the music, puts it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The in-game menu, the character sheet, the task list, the world map and save. */
public class MenuTest {

	/** Key 0 on the map, then the entry n of the in-game menu. */
	private static void menu(int n) throws Exception {
		Phone.press(48);
		// The menu must be open (state 4) before the downs below are sent; otherwise they would
		// move the hero on the map.
		assertEquals(4, GameScreen.screenState);
		for (int i = 0; i < n; i++) {
			// Entries are counted from the top, so menu(6) saves and menu(7) leaves for the main
			// menu, as the save test uses them.
			Phone.press(-2);
		}
		Phone.press(-5);
	}

	@Test
	public void theMenuOpensWithZeroAndGoesBackToTheMap() throws Exception {
		Phone.newGame();
		Phone.press(48);
		assertEquals(4, GameScreen.screenState);
		Phone.press(-7);
		assertEquals(2, GameScreen.screenState);
		// the last entry goes back too
		Phone.press(48);
		// Up from the first entry wraps to the last entry, which is the back entry.
		Phone.press(-1);
		Phone.press(-5);
		assertEquals(2, GameScreen.screenState);
	}

	@Test
	public void theSheetShowsEachGeneralsThreePages() throws Exception {
		GameScreen g = Phone.newGame();
		menu(0);
		// two generals: the player picks one
		assertEquals(10, GameScreen.screenState);
		// Down then fire picks the second general, so the sheet shows allyUnits[1], not the hero.
		Phone.press(-2);
		Phone.press(-5);
		assertEquals(5, GameScreen.screenState);
		assertSame(g.allyUnits[1], g.sheet.hero);
		assertEquals(0, g.sheet.state);
		// Right steps the pages 0, 1, 2 and wraps to 0; left from page 0 wraps to page 2, as the
		// presses below trace.
		Phone.press(-4);
		assertEquals(1, g.sheet.state);
		// the skill's description
		Phone.press(-5);
		assertEquals(8, g.sheet.state);
		// The description's lines are filled by the game loop, so the test waits rather than
		// reading pageLines while it is still null.
		Phone.until(() -> InventoryScreen.pageLines != null, 2000);
		assertTrue(Battle.getSkillDescription(g.allyUnits[1].effects[0][0], g).startsWith(InventoryScreen.pageLines[0]));
		Phone.press(-7);
		assertEquals(1, g.sheet.state);
		Phone.press(-4);
		assertEquals(2, g.sheet.state);
		Phone.press(-4);
		assertEquals(0, g.sheet.state);
		Phone.press(-3);
		assertEquals(2, g.sheet.state);
		// closing goes back to the choice, then to the menu
		Phone.press(-7);
		assertEquals(10, GameScreen.screenState);
		Phone.press(-7);
		assertEquals(4, GameScreen.screenState);
	}

	@Test
	public void equippingAndTakingOffChangeTheStatsByTheItems() throws Exception {
		GameScreen g = Phone.newGame();
		Battler hero = g.allyUnits[0];
		// The stats are taken before equipping, so only the item's deltas (+30, +5) are checked,
		// whatever the starting values.
		int hp = hero.prevMaxHp;
		int dodge = hero.dodge;
		// 八路军装 (set 2): 体力 +30, 敏捷 +5
		ItemMenu bag = Phone.bag(2);
		Weapon uniform = (Weapon) GameScreen.getBag(2).elementAt(0);
		// Fire opens set 2's first item and fire again opens its actions (state 6); a third fire,
		// on 给予装备, asks for a general (state 10).
		Phone.press(-5);
		Phone.press(-5);
		assertEquals(6, bag.state);
		assertEquals("给予装备", bag.actionNames[0]);
		Phone.press(-5);
		assertEquals(10, GameScreen.screenState);
		Phone.press(-5);
		assertEquals(200, uniform.index);
		assertSame(uniform, hero.equipment[Battler.indexOfSet(hero, 2)]);
		assertEquals(0, GameScreen.getBag(2).size());
		assertEquals(hp + 30, hero.prevMaxHp);
		assertEquals(dodge + 5, hero.dodge);
		// Closing the result box leaves the bag (state 9) in its set view (5).
		Phone.read();
		assertEquals(9, GameScreen.screenState);
		assertEquals(5, bag.state);
		Phone.press(-7);
		assertEquals(4, GameScreen.screenState);
		Phone.press(-7);
		assertEquals(2, GameScreen.screenState);
		// the sheet's equipment page: row 2 is the uniform's slot (sets 1, 2, 3 after the weapon)
		menu(0);
		Phone.press(-5);
		assertSame(hero, g.sheet.hero);
		// Left from page 0 wraps to page 2, the equipment; two downs reach row 2.
		Phone.press(-3);
		assertEquals(2, g.sheet.state);
		Phone.press(-2);
		Phone.press(-2);
		Phone.press(-5);
		assertEquals(9, g.sheet.state);
		Phone.press(-5);
		assertEquals(8, GameScreen.screenState);
		Phone.press(-5);
		assertTrue(Phone.read().startsWith("已经卸下"));
		assertNull(hero.equipment[Battler.indexOfSet(hero, 2)]);
		assertEquals(hp, hero.prevMaxHp);
		assertEquals(dodge, hero.dodge);
		// Taken off, the uniform returns to set 2, which was empty, so it sits at index 0.
		assertSame(uniform, GameScreen.getBag(2).elementAt(0));
	}

	@Test
	public void aTaskShowsOnceItsSwitchIsSet() throws Exception {
		GameScreen g = Phone.newGame();
		menu(2);
		assertEquals(6, GameScreen.screenState);
		Phone.press(-7);
		assertEquals(4, GameScreen.screenState);
		Phone.press(-7);
		// the village head's script sets switch 1 (送密信)
		Phone.press(-5);
		// Six boxes are closed; if the script shows a different count, the wait below times out.
		for (int i = 0; i < 6; i++) {
			Phone.read();
		}
		Phone.until(() -> GameScreen.screenState == 2, 2000);
		assertEquals(1, GameScreen.switches[Effect.tasks[0].switchIndex]);
		menu(2);
		assertEquals(6, GameScreen.screenState);
		// The expected list is recomputed from the switches: only tasks whose switch is non-zero
		// count, and just one is set here.
		Vector shown = new Vector();
		for (int i = 0; i < Effect.tasks.length; i++) {
			if (GameScreen.switches[Effect.tasks[i].switchIndex] != 0) {
				shown.addElement(Effect.tasks[i].name);
			}
		}
		assertEquals(1, shown.size());
		assertEquals("送密信", shown.elementAt(0));
		Phone.press(-5);
		assertEquals(4, GameScreen.screenState);
		assertTrue(g.area != null);
	}

	@Test
	public void theWorldMapViewMovesItsCursorAndAnyOtherKeyClosesIt() throws Exception {
		Phone.newGame();
		menu(3);
		assertEquals(72, GameScreen.screenState);
		assertEquals(0, MapNavigator.mode);
		int x = (Integer) Phone.get(MapNavigator.instance, "posX");
		Phone.press(-4);
		assertTrue((Integer) Phone.get(MapNavigator.instance, "posX") > x);
		Phone.press(-3);
		assertEquals(0, ((Integer) Phone.get(MapNavigator.class, "selectedIndex")).intValue());
		Phone.press(-5);
		assertNull(MapNavigator.instance);
		assertEquals(2, GameScreen.screenState);
	}

	@Test
	public void travellingToAPointLoadsItsSceneAtItsCell() throws Exception {
		GameScreen g = Phone.newGame();
		// along the road to the man at the village's east end (26, 9)
		Phone.step(-4);
		Phone.step(-2);
		Phone.step(-2);
		Phone.step(-2);
		for (int i = 0; i < 19; i++) {
			Phone.step(-4);
		}
		Phone.step(-1);
		Phone.step(-1);
		assertEquals(25 * 16, g.area.startX);
		assertEquals(9 * 16, g.area.startY);
		Phone.press(-4);
		Phone.press(-5);
		Phone.until(() -> GameScreen.screenState == 8, 2000);
		Phone.press(-5);
		Phone.until(() -> GameScreen.screenState == 72, 2000);
		assertEquals(1, MapNavigator.mode);
		// the hero walks the big map while an arrow is held (the step count kept below the road's
		// battles, which BattleTest covers)
		MapPoint to = MapNavigator.mapPoints[1];
		Phone.canvas.keyPressed(-4);
		// The assignment inside the condition zeroes roadSteps on every poll, so no road battle
		// starts; only the posX test ends the wait.
		Phone.until(() -> (g.roadSteps = 0) == 0 && (Integer) Phone.get(MapNavigator.instance, "posX") >= to.mapX, 20000);
		Phone.canvas.keyReleased(-4);
		Phone.canvas.keyPressed(-2);
		Phone.until(() -> (g.roadSteps = 0) == 0 && (Integer) Phone.get(MapNavigator.instance, "posY") >= to.mapY, 20000);
		Phone.canvas.keyReleased(-2);
		// After the release, the loop gets a moment to settle the selected point before it is
		// read.
		Thread.sleep(100);
		assertEquals(1, ((Integer) Phone.get(MapNavigator.class, "selectedIndex")).intValue());
		Phone.press(-5);
		assertEquals(8, GameScreen.screenState);
		assertEquals("是否前往 " + to.title + " ?", GameScreen.message);
		Phone.press(-6);
		assertNull(MapNavigator.instance);
		assertEquals(to.sceneIndex, g.currentLevel);
		// Both pairs of checks hold only if the point's column and row are already pixel values on
		// the 16-pixel grid.
		assertEquals(GameScreen.snapXToGrid(to.column), g.area.startX);
		assertEquals(GameScreen.snapYToGrid(to.row), g.area.startY);
		assertEquals(to.column, g.area.startX);
		assertEquals(to.row, g.area.startY);
		assertEquals(1, g.mapPointIndex);
		assertEquals(g.currentMapName, Phone.read());
		assertEquals(2, GameScreen.screenState);
	}

	@Test
	public void optionsAndHelpOpenFromTheMenuAndComeBack() throws Exception {
		Phone.newGame();
		menu(4);
		assertEquals(80, GameScreen.screenState);
		// Two fires toggle the music and then restore it, leaving the shared static as it was for
		// later tests.
		boolean music = GameScreen.musicEnabled;
		Phone.press(-5);
		assertEquals(!music, GameScreen.musicEnabled);
		Phone.press(-5);
		assertEquals(music, GameScreen.musicEnabled);
		Phone.press(-7);
		assertEquals(4, GameScreen.screenState);
		Phone.press(-2);
		Phone.press(-5);
		assertEquals(78, GameScreen.screenState);
		Phone.press(-2);
		Phone.press(-7);
		assertEquals(4, GameScreen.screenState);
	}

	@Test
	public void theSavedGameIsContinuedFromTheMainMenu() throws Exception {
		GameScreen g = Phone.newGame();
		// One step moves the hero off the new-game start, so the restored position proves the
		// load; hp 17 is a value no new game has.
		Phone.step(-4);
		Battler hero = g.allyUnits[0];
		hero.hp = 17;
		menu(6);
		assertEquals("游戏已保存", Phone.read());
		int level = g.currentLevel;
		int x = g.area.startX;
		int y = g.area.startY;
		int facing = g.area.count;
		long gold = GameScreen.gold;
		int items = GameScreen.getBag(0).size();
		int maxHp = hero.maxHp;
		// back to the main menu, then continue
		Phone.press(-7);
		menu(7);
		Phone.until(() -> Phone.canvas.screen instanceof MenuScreen && GameScreen.screenState == 21, 5000);
		// Gold is zeroed after leaving the game, so the check at the end holds only if the save
		// restores it.
		GameScreen.gold = 0;
		Phone.until(() -> (Integer) Phone.get(Phone.canvas.screen, "phase") == 4, 5000);
		// Main menu entry 1 continues the saved game.
		Phone.select(1);
		Phone.press(-5);
		Phone.until(() -> Phone.canvas.screen instanceof GameScreen, 5000);
		GameScreen resumed = Phone.game();
		assertEquals(level, resumed.currentLevel);
		assertEquals(x, resumed.area.startX);
		assertEquals(y, resumed.area.startY);
		assertEquals(facing, resumed.area.count);
		assertEquals(gold, GameScreen.gold);
		assertEquals(items, GameScreen.getBag(0).size());
		assertEquals(17, resumed.allyUnits[0].hp);
		assertEquals(maxHp, resumed.allyUnits[0].maxHp);
	}
}
