/*
 * Runs the game's main menu as a state object: update, paint and keyPressed each switch on
 * GameScreen.screenState and handle the states that belong to this screen. The intro plays as
 * phases 1, 2, 3 and 5, each advanced in update and drawn in paint, and then settles on phase 4,
 * where the keys move the menu selection. The menu items open scrolling text pages, paged help and
 * about text, an options box and link screens. Static helpers share pageLines, pageIndex and
 * returnState so they can be called without the instance. enter must run before menu items 2 or 6,
 * because it fills urls and labels, and loadMenuAssets must run before state 21 is painted,
 * because it loads the images.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Only one instance exists at a time; exit clears it, so the next getInstance call builds a new
 * screen with every field back at its initial value.
 */
public final class MenuScreen implements GameState {
	// Main menu screen.

	private GameCanvas canvas;

	/**
	 * Text of the intro page, without its first character; it is cleared when that scroll
	 * finishes.
	 */
	private String pageText = null;

	static String[] menuItems = null;
	/**
	 * Index 2 feeds menu item 2 (state 116), index 1 feeds menu item 6 (state 93), and index 0
	 * feeds the screen reached from state 93 (state 115).
	 */
	static String[] urls = null;
	static String[] labels = null;

	/**
	 * Address passed to platformRequest in states 116 and 115; it is set together with
	 * wrappedLines.
	 */
	private String url = "";
	private int textY = 0;
	/**
	 * Label lines wrapped to the canvas width minus 10 and centred line by line in paint.
	 */
	private String[] wrappedLines = null;

	private static MenuScreen instance = null;

	private Image backgroundImage = null; // /mainmenu/bg.png

	private Image titleImage = null; // /mainmenu/title.png
	private Animation fireAnimation = null; // /mainmenu/bigfire.ani
	private Image menuTextImage = null; // /mainmenu/menutext.png
	private Image arrowImage = null; // /mainmenu/ar.png

	/**
	 * Counts updates after the arrows reach their stop in phase 5; values 1 to 4 shrink the stripe
	 * 4, 2, 1, 0 and then finish the phase.
	 */
	private int pulseCount = 0;

	/**
	 * Wraps after 1000; (tick / 6) % 2 makes the page arrows bob by one pixel, alternating every 6
	 * ticks.
	 */
	private static int tick = 0;
	private int titleTimer = 0;
	/**
	 * The intro runs 1 → 2 → 3 → 5 → 4; enterMenu jumps straight to 4.
	 */
	private int phase = 0; // 1=fire animation, 2=wipe, 3=title, 5=menu reveal, 4=menu ready
	private int selection = 0;

	/**
	 * Shared by paintPage, scrollPage and the scrolling states; null means the next paint rewraps
	 * the text and resets pageIndex.
	 */
	static String[] pageLines = null;

	/**
	 * Index of the first line drawn by paintPage.
	 */
	static int pageIndex;

	/**
	 * While it is 0 or more, the scrolling states draw only 5-pixel strips and skip the text, so
	 * 10 gives 11 frames before the text starts.
	 */
	private int wipeFrames;
	/**
	 * Y of the first text line; it starts at the canvas height and drops 2 per paint. Values at or
	 * below -900 hide the text.
	 */
	private int scrollPos;

	/**
	 * Row of the options box: 0 is music, 1 is back.
	 */
	private static int optionIndex;

	private int ticks = 0;
	/**
	 * Matches the seven selection cases 0 to 6 that keyPressed handles in state 21.
	 */
	private int itemCount = 7;
	private Image buttonImage = null;
	private Image exitImage = null;
	private Image softKeyImage = null;
	/**
	 * State that scrollPage restores when a help or about page is closed.
	 */
	private static int returnState;

	private int wipeOffset = 0; // 起始偏移量
	private int wipeSpeed = 20; // 动画速度
	private boolean shaking = false; // 震动标记

	private int slideOffset = 0;
	private int stripeHeight = 0;
	private int fireFrame = 0;
	private int fireTick = 0;

	private MenuScreen(GameCanvas cv) {
		this.canvas = cv;

		if (GameCanvas.loadingDone) {
			itemCount = 7;
		}
	}

	/**
	 * Creates the screen on first use; later calls return the same object and ignore cv until exit
	 * clears it.
	 */
	public static MenuScreen getInstance(GameCanvas cv) {
		if (instance == null) {
			instance = new MenuScreen(cv);
		}
		return instance;
	}

	/**
	 * The texts and addresses of the more-games and exit screens come from the MIDlet's
	 * descriptor: Menu-Text-n and Menu-URL-n for n 0 to 2.
	 */
	public final void enter() {
		// New arrays are built on every call; getAppProperty gives null for any key the descriptor
		// lacks.
		urls = new String[3];
		labels = new String[3];
		for (int i = 0; i < 3; i++) {
			urls[i] = canvas.midlet.getAppProperty("Menu-URL-" + i);
			labels[i] = canvas.midlet.getAppProperty("Menu-Text-" + i);
		}
	}

	// Key handling for the help/about text pages
	static final void scrollPage(final int key) {
		// Moves the view one line at a time and wraps at both ends: with 5 lines, up from index 0
		// goes to 4 and down from 4 goes to 0.
		switch (key) {
		case -1:
		case 50:
			// Scroll up
			if (pageLines != null) {
				pageIndex--;
				if (pageIndex < 0) {
					pageIndex = pageLines.length - 1; // loop to bottom
				}
			}
			break;

		case -2:
		case 56:
			// Scroll down
			if (pageLines != null) {
				pageIndex++;
				if (pageIndex > pageLines.length - 1) {
					pageIndex = 0; // loop to top
				}
			}
			break;
		case -7:
		case -6:
		case -5:
		case 53:
			// Exit page
			GameScreen.message = null;
			// Clearing pageLines makes the next open rewrap its new message; the state goes back
			// to the one saved by openHelp or About.
			pageLines = null;
			GameScreen.screenState = returnState;
			break;
		}
	}

	/**
	 * Drops the three images used by the link screens before going back to the menu.
	 */
	private void releaseImages() {
		buttonImage = null;
		exitImage = null;

		softKeyImage = null;
		System.gc();

	}

	//键盘按下事件
	public final void keyPressed(final int key) {
		switch (GameScreen.screenState) {
		// Keys are ignored here; the next update loads the assets and moves to state 21.
		case 0:
			return;
		case 77:
		case 81:
			// Scrolling text: skip to the end
			switch (key) {
			case -7:
			case -6:
			case -5:
			case 53:
				// -9999 is below -900, so paint stops drawing the text. It is also past the end
				// threshold for any page shorter than about 10000 pixels, so the next paint ends
				// the scroll.
				this.scrollPos = -9999; // force page end
				break;

			default:
				break;
			}
			break;
		case 78:
		case 79:
			scrollPage(key);
			return;
		case 21:
			// While the intro plays, any key only skips to the ready menu; the key itself is not
			// applied.
			if (this.phase != 4) {
				enterMenu();
				return;
			}

			// Main menu navigation
			switch (key) {
			case -3:
			case -1:
			case 50:
			case 52:
				// Wraps around: up from item 0 selects item itemCount - 1, that is 6.
				--this.selection;
				if (this.selection < 0) {
					this.selection = this.itemCount - 1;
				}
				return;
			case -4:
			case -2:
			case 54:
			case 56:
				++this.selection;
				if (this.selection >= this.itemCount) {
					this.selection = 0;
				}
				return;
			case -6:
			case -5:
			case 53:
				// selection is also the tile index of menuTextImage drawn in phase 4, so each case
				// matches the label shown.
				switch (selection) {

				case 0:
					// Intro
					final String introText = this.canvas
							.readResourceText("/intro");
					// Drops the first character of the resource text, as the about and help pages
					// also do.
					pageText = introText.substring(1, introText.length());
					GameScreen.screenState = 77;
					pageLines = null;
					scrollPos = 0;
					// Starts the 11-frame strip wipe before the text begins to rise.
					wipeFrames = 10;
					hasSavedGame();
					GameScreen.counter2 = 0;
					return;
				case 1:
					// 读取游戏
					if (hasSavedGame()) {
						// loadSavedGame is called on canvas.screen as it stands after
						// processCommand, and the cast needs that object to be a GameScreen. With
						// no saved records, nothing happens.
						canvas.pendingCommand = 10;
						this.canvas.processCommand();
						((GameScreen) this.canvas.screen).loadSavedGame();
						return;
					}
					return;
				case 2:
					exitImage = DrawUtil.loadImage(exitImage,
							"/logo/exit.png");
					this.buttonImage = DrawUtil.loadImage(this.buttonImage,
							"/logo/button.png");
					softKeyImage = DrawUtil.loadImage(softKeyImage,
							"/logo/button.png");

					// The three images are loaded before the state changes, because paint in
					// states 93, 115 and 116 draws them at once.
					this.textY = this.canvas.getHeight();
					url = urls[2];
					this.wrappedLines = DrawUtil.wrapText(labels[2],
							this.canvas.getWidth() - 10);
					GameScreen.screenState = 116;

					return;
				case 3:
					// Options from main menu
					openOptions(GameScreen.screenState);
					return;
				case 4:
					// About
					final GameCanvas canvas = this.canvas;
					// Saves the menu state so that closing the page with scrollPage comes back
					// here.
					returnState = GameScreen.screenState;
					final String string = canvas.readResourceText("/about");
					GameScreen.message = string.substring(1, string.length());
					GameScreen.screenState = 79;
					pageLines = null;
					return;
				case 5:
					// Help
					openHelp(this.canvas);
					return;
				// Shows labels[1] in state 93; there the right soft key moves on to the urls[0]
				// screen and the left one returns to the menu.
				case 6:
					exitImage = DrawUtil.loadImage(exitImage,
							"/logo/exit.png");
					this.buttonImage = DrawUtil.loadImage(this.buttonImage,
							"/logo/button.png");
					softKeyImage = DrawUtil.loadImage(softKeyImage,
							"/logo/button.png");
					this.textY = this.canvas.getHeight();
					this.url = urls[1];
					this.wrappedLines = DrawUtil.wrapText(labels[1],
							this.canvas.getWidth() - 10);
					GameScreen.screenState = 93;

					return;

				}
				return;
			}
			return;
		case 116:
			switch (key) {
			case -7:
				// Stops the canvas before handing the address to the platform. Failures in either
				// step are swallowed, so the screen stays as it is.
				try {
					this.canvas.stop();
				} catch (final Exception ex) {
				}
				try {
					// platformRequest throws ConnectionNotFoundException when the device cannot
					// handle the address.
					this.canvas.midlet.platformRequest(url);
				} catch (final ConnectionNotFoundException ex2) {
				}
				return;
			case -6:
				releaseImages();
				GameScreen.screenState = 21;
				return;
			}
			return;
		case 80:
			handleOptionsKey(key);
			return;
		case 82:
			switch (key) {
			case -7:
			case -6:
			case -5:
			case 53:
				this.scrollPos = -9999; // jump to end
				break;
			}
			break;
		case 93:
			switch (key) {
			case -7:
				exitImage = DrawUtil.loadImage(exitImage,
						"/logo/exit.png");
				this.buttonImage = DrawUtil.loadImage(this.buttonImage,
						"/logo/button.png");
				softKeyImage = DrawUtil.loadImage(softKeyImage,
						"/logo/button.png");
				this.textY = this.canvas.getHeight();
				this.url = urls[0];
				this.wrappedLines = DrawUtil.wrapText(labels[0],
						this.canvas.getWidth() - 10);
				GameScreen.screenState = 115;
				return;
			case -6:
				releaseImages();
				GameScreen.screenState = 21;
				return;
			}
			return;

		// The right soft key here only stops the canvas; the left one stops it and also opens url.
		case 115:
			switch (key) {
			case -7:
				try {
					this.canvas.stop();
				} catch (final Exception ex) {
				}
				return;
			case -6:
				try {
					this.canvas.stop();
				} catch (final Exception ex) {
				}
				try {
					this.canvas.midlet.platformRequest(url);
				} catch (final ConnectionNotFoundException ex2) {
				}
			}
			return;
		default:
			return;
		}
	}

	/**
	 * Opens the store named storeSuffix + "Game", creating it if it is absent, and returns true
	 * only when it holds at least one record. Any exception gives false.
	 */
	private static boolean hasSavedGame() {
		try {
			final String suffix = GameCanvas.storeSuffix;
			RecordStore rs = RecordStore.openRecordStore(suffix + "Game", true);
			if (rs.getNumRecords() > 0) {
				rs.closeRecordStore();
				return true;

			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		return false;
	}

	//键盘按下结束事件
	public final void keyReleased(final int n) {
	}

	/**
	 * Static, so it can be called from other screens; it records the current state as the place to
	 * return to.
	 */
	static void openHelp(final GameCanvas canvas) {
		returnState = GameScreen.screenState;
		final String string = canvas.readResourceText("/help");
		GameScreen.message = string.substring(1, string.length());
		GameScreen.screenState = 78;
		pageLines = null;
	}

	/**
	 * Draws a frame inset 5 pixels from each edge and shows as many wrapped lines as fit, starting
	 * at pageIndex, with bobbing arrows when more lines lie above or below.
	 */
	static void paintPage(Graphics g) {
		int h = GameScreen.display.getHeight() - 10;
		int w = GameScreen.display.getWidth() - 10;
		int x = (GameScreen.display.getWidth() - w) >> 1;
		int y = (GameScreen.display.getHeight() - h) >> 1;
		int lineH = GameCanvas.font.getHeight();

		GameScreen.drawFrame(g, x, y, w, h, true);

		if (pageLines == null) {
			// Wraps 10 pixels narrower than the frame so the text fits inside the 5-pixel left
			// margin.
			pageLines = DrawUtil.wrapText(GameScreen.message, w - 10);
			pageIndex = 0;
		}

		if (pageIndex > 0) {

			DrawUtil.drawTile(GameScreen.display, g,
					GameScreen.scrollArrowImage, x
							+ ((w - 14) >> 1), y
							+ (tick / 6) % 2, 10,
					7, 0);
		}

		// The down arrow shows until the last line reaches the top, because scrollPage lets
		// pageIndex go up to length - 1.
		if (pageIndex < pageLines.length - 1) {

			DrawUtil
					.drawTile(
							GameScreen.display,
							g,
							GameScreen.scrollArrowImage,
							x
									+ ((w - 14) >> 1),
							y + h - 8
									- (tick / 6) % 2,
							10,
							7, 1);
		}

		// Example: a 208-pixel display gives h = 198; with 16-pixel lines, numLines = 195 / 16 =
		// 12 and extra = 3, so the text is shifted down by 1 pixel.
		int numLines = (h - 3) / lineH;
		int extra = h - 3 - numLines * lineH;

		g.setColor(255, 255, 255);

		for (int i = 0; i < numLines; i++) {
			// Leaves the lower rows blank once the page runs out of lines.
			if (pageIndex + i < pageLines.length) {
				DrawUtil.drawText(g, pageLines[pageIndex + i], x + 5, y + 3 + i
						* lineH + extra / 2, 0);
			}
		}

		GameScreen.drawCornerButtons(g, true, true);
	}

	public final void paint(final Graphics g) {

		switch (GameScreen.screenState) {

		case 0:

			// 是否开启音乐 界面
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			g.setColor(255, 255, 255);

			final int h = GameCanvas.font.getHeight();
			// The prompt asks whether to turn music on, with yes at bottom left, no at bottom
			// right and "default no" centred.
			String text = "是否开启音乐？";
			g.drawString(text,
					(canvas.getWidth() - GameCanvas.font.stringWidth(text)) >> 1,
					((canvas.getHeight() - h) >> 1), 0);

			g.drawString("是", 0, canvas.getHeight() - h, 0);

			text = "否";
			g.drawString(text, canvas.getWidth()
					- GameCanvas.font.stringWidth(text), canvas.getHeight() - h,
					0);

			text = "默认否";

			g.drawString(text,
					(canvas.getWidth() - GameCanvas.font.stringWidth(text)) >> 1,
					canvas.getHeight() - h, 0);

			return;
		case 7:
		case 8:
			GameScreen.drawMessage(g);
			return;

		case 21:
			// The caller's color is restored at the end of this state.
			final int color2 = g.getColor();

			g.setColor(0, 0, 0);
			g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			// From wipeOffset 320 until the wipe ends, the background is drawn at a random offset
			// from DrawUtil.randomInt with bound 5 on every frame.
			if (!shaking) {
				g.drawImage(backgroundImage, 0, 0, 0);
			} else {
				g
						.drawImage(
								backgroundImage,
								DrawUtil.randomInt(GameScreen.random, 5),
								DrawUtil
										.randomInt(GameScreen.random, 5),
								0);
			}

			switch (this.phase) {
			case 1:
				// The current color is still black, so this hides the background behind the fire
				// animation; the frame index is taken modulo the frame count.
				g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
				Animation.paint(fireAnimation, g, canvas.getWidth() / 2,
						canvas.getHeight() / 2, 0, this.fireFrame
								% Animation.getFrameCount(this.fireAnimation, 0),
						false);
				break;
			case 2:
				// 动画改变
				g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight() / 2
						- wipeOffset / 2);
				// Two black bars open from the middle: at height 208 and wipeOffset 100, the bars
				// cover 0–54 and 154–208. Once wipeOffset reaches the height, their heights are
				// zero or less and nothing is drawn.
				g.fillRect(0, canvas.getHeight() / 2 + wipeOffset / 2, canvas.getWidth(),
						canvas.getHeight() / 2 - wipeOffset / 2);
				break;
			case 3:
				g.drawImage(titleImage,
						(canvas.getWidth() - titleImage.getWidth()) >> 1, 12, 0);
				break;
	
			case 4:
				g.drawImage(titleImage,
						(canvas.getWidth() - titleImage.getWidth()) >> 1, 12, 0);

				// The menu line sits 30 pixels above the bottom; the 9×14 arrow is drawn 13 pixels
				// left of the label and bobs by one pixel.
				final int textYPos = canvas.getHeight() - 30;

				final int xMenu = (canvas.getWidth() - menuTextImage.getWidth()) >> 1;
				DrawUtil
						.drawTile(canvas, g, this.arrowImage, xMenu
								- 5
								- 8
								- (this.ticks / 6) % 2, textYPos + 2,
								9,
								14, 0);

				// Draws the 17-pixel-high tile of the selected label, then the arrow region with
				// transform 2 to the right of the label.
				DrawUtil.drawTile(canvas, g, this.menuTextImage, xMenu,
						textYPos, this.menuTextImage.getWidth(),
						17, selection);
				// mirrored arrow on the right
				DrawUtil
						.drawRegion(
								g,
								this.arrowImage,
								0,
								0,
								9,
								14,
								2,
								xMenu + menuTextImage.getWidth() + 5
										+ (this.ticks / 6) % 2,
								textYPos + 2, 0);
				break;
			case 5:
				g.drawImage(titleImage,
						(canvas.getWidth() - titleImage.getWidth()) >> 1, 12, 0);

				final int ypos = canvas.getHeight() - 30;

				g.setColor(255, 255, 255);
				// Phase 5 draws a white stripe centred on the menu line, with the two arrows moved
				// slideOffset pixels apart from the centre.
				g.fillRect(0, ypos + 2 + GameCanvas.font.getHeight() / 2
						- this.stripeHeight / 2, canvas.getWidth(),
						this.stripeHeight);

				DrawUtil.drawRegion(g, this.arrowImage, 0, 0,
						9,
						14, 2,
						canvas.getWidth() / 2
								- 9
								+ this.slideOffset, ypos + 2, 0);
				DrawUtil.drawTile(canvas, g, this.arrowImage, canvas.getWidth() / 2
						- this.slideOffset, ypos + 2,
						9, 14, 0);
				break;
			}

			g.setColor(color2);
			return;

		case 77:

			final int colorC = g.getColor();
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

			final int lineHeightCredits = GameCanvas.font.getHeight();
			final int maxWidth = canvas.getWidth() - 10;

			final int squareSize = 10;
			// Rounds up: a width of 176 gives 18 strips.
			int squaresX = canvas.getWidth() / squareSize;
			if (canvas.getWidth() % squareSize != 0)
				squaresX++;
			if (this.wipeFrames >= 0) {
				for (int dx = 0; dx < squaresX; dx++) {
					g.fillRect(dx * squareSize, 0, this.wipeFrames, 5);
				}
				this.wipeFrames--;
				return;
			}

			final int scrollAreaHeight = canvas.getHeight() - 5;

			if (pageLines == null) {
				final String sCredits = pageText;
				pageLines = DrawUtil.wrapText(sCredits, maxWidth);
				pageIndex = 0;
				// Starting at the canvas height makes the text rise in from the bottom edge.
				this.scrollPos = canvas.getHeight();
			}

			final int txtLeft = (canvas.getWidth() - maxWidth) >> 1;

			if (this.scrollPos > -900) {
				g.setClip(0, 5, canvas.getWidth(), scrollAreaHeight);
				g.setColor(255, 255, 255);
				for (int i = 0; i < pageLines.length; i++) {
					// Draws only lines whose y is within one line height of the visible band; the
					// clip keeps the top 5 pixels clear.
					if ((this.scrollPos + i * lineHeightCredits) > 5
							- lineHeightCredits
							&& (this.scrollPos + i * lineHeightCredits) < canvas.getHeight() + lineHeightCredits) {
						g.drawString(pageLines[pageIndex + i], txtLeft,
								this.scrollPos + i * lineHeightCredits, 0);
					}
				}
				g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
			}

			// scroll 的速度
			this.scrollPos -= 2;
			// The scroll ends once the last line has passed the top edge: with 20 lines of 16
			// pixels, that is when scrollPos drops below -315, about 262 paints after starting at
			// 208.
			if (this.scrollPos < 5 - pageLines.length * lineHeightCredits) {
				pageLines = null;
				pageText = null;
				// Clearing both texts means a later intro rewraps from the resource.
				this.canvas.pendingCommand = 0;

			}

			GameScreen.drawCornerButtons(g, true, true);
			g.setColor(colorC);

			return;

		case 81:
		case 82:

			int colorC2 = g.getColor();
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

			final int lineHeightCredits2 = GameCanvas.font.getHeight();
			final int maxWidth2 = canvas.getWidth() - 10;

			final int squareSize2 = 10;
			int squaresX2 = canvas.getWidth() / squareSize2;
			if (canvas.getWidth() % squareSize2 != 0)
				squaresX2++;
			if (this.wipeFrames >= 0) {
				for (int dx = 0; dx < squaresX2; dx++) {
					g.fillRect(dx * squareSize2, 0, this.wipeFrames, 5);
				}
				this.wipeFrames--;
				return;
			}

			final int scrollAreaHeight2 = canvas.getHeight() - 5;

			if (pageLines == null) {
				// States 81 and 82 scroll GameScreen.message instead of pageText, but use the same
				// timing as state 77.
				pageLines = DrawUtil.wrapText(GameScreen.message, maxWidth2);
				pageIndex = 0;
				this.scrollPos = canvas.getHeight();
			}

			final int textLeft = (canvas.getWidth() - maxWidth2) >> 1;

			if (this.scrollPos > -900) {
				g.setClip(0, 5, canvas.getWidth(), scrollAreaHeight2);
				g.setColor(255, 255, 255);
				for (int i = 0; i < pageLines.length; i++) {
					if ((this.scrollPos + i * lineHeightCredits2) > 5
							- lineHeightCredits2
							&& (this.scrollPos + i * lineHeightCredits2) < canvas.getHeight() + lineHeightCredits2) {
						g.drawString(pageLines[pageIndex + i], textLeft,
								this.scrollPos + i * lineHeightCredits2, 0);
					}
				}
				g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
			}

			this.scrollPos -= 2;
			if (this.scrollPos < 5 - pageLines.length * lineHeightCredits2) {
				pageLines = null;
				// Ends by setting canvas.pendingCommand to 1 and lastKey to 21; unlike state 77,
				// the message text is kept.
				this.canvas.pendingCommand = 1;
				this.canvas.lastKey = 21;

			}

			GameScreen.drawCornerButtons(g, true, true);
			g.setColor(colorC2);

			return;

		case 78:
		case 79:
			paintPage(g);
			return;

		case 80:
			paintOptions(g);
			return;
		case 83:
			break;
		case 93:
		case 115:
		case 116:
			int color3 = g.getColor();
			g.setColor(0);
			g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			g.drawImage(exitImage, (canvas.getWidth() - exitImage.getWidth()) >> 1,
					(canvas.getHeight() - exitImage.getHeight()) >> 1, 0);
			// Adds 1 pixel between lines and centres the block: 3 lines of 17 pixels on a
			// 208-pixel screen start at y = 78.
			final int lineH = GameCanvas.font.getHeight() + 1;

			int startY = (canvas.getHeight() - this.wrappedLines.length
					* lineH) >> 1;

			for (int i = 0; i < this.wrappedLines.length; i++) {
				final String lineText = this.wrappedLines[i];
				final int lineWidth = GameCanvas.font
						.stringWidth(this.wrappedLines[i]);
				int lx = (canvas.getWidth() - lineWidth) >> 1;
				final int ly = startY + i * lineH;

				final int outlineColor = 0xFFFFFF;
				final int textColor = 0;

				// 获取当前颜色
				int oldColor = g.getColor();

				// 1. 画白边（上下左右四个方向）
				g.setColor(outlineColor);
				// Drawing the text in white at four one-pixel offsets, then in black on top, gives
				// a white outline.
				g.drawString(lineText, lx - 1, ly, 0);
				g.drawString(lineText, lx + 1, ly, 0);
				g.drawString(lineText, lx, ly - 1, 0);
				g.drawString(lineText, lx, ly + 1, 0);

				// 2. 画正文（黑色）
				g.setColor(textColor);
				g.drawString(lineText, lx, ly, 0);
				// 恢复原来颜色
				g.setColor(oldColor);
			}

			// State 115 uses soft-key tiles 2 and 3; states 93 and 116 use tiles 1 and 0, each
			// 40×17 in the bottom corners.
			if (GameScreen.screenState == 115) {

				DrawUtil.drawTile(canvas, g, this.softKeyImage, 0,
						canvas.getHeight() - 17, 40, 17, 2);
				DrawUtil.drawTile(canvas, g, this.softKeyImage, canvas.getWidth() - 40,
						canvas.getHeight() - 17, 40, 17, 3);
			} else {

				DrawUtil.drawTile(canvas, g, this.softKeyImage, 0,
						canvas.getHeight() - 17, 40, 17, 1);
				DrawUtil.drawTile(canvas, g, this.softKeyImage, canvas.getWidth() - 40,
						canvas.getHeight() - 17, 40, 17, 0);
			}

			g.setColor(color3);

			break;

		default:
			return;
		}
	}

	/**
	 * Releases the menu assets and clears instance, so the next getInstance starts the screen
	 * anew.
	 */
	public final void exit() {
		menuTextImage = null;
		arrowImage = null;
		backgroundImage = null;
		titleImage = null;

		if (this.fireAnimation != null) {
			Animation.release(this.fireAnimation);
		}
		titleImage = null;
		pageLines = null;
		instance = null;
		System.gc();
	}

	// update方法
	public final void update() {
		++tick;
		if (tick > 1000) {
			tick = 0;
		}

		switch (GameScreen.screenState) {

		case 0:
			if (GameScreen.musicEnabled) {
				GameScreen.musicEnabled = true;
			} else {
				GameScreen.musicEnabled = false;
			}
			loadMenuAssets();
			break;
		case 7:
			GameScreen.tickMessageBox();
			break;
		case 8:
			GameScreen.tickQuestionBox();
			break;

		case 21:
			this.ticks++;
			if (this.ticks > 1000) {
				this.ticks = 0;
			}

			switch (this.phase) {
			case 1:
				// The frame advances every 3 updates: an 8-frame animation reaches frame 8 at
				// fireTick 24, on the 25th update, and then hands over to the wipe.
				this.fireFrame = this.fireTick++ / 3;
				if (this.fireFrame >= Animation
						.getFrameCount(this.fireAnimation, 0)) {
					this.fireFrame = 0;
					this.fireTick = 0;
					this.phase = 2;
				}
				break;
			case 2:
				// The speed grows by 20 each update (40, 60, 80, …), so the offset passes 320 on
				// the 5th update (400), which starts the shaking, and reaches 2000 on the 13th
				// update (2080).
				this.wipeSpeed += 20;
				this.wipeOffset = this.wipeOffset + this.wipeSpeed;
				if (this.wipeOffset >= 2000) {
					this.shaking = false;
					this.phase = 3;
					this.wipeOffset = 0;
					this.wipeSpeed = 20;
					break;
				} else {
					if (this.wipeOffset >= 320) {
						this.shaking = true;
						break;
					}
					break;
				}
			case 3:
				// Goes up by 5 per update, so 6 updates (30 ≥ 28) show the title before phase 5.
				this.titleTimer += 5;
				if (this.titleTimer >= 28) {
					this.titleTimer = 28;
					this.phase = 5;
					this.titleTimer = 0;
				}
				break;
		
			case 5:
				// Slide arrows in, then shrink the white stripe
				if (this.slideOffset < this.menuTextImage.getHeight() / 2 - 5) {
					this.slideOffset += 3;
				} else {
					this.slideOffset = this.menuTextImage.getHeight() / 2 - 5;
					this.pulseCount++;
				}
				if (this.pulseCount == 1) {
					this.stripeHeight = 4;
				} else if (this.pulseCount == 2) {
					this.stripeHeight = 2;
				} else if (this.pulseCount == 3) {
					this.stripeHeight = 1;
				} else if (this.pulseCount == 4) {
					this.stripeHeight = 0;
					this.slideOffset = 0;
					this.pulseCount = 0;
					this.phase = 4;
				}
				break;
			}

			break;
		case 93:
			// Moves up one pixel per update and restarts at the canvas height once the block has
			// risen above 60 - lines × lineHeight.
			--this.textY;
			final int lineHeight = GameCanvas.font.getHeight();

			if (this.textY < 60 - this.wrappedLines.length * lineHeight) {
				this.textY = this.canvas.getHeight();
			}
			break;
		case 80:
			// animTick drives the one-pixel bobbing of the arrows and cursor in paintOptions.
			if (++GameScreen.animTick > 1000) {
				GameScreen.animTick = 0;
				break;
			}
			break;
		}

	}

	/**
	 * Called from update in state 0 and from enterMenu. It restarts the intro at phase 1 with the
	 * first item selected, loads every menu image, starts or stops the music and switches to state
	 * 21.
	 */
	private void loadMenuAssets() {
		this.selection = 0;
		this.phase = 1;

		this.canvas.getHeight();

		this.titleImage = DrawUtil.loadImage(this.titleImage,
				"/mainmenu/title.png");
		this.menuTextImage = DrawUtil.loadImage(this.menuTextImage,
				"/mainmenu/menutext.png");
		this.fireAnimation = new Animation("/mainmenu/bigfire.ani");

		this.backgroundImage = DrawUtil.loadImage(this.backgroundImage,
				"/mainmenu/bg.png");
		this.arrowImage = DrawUtil.loadImage(this.arrowImage,
				"/mainmenu/ar.png");
		// GameScreen.musicEnabled being true starts the menu music here, matching the options screen.
		if (GameScreen.musicEnabled) {
			GameScreen.musicPlayer.play(1);
		} else {
			GameScreen.musicPlayer.stop();
		}

		GameScreen.screenState = 21;
	}

	/**
	 * Reloads the assets and then skips the intro; slideOffset, stripeHeight and pulseCount keep
	 * their current values.
	 */
	final void enterMenu() {
		this.loadMenuAssets();
		this.phase = 4;
	}

	/**
	 * Setting state 0 makes the next update run loadMenuAssets again.
	 */
	static void resetState() {
		GameScreen.screenState = 0;
	}

	/**
	 * Draws a 140-pixel-wide box with two rows, music and back. The music value has bobbing arrows
	 * on both sides only while row 0 is selected, and the cursor sits on row optionIndex.
	 */
	static void paintOptions(Graphics g) {
		int saveColor = g.getColor();
		final int lineHeight = GameCanvas.font.getHeight();
		final int boxHeight = lineHeight + lineHeight
				+ 10;
		final int boxWidth = 140;
		int x = (GameScreen.display.getWidth() - boxWidth) >> 1;
		int y = (GameScreen.display.getHeight() - boxHeight) >> 1;
		GameScreen.drawFrame(g, x, y, boxWidth, boxHeight, true);
		int textX = x + 20;
		g.setColor(255, 255, 255);
		g.drawString("音乐", textX, y + 5, 0);

		// The left arrow is at x + 90 and the value at x + 100; the right arrow goes 2 pixels past
		// the value's width.
		textX += 70;
		final int iconY = y + 5
				+ ((lineHeight - GameScreen.selectArrowImage.getHeight()) >> 1);

		if (optionIndex == 0) {
			DrawUtil.drawTile(GameScreen.display, g,
					GameScreen.selectArrowImage, textX
							+ ((GameScreen.animTick / 5) % 2), iconY,
					7, 10, 0);
		}

		textX += 10;

		final String musicValue;
		// GameScreen.musicEnabled being true is shown as the music being on.
		if (GameScreen.musicEnabled) {
			musicValue = "开启";// "ON";
		} else {
			musicValue = "关闭";// "OFF";
		}

		g.drawString(musicValue, textX,
				y + 5, 0);

		final int valueWidth = GameCanvas.font.stringWidth(musicValue);
		final int rightArrowX = textX + valueWidth
				+ 2;
		if (optionIndex == 0) {
			DrawUtil.drawTile(GameScreen.display, g,
					GameScreen.selectArrowImage, rightArrowX
							- ((GameScreen.animTick / 5) % 2), iconY,
					7, 10, 1);
		}

		g.drawString("返回", x + 20, y
				+ 5 + lineHeight, 0);

		g.drawImage(GameScreen.cursorImage, x + 3
				+ ((GameScreen.animTick / 5) % 2), y
				+ 5
				+ ((lineHeight - GameScreen.cursorImage.getHeight()) >> 1)
				+ optionIndex * lineHeight, 0);

		GameScreen.drawCornerButtons(g, true, true);
		g.setColor(saveColor);
	}

	/**
	 * The parameter hides the static field of the same name, so the return state goes to
	 * GameScreen.previousScreenState.
	 */
	static void openOptions(final int returnState) {
		GameScreen.previousScreenState = returnState;
		optionIndex = 0;
		GameScreen.screenState = 80;
	}

	/**
	 * The right soft key leaves the box. Select either toggles music or leaves, depending on the
	 * row. Up and down wrap over the two rows, and left or right toggle music only on row 0.
	 */
	static void handleOptionsKey(final int key) {
		switch (key) {
		case -7:
			GameScreen.screenState = GameScreen.previousScreenState;
			break;
		case -6:
		case -5:
		case 53:
			switch (optionIndex) {
			default:
				break;

			case 0:
				// The assignment toggles the flag and the branch tests the new value: true starts
				// musicPlayer, false stops it.
				if (GameScreen.musicEnabled = !GameScreen.musicEnabled) {
					GameScreen.musicPlayer.play(-1);

				} else {
					GameScreen.musicPlayer.stop();
				}

				break;
			case 1:
				GameScreen.screenState = GameScreen.previousScreenState;
				break;

			}

			break;
		case -1:
		case 50:
			--optionIndex;
			if (optionIndex < 0) {
				optionIndex = 1;
			}
			break;
		case -2:
		case 56:
			++optionIndex;

			if (optionIndex > 1) {
				optionIndex = 0;
			}
			break;
		case -3:
		case 52:
		case -4:
		case 54:
			switch (optionIndex) {
			case 0:
				// Same toggle as Select on the music row.
				if (GameScreen.musicEnabled = !GameScreen.musicEnabled) {
					GameScreen.musicPlayer.play(-1);
				} else {
					GameScreen.musicPlayer.stop();
				}
				break;
			}
			break;
		}
	}

	/**
	 * Sets up state 82: clearing pageLines makes its first paint wrap GameScreen.message, after
	 * the 11-frame strip wipe.
	 */
	final void startTransition() {
		GameScreen.screenState = 82;
		pageLines = null;
		scrollPos = 0;
		wipeFrames = 10;
	}

	/**
	 * Resets the shared scroll fields as startTransition does, but sets screenState to 1.
	 */
	final void beginGame() {
		GameScreen.screenState = 1;
		pageLines = null;
		scrollPos = 0;
		wipeFrames = 10;
	}

}
