/*
 * Runs a timed catching round on a fixed map: targets spawn at random grid cells, wander and
 * expire after a countdown. The player catches one by pressing the catch key while touching it.
 * onEnter sets the goal, a 1600-tick timer and the player actor; update spawns, turns and expires
 * targets; render draws them and records which target the player overlaps; onKey consumes that
 * record. caughtEntry is cleared by each unpaused update and set during render, so a catch only
 * counts for an overlap found in the latest render. Reaching targetCount leaves with success, and
 * running out of time leaves with failure.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TraitorHuntScreen extends BaseScreen {
	private TimedActor playerEntry;
	private TimedActor caughtEntry;
	private Vector entries;
	private int timeLeft;
	private int targetCount;
	private int caughtCount;
	private Image ballImage;
	private String ruleText;

	final String getTitle(){
		return ruleText;
	}

	TraitorHuntScreen(GameScreen host) {
		super(host);
		playerEntry = null;
		caughtEntry = null;
		entries = null;
		timeLeft = 0;
		targetCount = 20;
		caughtCount = 0;
		ruleText = null;
	}

	public final void onEnter(int id) {
		super.onEnter(id);

		flashAnim = new Animation("/shanguang.ani");


		// id 0 needs 15 catches and id 2 needs 25; the rule text returned by getTitle includes
		// this number.
		targetCount = 15 + id * 5;
		ruleText = new StringBuffer("\u89C4\u5219\u4ECB\u7ECD:&\u6C49\u5978\u6EE1\u5929\u98DE\uFF0C\u5728\u89C4\u5B9A\u7684\u65F6\u95F4\u5185\u6293\u4F4F")
						.append(targetCount)
						.append("\u4E2A\u6C49\u5978\u6E38\u620F\u80DC\u5229\uFF0C\u5426\u5219\u5931\u8D25\u3002\u63D0\u793A\uFF1A\u6C49\u5978\u51FA\u73B0\u540E\u5934\u4E0A\u6709\u6D88\u5931\u7684\u8BA1\u6570\uFF0C\u5728\u6570\u5B57\u53D8\u4E3A0\u4E4B\u524D\u6293\u4F4F\u4ED6\uFF01& &\u786E\u8BA4\u952E\u5F00\u59CB\u6E38\u620F!")
						.toString();
		caughtCount = 0;



		// Counted in update ticks and drawn raw in the HUD.
		timeLeft = 1600;

		ballImage = DrawUtil.loadImage(this.ballImage,
				"/ball.png");
		dispMIDlet.layoutMap("/maps/15.map", 20, -99,
				-99);
		dispMIDlet.clearTileCache();
		entries=new Vector();
		// The player is never in entries, so its remaining count is never decremented.
		playerEntry = new TimedActor(new MovingActor(dispMIDlet, dispMIDlet.cameraX,
				dispMIDlet.cameraY, 0, 4, 1, 1, 2), 0);
	}



	public final void onExit() {
		if(flashAnim!=null){
		Animation.release(flashAnim);}
		flashAnim=null;
		ballImage = null;
		playerEntry = null;
		GameScreen.releaseSprites();
		System.gc();
		super.onExit();
	}

	public final void update() {

		// Decremented before the paused check, so time also runs out while paused, and the rest of
		// this update still runs after leave.
		if(--timeLeft==0){
			leave(false);
			GameScreen.showMessage("\u4F60\u5931\u8D25\u4E86!");
		}

		if(paused){

			return;
		}

		caughtEntry = null;
		if(DrawUtil.randomInt(GameScreen.random, 10) == 0) {
			int col, row;

			// pick a random cell inside the map
			do
			{  col = DrawUtil.randomInt(
						GameScreen.random,
						dispMIDlet.tileMap.columns);
				row = DrawUtil.randomInt(
						GameScreen.random,
						dispMIDlet.tileMap.rows);
			} while(!dispMIDlet.isInsideGrid(col, row));
			int x = col * Config.tileWidth;
			int y = row * Config.tileHeight;
			MovingActor spawned = new MovingActor(
					dispMIDlet, x, y, 0, 4, 8, 3, 1);
			// startDeath runs here at spawn as well as at expiry below; each target starts with
			// 100 ticks.
			MovingActor.startDeath(spawned, null);
			entries.addElement(new TimedActor(spawned, 100));
		}
		for(int i = 0; i < entries.size(); i++) {
			TimedActor entry = (TimedActor)entries.elementAt(i);
			// A dead entry stays while its state is 10, during which render draws flashAnim for
			// it; i-- keeps the next element from being skipped after the shift.
			if(!entry.alive && entry.actor.state != 10) {
				entries.removeElementAt(i);
				i--;
			} else {
				MovingActor.tick(entry.actor);

				if(entry.actor.state != 10) {
					if(DrawUtil
							.randomInt(GameScreen.random,
									10) == 0) {
						// Random turn: 0, 1, 2, 3 become count 0, 2, -1, 1, and render passes
						// count to isFlipped.
						int j = DrawUtil
								.randomInt(
										GameScreen.random,
										4);
						int Dir = -1;
						switch(j) {
						default:
							break;

						case 0:
							Dir = 0;
							break;

						case 1:
							Dir = 2;
							break;

						case 2:
							Dir = -1;
							break;

						case 3:
							Dir = 1;
							break;
						}
						entry.actor.count = Dir;
						MovingActor.playStandAnim(entry.actor);


					}
				}
				// Only counts down while alive, so startDeath is called once per expiry.
				if(entry.alive && --entry.remaining <= 0) {
					MovingActor.startDeath(
							entry.actor, null);
					entry.alive = false;
				}
			}


		}
	}

	public final void render(Graphics graphics) {
		dispMIDlet.paintBackdrop(graphics);
		// Centers the map: 20 columns of 16-pixel tiles on a 240-wide screen give OffX (320 - 240)
		// / 2 = 40.
		int OffX = (GameScreen.cellCols
				* Config.tileWidth - GameScreen.display.getWidth()) / 2;
		int OffY = (GameScreen.cellRows
				* Config.tileHeight - GameScreen.display.getHeight()) / 2;
		// A copy with the player appended, so the player is drawn after all targets.
		Vector vecotr2 =new Vector();
		for(int i = 0; i < entries.size(); i++)
			vecotr2.addElement(entries.elementAt(i));

		vecotr2.addElement(playerEntry);
		for(int j = 0; j < vecotr2.size(); j++) {
			TimedActor timedactor = (TimedActor)vecotr2.elementAt(j);
			Stage actor = timedactor.actor;
			int k = actor.startX;
			int l = actor.startY;
			Animation  animation;
			animation=dispMIDlet.getActorSprite(actor);
			if(animation == null)
				continue;

			// frame serves as the action index and wait as the frame index.
			Bounds bounds=Animation.getBounds(animation, actor.frame, actor.wait);
			int size[] = Animation.getSize(animation, actor.frame, actor.wait);
			// only draw actors that are on screen
			if(k + size[0] > dispMIDlet.viewX + OffX
					&& k - size[0] < dispMIDlet.viewX
					+ OffX + GameScreen.display.getWidth()
					&& l + size[1] > dispMIDlet.viewY + OffY
					&& l - size[1] < dispMIDlet.viewY
					+ OffY + GameScreen.display.getHeight()) {
				// Actors in state 10 show flashAnim action 0 instead of their sprite, and an
				// effectFrame of -1 is taken as 0.
				if(actor.state==10){
					if(actor.effectFrame==-1)
						actor.effectFrame=0;
					Animation.paint(flashAnim, graphics,
							k - dispMIDlet.viewX - OffX,
							l - dispMIDlet.viewY - OffY, 0,
							actor.effectFrame, false);
				}else  if(timedactor.alive) {
					Animation
					.paint(
							animation,
							graphics,
							k - dispMIDlet.viewX
							- OffX,
							l - dispMIDlet.viewY
							- OffY,
							actor.frame,
							actor.wait,
							DrawUtil
							.isFlipped(actor.count));
					if(timedactor != playerEntry) {
						int size1[] = Animation.getSize(animation, actor.frame,
								actor.wait);
						// Shows remaining / 20 + 1 above the sprite: 100 shows 6 and 19 shows 1.
						GameScreen.drawNumber(graphics,
								timedactor.remaining / 20 + 1,
								(k - dispMIDlet.viewX - OffX) -
								size1[0]/2,
										(l - dispMIDlet.viewY - OffY) - size1[1] - 10);


						Bounds bounds3=Animation.getBounds(dispMIDlet.getActorSprite(playerEntry.actor),  playerEntry.actor.frame,playerEntry.actor.wait);
						// Both rectangles are in map coordinates: actor position plus frame
						// bounds.
						if(GameScreen.rectsOverlap(playerEntry.actor.startX + bounds3.x,
								playerEntry.actor.startY + bounds3.y,
								bounds3.width,
								bounds3.height, actor.startX+ bounds.x
								,  actor.startY+ bounds.y
								,  bounds.width
								,bounds.height)) {


							caughtEntry = timedactor;
							DrawUtil
							.drawTile(
									GameScreen.display,
									graphics,
									dispMIDlet.arrowImage,
									(
											GameScreen.display.getWidth()
											- 14) >> 1,
											GameScreen.display
											.getHeight() - 21, 14, 21,
											(GameScreen.animTick
													/ 3)
													% 2);
						}
					}
				}
			}


			int labelWidth = GameCanvas.font.stringWidth("\u65F6\u95F4\uFF1A") + 5;

			graphics.drawString("\u65F6\u95F4 :", GameScreen.display.getWidth()/2, 0, 0);
			GameScreen.drawNumber(graphics,
					timeLeft, GameScreen.display
					.getWidth()/2 +labelWidth,
					0);


		}

			// HUD row: ball icon, caught count, tile 10 of numberImage, then the target count,
			// with x advancing by the width drawNumber returns.
			DrawUtil.drawTile(GameScreen.display, graphics,
					ballImage, 0, 0, 12, 12, 0);
			int i = 15;
			i += GameScreen.drawNumber(graphics, caughtCount,
					i, 0);
			DrawUtil.drawTile(GameScreen.display, graphics,
					GameScreen.numberImage, i, 0, 6, 9, 10);
			i += 6;
			GameScreen.drawNumber(graphics, targetCount,
					i, 0);
			GameScreen.drawCornerButtons(graphics, true, true);
			super.render(graphics);


		}

	/**
	 * While paused, keys go to the menu handler. Otherwise 2, 4, 6, 8 and their paired codes go to
	 * handleAction for the player, -6 and -7 build the menu, and 5 or -5 tries a catch.
	 */
	public final void onKey(int keycode) {


		if(paused){
			super.handleMenuKey(keycode);
			dispMIDlet.keyReleased(keycode);
			return;
		}

		switch(keycode) {
		default:
			break;

		case -1:
		case 50:
			dispMIDlet.handleAction(keycode, playerEntry.actor);
			break;

		case -4:
		case 54:
			dispMIDlet.handleAction(keycode, playerEntry.actor);
			break;

		case -3:
		case 52:
			dispMIDlet.handleAction(keycode, playerEntry.actor);
			break;

		case -2:
		case 56:
			dispMIDlet.handleAction(keycode, playerEntry.actor);
			break;

		case -6:
		case -7:
			buildMenu();

			dispMIDlet.keyReleased(keycode);
			break;

		case -5:
		case 53:
			// Only succeeds if render found an overlap since the last unpaused update; the caught
			// target is removed from entries at once.
			if(caughtEntry != null) {
				caughtCount++;
				entries.removeElement(caughtEntry);
				caughtEntry = null;
				dispMIDlet.addPendingMessage("\u6293\u4F4F\u4E00\u4E2A!");
				if(caughtCount >= targetCount) {

					leave(true);
					GameScreen.showMessage("\u606D\u559C\u4F60,\u987A\u5229\u5B8C\u6210\u4EFB\u52A1!");
				}
			}
			break;
		}
	}
}
