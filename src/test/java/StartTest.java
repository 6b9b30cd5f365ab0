/*
 * Drives the MIDlet from loading through the main menu with the Phone helper, which presses key
 * codes, selects menu rows and polls conditions within a time limit, then checks static fields of
 * GameScreen, MenuScreen, Weapon and Effect. The screen state number tells which page is open, and
 * 21 is the main menu throughout. Game state is static and shared between tests, so each test
 * begins with Phone.toMenu() rather than relying on what an earlier test left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Loading, the logo and the main menu's entries, from the MIDlet's own start. */
public class StartTest {

	@Test
	public void loadingParsesTheOptionFilesAndRunsTheLoaders() throws Exception {
		Phone.toMenu();
		assertEquals(11, Weapon.sets.length);
		String men = Phone.canvas.readResourceText("/option/man.txt");
		// split keeps the text before the first marker as a piece of its own, so a file holding
		// three "@man|" records yields four pieces, and the characters array must have that same
		// length.
		assertEquals(men.split("@man\\|").length, GameScreen.characters.length);
		assertEquals(2, Effect.tasks.length);
		assertTrue(GameCanvas.loadingDone);
		assertNotNull(Weapon.sets[4].findFrame(400));
	}

	@Test
	public void logoPromptWithoutMusicLeadsToTheMenu() throws Exception {
		Phone.toMenu();
		assertTrue(Phone.canvas.screen instanceof MenuScreen);
		assertEquals(21, GameScreen.screenState);
		assertFalse(GameScreen.musicEnabled);
	}

	@Test
	public void optionsToggleTheMusicAndGoBack() throws Exception {
		Phone.toMenu();
		// Menu row 3 opens the options page (state 80) on -5; each later -5 flips music, starting
		// from the off state the logo prompt left, and -7 goes back to state 21.
		Phone.select(3);
		Phone.press(-5);
		assertEquals(80, GameScreen.screenState);
		Phone.press(-5);
		assertTrue(GameScreen.musicEnabled);
		Phone.press(-5);
		assertFalse(GameScreen.musicEnabled);
		Phone.press(-7);
		assertEquals(21, GameScreen.screenState);
	}

	@Test
	public void aboutAndHelpPagesOpenAndClose() throws Exception {
		Phone.toMenu();
		Phone.select(4);
		Phone.press(-5);
		assertEquals(79, GameScreen.screenState);
		Phone.press(-2);
		Phone.press(-7);
		assertEquals(21, GameScreen.screenState);
		Phone.select(5);
		Phone.press(-5);
		assertEquals(78, GameScreen.screenState);
		Phone.press(-5);
		assertEquals(21, GameScreen.screenState);
	}

	@Test
	public void theTransitionScrollShowsTheMessageThenGoesBackToTheMenu() throws Exception {
		Phone.toMenu();
		// The '&' separates lines, so this message must come out as two page lines.
		GameScreen.message = "第一行&第二行";
		// Writing lastKey and pendingCommand straight into the canvas is how this test reaches
		// state 82, with no menu row involved.
		Phone.canvas.lastKey = 82;
		Phone.canvas.pendingCommand = 1;
		Phone.until(() -> GameScreen.screenState == 82, 5000);
		Phone.until(() -> Phone.get(MenuScreen.class, "pageLines") != null, 5000);
		assertEquals(2, MenuScreen.pageLines.length);
		Phone.press(-5);
		Phone.until(() -> GameScreen.screenState == 21, 5000);
	}

	@Test
	public void moreGamesAndExitScreensShowTheDescriptorTexts() throws Exception {
		Phone.toMenu();
		Phone.select(2);
		Phone.press(-5);
		assertEquals(116, GameScreen.screenState);
		assertEquals(Phone.midlet.getAppProperty("Menu-Text-2"), MenuScreen.labels[2]);
		Phone.press(-6);
		assertEquals(21, GameScreen.screenState);
		Phone.select(6);
		Phone.press(-5);
		assertEquals(93, GameScreen.screenState);
		Phone.press(-6);
		assertEquals(21, GameScreen.screenState);
	}

	@Test
	public void continueWithoutASaveStaysInTheMenu() throws Exception {
		Phone.toMenu();
		// hasSavedGame is private, so it is called by reflection; if a save already exists, for
		// example one left by the save test, continue would leave the menu and there is nothing to
		// check here.
		java.lang.reflect.Method hasSavedGame = MenuScreen.class.getDeclaredMethod("hasSavedGame");
		hasSavedGame.setAccessible(true);
		if (((Boolean) hasSavedGame.invoke(null)).booleanValue()) {
			return;
		}
		Phone.select(1);
		Phone.press(-5);
		assertEquals(21, GameScreen.screenState);
		assertTrue(Phone.canvas.screen instanceof MenuScreen);
	}

	@Test
	public void newGameScrollsTheIntroThenHandsOverToTheGameScreen() throws Exception {
		Phone.toMenu();
		Phone.select(0);
		Phone.press(-5);
		assertEquals(77, GameScreen.screenState);
		Phone.until(() -> Phone.get(MenuScreen.class, "pageLines") != null, 5000);
		Phone.press(-5);
		Phone.until(() -> Phone.canvas.screen instanceof GameScreen, 5000);
	}
}
