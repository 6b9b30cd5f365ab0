import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Test harness: starts the MIDlet once per JVM in MicroEmulator's headless device, set to the
 * 240x320 screen the game is written for, with the descriptor src/main/jad/game.jad, and lets a
 * test press keys and wait for the game loop, as a player would.
 */
final class Phone {
	static GameMidlet midlet;
	static GameCanvas canvas;

	private Phone() {
	}

	/** Starts the MIDlet (once) and returns its canvas. */
	static synchronized GameCanvas start() throws Exception {
		if (canvas != null) {
			return canvas;
		}
		Headless headless = new Headless();
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		Common emulator = (Common) field.get(headless);
		List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
				"GameMidlet", "--propertiesjad", "src/main/jad/game.jad"));
		emulator.initParams(params, new DeviceEntry("Resizable device", null,
				"org/microemu/device/resizable/device.xml", true, false), J2SEDevice.class);
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		display.setDisplayRectangle(new Rectangle(0, 0, 240, 320));
		display.setDisplayPaintable(new Rectangle(0, 0, 240, 320));
		emulator.initMIDlet(true);
		midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
		until(() -> Display.getDisplay(midlet).getCurrent() instanceof GameCanvas, 10000);
		canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
		return canvas;
	}

	/** Starts the MIDlet if needed and goes through the logo (music off) to the ready main menu. */
	static GameCanvas toMenu() throws Exception {
		start();
		if (canvas.screen instanceof LogoScreen) {
			until(() -> canvas.screen instanceof LogoScreen && (Integer) get(canvas.screen, "stage") == 1, 20000);
			press(-7);
			until(() -> canvas.screen instanceof MenuScreen && GameScreen.screenState == 21, 20000);
		}
		if (!(canvas.screen instanceof MenuScreen) || GameScreen.screenState != 21) {
			// the way the game goes back to its ready main menu
			canvas.lastKey = 21;
			canvas.pendingCommand = 1;
			until(() -> canvas.screen instanceof MenuScreen && GameScreen.screenState == 21, 5000);
		}
		if ((Integer) get(canvas.screen, "phase") != 4) {
			press(-5);
		}
		until(() -> (Integer) get(canvas.screen, "phase") == 4, 5000);
		return canvas;
	}

	/** Moves the main menu's selection to entry n with the down key. */
	static void select(int n) throws Exception {
		for (int i = 0; i < 7 && (Integer) get(canvas.screen, "selection") != n; i++) {
			press(-2);
		}
		if ((Integer) get(canvas.screen, "selection") != n) {
			throw new AssertionError("menu entry " + n + " not reached");
		}
	}

	/** The game screen the canvas shows. */
	static GameScreen game() {
		return (GameScreen) canvas.screen;
	}

	/** Main menu entry 0, the intro skipped, the level's name read: the hero stands on the map. */
	static GameScreen newGame() throws Exception {
		toMenu();
		select(0);
		press(-5);
		until(() -> get(MenuScreen.class, "pageLines") != null, 5000);
		press(-5);
		until(() -> canvas.screen instanceof GameScreen && GameScreen.screenState == 7, 5000);
		press(-5);
		assertEquals(2, GameScreen.screenState);
		return game();
	}

	/** Presses a direction key and waits until the hero stands on a whole cell again. */
	static void step(int key) throws Exception {
		press(key);
		GameScreen g = game();
		until(() -> g.area.startX % 16 == 0 && g.area.startY % 16 == 0 && GameScreen.screenState != 3, 3000);
	}

	/** Closes the open box and returns the text it showed. */
	static String read() throws Exception {
		return read(3000);
	}

	/** Closes the open box, waiting for it up to the given milliseconds, and returns its text. */
	static String read(long millis) throws Exception {
		until(() -> GameScreen.screenState == 7 || GameScreen.screenState == 8, millis);
		String text = GameScreen.message;
		press(-5);
		return text;
	}

	/** The bag from the in-game menu (key 0, its second entry), moved to the item set. */
	static ItemMenu bag(int set) throws Exception {
		press(48);
		assertEquals(4, GameScreen.screenState);
		press(-2);
		press(-5);
		assertEquals(9, GameScreen.screenState);
		ItemMenu bag = game().itemMenu;
		assertEquals(5, bag.state);
		for (int i = 0; i < set; i++) {
			press(-4);
		}
		return bag;
	}

	/** Presses and releases a key, then lets the game loop run a few passes. */
	static void press(int key) throws InterruptedException {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		Thread.sleep(150);
	}

	/** Waits for the condition, failing after the given milliseconds. */
	static void until(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Reads a field, private or not, of an object or (with a Class) a static one. */
	static Object get(Object target, String name) {
		try {
			Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
			while (true) {
				try {
					Field field = type.getDeclaredField(name);
					field.setAccessible(true);
					return field.get(target instanceof Class ? null : target);
				} catch (NoSuchFieldException e) {
					type = type.getSuperclass();
					if (type == null) {
						throw e;
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
