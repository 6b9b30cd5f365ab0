import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

/**
 * The four mini-games, each started by its villager on the first map (the kind-14 row of his
 * script), played to its win or loss row, the hero back where he stood.
 */
public class MiniGameTest {
	private static final String LOST = "老乡：没关系，下次再来吧。";

	/** Sets an int field of a mini-game between two passes of the game loop. */
	private static void set(Object target, String name, int value) throws Exception {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		synchronized (Phone.game()) {
			field.setInt(target instanceof Class ? null : target, value);
		}
	}

	private static int getInt(Object target, String name) {
		return ((Integer) Phone.get(target, name)).intValue();
	}

	/**
	 * A new game; the hero walks to the villager at (col, 13), faces him and fires: the villager
	 * speaks, then the game's rules show over it until fire starts it.
	 */
	private static BaseScreen start(int col) throws Exception {
		GameScreen g = Phone.newGame();
		Phone.step(-4);
		for (int i = 0; i < 4; i++) {
			Phone.step(-2);
		}
		while (g.area.startX / 16 < col) {
			Phone.step(-4);
		}
		assertEquals(col, g.area.startX / 16);
		assertEquals(12, g.area.startY / 16);
		// the villager below: the hero only turns to him
		Phone.press(-2);
		assertEquals(2, g.area.count);
		Phone.press(-5);
		Phone.read(5000);
		Phone.until(() -> GameScreen.screenState == 7 && g.miniGame != null, 5000);
		assertEquals(20, ((Integer) Phone.get(GameScreen.class, "messageReturn")).intValue());
		assertEquals(g.miniGame.getTitle(), GameScreen.message);
		assertTrue(GameScreen.message.indexOf('&') > 0);
		Phone.press(-5);
		assertEquals(20, GameScreen.screenState);
		assertTrue(g.inMiniGame);
		return g.miniGame;
	}

	/** The game is over: the hero stands where he talked, facing the villager, on level 1. */
	private static void assertBack(int col) throws Exception {
		GameScreen g = Phone.game();
		Phone.until(() -> GameScreen.screenState == 2, 5000);
		assertNull(g.miniGame);
		assertFalse(g.inMiniGame);
		assertNull(BaseScreen.pendingCommand);
		assertEquals(1, g.currentLevel);
		assertEquals(col * 16, g.area.startX);
		assertEquals(12 * 16, g.area.startY);
		assertEquals(2, g.area.count);
		assertEquals(g.area.startX, g.cameraX);
		// the game's own closing box asked nothing: its yes is spent
		assertFalse(GameScreen.confirmed);
	}

	/** Holds a direction key until the actor is within 4 px of x, then lets it go. */
	private static void walkTo(MovingActor actor, int x) throws Exception {
		int key = actor.startX < x ? -4 : -3;
		Phone.canvas.keyPressed(key);
		try {
			Phone.until(() -> Math.abs(actor.startX - x) <= 4, 5000);
		} finally {
			Phone.canvas.keyReleased(key);
		}
	}

	@Test
	public void mineGamePlacesItsMinesOnDistinctFreeCellsAndDefusingEnoughWins() throws Exception {
		MineGame mines = (MineGame) start(8);
		GameScreen g = Phone.game();
		int[][] placed = (int[][]) Phone.get(mines, "mines");
		assertEquals(45, placed.length);
		Set<Integer> cells = new HashSet<Integer>();
		for (int i = 0; i < placed.length; i++) {
			int c = placed[i][0];
			int r = placed[i][1];
			assertTrue(cells.add(c * 1000 + r));
			for (int l = 0; l < g.tileMap.layers.length; l++) {
				byte tile = g.tileMap.layers[l][c][r];
				assertTrue(l > 0 || tile != 0);
				assertEquals(0, g.tileMap.tileKind(tile));
			}
		}
		// the intro pan shows the mines, then comes back to the player; keys wait for it
		Phone.until(() -> !(Boolean) Phone.get(mines, "placing"), 20000);
		MovingActor player = (MovingActor) Phone.get(mines, "player");
		assertEquals(player.startX, g.cameraX);
		assertEquals(player.startY, g.cameraY);
		for (int i = 0; i < 15; i++) {
			// the player onto the next mine not yet defused (his feet on its lower edge)
			int k = 0;
			while (placed[k][2] != 0) {
				k++;
			}
			synchronized (g) {
				player.startX = placed[k][0] * 16 + 8;
				player.startY = placed[k][1] * 16 + 16;
			}
			Phone.press(-5);
			if (i < 14) {
				assertEquals("已拆了" + (i + 1) + "地雷", Phone.read(5000));
			}
		}
		assertEquals(15, getInt(mines, "defused"));
		assertEquals("已拆了15地雷", Phone.read(5000));
		assertEquals("老乡：地雷都排干净了，谢谢你！", Phone.read(5000));
		assertEquals("恭喜你,顺利完成任务!", Phone.read(5000));
		assertBack(8);
	}

	@Test
	public void mineGameLosesWhenTheTimeRunsOut() throws Exception {
		MineGame mines = (MineGame) start(8);
		Phone.until(() -> !(Boolean) Phone.get(mines, "placing"), 20000);
		set(mines, "timer", 1);
		assertEquals(LOST, Phone.read(5000));
		assertEquals("你失败了", Phone.read(5000));
		assertBack(8);
	}

	@Test
	public void tankMovesAndWinsWhenItOutlastsTheTimer() throws Exception {
		ShootScreen tank = (ShootScreen) start(10);
		Cannon cannon = (Cannon) Phone.get(tank, "tank");
		int y = cannon.tankY;
		int x = cannon.centerX;
		Phone.press(-2);
		assertTrue(cannon.tankY > y);
		Phone.press(-3);
		assertTrue(cannon.centerX < x);
		Phone.press(-5);
		assertTrue(cannon.firing || cannon.animState == 0);
		set(tank, "timeLeft", 1);
		assertEquals("老乡：坦克被打退了！", Phone.read(5000));
		assertTrue(Phone.read(5000).startsWith("你成功了"));
		assertBack(10);
	}

	@Test
	public void tankLosesWhenTooManyRunnersEscape() throws Exception {
		ShootScreen tank = (ShootScreen) start(10);
		// runners cross the screen from the left; those that pass its right edge escape
		Phone.until(() -> ShootScreen.escaped > 0, 15000);
		// one runner, just short of the edge and above the tank, crosses it: one escape
		Runner[] runners = (Runner[]) Phone.get(tank, "runners");
		Cannon cannon = (Cannon) Phone.get(tank, "tank");
		synchronized (Phone.game()) {
			for (Runner r : runners) {
				r.active = false;
			}
			runners[0].active = true;
			runners[0].posX = Phone.canvas.getWidth() - 4;
			runners[0].posY = cannon.tankY + cannon.bounds.y;
			ShootScreen.escaped = 0;
		}
		Thread.sleep(500);
		assertEquals(1, ShootScreen.escaped);
		set(ShootScreen.class, "escaped", getInt(tank, "maxEscape") - 1);
		assertEquals(LOST, Phone.read(5000));
		assertTrue(Phone.read(5000).startsWith("你放走了"));
		assertBack(10);
	}

	@Test
	public void sniperKillsWalkersAndWinsWithEnoughKills() throws Exception {
		ShootMission sniper = (ShootMission) start(12);
		TargetEntry me = (TargetEntry) Phone.get(sniper, "player");
		Vector enemies = (Vector) Phone.get(sniper, "enemies");
		long end = System.currentTimeMillis() + 20000;
		while (getInt(sniper, "killCount") == 0) {
			assertTrue(System.currentTimeMillis() < end);
			MovingActor target = null;
			synchronized (Phone.game()) {
				for (int i = 0; i < enemies.size(); i++) {
					TargetEntry e = (TargetEntry) enemies.elementAt(i);
					if (e.alive && e.actor.state != 10 && e.actor.startY < me.actor.startY - 100
							&& (target == null || e.actor.startY > target.startY)) {
						target = e.actor;
					}
				}
			}
			if (target != null) {
				walkTo(me.actor, target.startX);
				Phone.press(-5);
			}
			Thread.sleep(200);
		}
		set(sniper, "killCount", getInt(sniper, "targetCount"));
		Phone.press(-5);
		assertEquals("老乡：同伴都安全撤退了！", Phone.read(5000));
		assertEquals("恭喜你,顺利完成任务!", Phone.read(5000));
		assertBack(12);
	}

	@Test
	public void sniperLosesWhenTheTimeRunsOut() throws Exception {
		ShootMission sniper = (ShootMission) start(12);
		set(sniper, "timeLeft", 1);
		assertEquals(LOST, Phone.read(5000));
		assertEquals("你失败了!", Phone.read(5000));
		assertBack(12);
	}

	@Test
	public void traitorsAreCaughtAndEnoughCatchesWin() throws Exception {
		TraitorHuntScreen hunt = (TraitorHuntScreen) start(14);
		TimedActor me = (TimedActor) Phone.get(hunt, "playerEntry");
		Vector entries = (Vector) Phone.get(hunt, "entries");
		for (int caught = 0; caught < 2; caught++) {
			if (caught == 1) {
				set(hunt, "caughtCount", getInt(hunt, "targetCount") - 1);
			}
			int before = getInt(hunt, "caughtCount");
			long end = System.currentTimeMillis() + 20000;
			while (getInt(hunt, "caughtCount") == before) {
				assertTrue(System.currentTimeMillis() < end);
				synchronized (Phone.game()) {
					for (int i = 0; i < entries.size(); i++) {
						TimedActor t = (TimedActor) entries.elementAt(i);
						if (t.alive && t.actor.state != 10 && t.remaining > 20) {
							me.actor.startX = t.actor.startX;
							me.actor.startY = t.actor.startY;
							break;
						}
					}
				}
				// fire held: the game takes the key again each pass, after drawing who is caught
				Phone.canvas.keyPressed(-5);
				Thread.sleep(200);
				Phone.canvas.keyReleased(-5);
			}
			assertEquals("抓住一个!", Phone.read(5000));
		}
		assertEquals("老乡：汉奸都抓住了！", Phone.read(5000));
		assertEquals("恭喜你,顺利完成任务!", Phone.read(5000));
		assertBack(14);
	}

	@Test
	public void quittingFromThePauseMenuCountsAsALoss() throws Exception {
		BaseScreen hunt = start(14);
		Phone.press(-6);
		assertTrue(hunt.paused);
		Phone.press(-5);
		assertFalse(hunt.paused);
		Phone.press(-7);
		assertTrue(hunt.paused);
		Phone.press(-2);
		Phone.press(-5);
		assertEquals(8, GameScreen.screenState);
		// no: the menu stays
		Phone.press(-7);
		assertEquals(20, GameScreen.screenState);
		assertTrue(hunt.paused);
		Phone.press(-5);
		assertEquals(8, GameScreen.screenState);
		Phone.press(-5);
		assertEquals(LOST, Phone.read(5000));
		assertBack(14);
	}

	@Test
	public void traitorHuntLosesWhenTheTimeRunsOut() throws Exception {
		TraitorHuntScreen hunt = (TraitorHuntScreen) start(14);
		set(hunt, "timeLeft", 1);
		assertEquals(LOST, Phone.read(5000));
		assertEquals("你失败了!", Phone.read(5000));
		assertBack(14);
	}
}
