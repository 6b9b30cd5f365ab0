import javax.microedition.lcdui.Graphics;

/**
 * 小游戏场景基础类：封装场景进入与退出、暂停菜单与结束流程。
 */
public class BaseScreen {
	/**
	 * 持有 GameScreen 引用，便于小场景访问全局数据。
	 */
	GameScreen dispMIDlet = null;

	/**
	 * 暂停标记，供子关卡决定是否继续推进逻辑或绘制内容。
	 */
	boolean paused = false;
	/**
	 * 进入场景时置为 true。
	 */
	boolean entered = false;
	/** 暂停菜单的选项 */
	private String[] menuItems = null;
	private int menuIndex = 0;
	/** 角色进入该场景之前的位置 */
	private int savedX = 0;
	private int savedY = 0;
	/** 地图索引 */
	private int mapId = 0;
	/**
	 * 待完成的指令：离开场景时按成败生成后续指令。
	 */
	static Command pendingCommand = null;
	/**
	 * 场景使用的闪光动画。
	 */
	Animation flashAnim = null;

	public BaseScreen(GameScreen dispMIDlet) {
		this.dispMIDlet = dispMIDlet;
	}

	/**
	 * 标题
	 */
	String getTitle() {
		return "";
	}

	/**
	 * 打开暂停菜单。
	 */
	final void buildMenu() {
		// handleMenuKey compares these labels by text, so both places must match exactly.
		menuItems = new String[] { "继续游戏", "退出游戏" };
		menuIndex = 0;
		paused = true;
	}

	/**
	 * 进入场景：记录进入前的位置、地图与朝向。
	 */
	public void onEnter(int level) {// ---1.状态更新
		// onExit sets inMiniGame back to false; the two bracket the mini-game.
		dispMIDlet.inMiniGame = true;
		entered = true;
		GameScreen.confirmed = false;
		menuItems = null;
		menuIndex = 0;
		paused = false;
		// Saved so onExit can restore the map, position and facing.
		savedX = dispMIDlet.cameraX;
		savedY = dispMIDlet.cameraY;
		mapId = dispMIDlet.currentLevel;
		savedDir = dispMIDlet.area.count;
	}

	public void onExit() {// ---1.状态更新
		menuItems = null;
		dispMIDlet.inMiniGame = false;
		// Reload the saved map, then walk the hero back by the position difference.
		dispMIDlet.layoutMap("/maps/" + mapId + ".map", mapId, GameScreen.snapXToGrid(savedX),
				GameScreen.snapYToGrid(savedY));
		int dx = 0;
		int dy = 0;
		if (savedX != dispMIDlet.cameraX) {
			dx = savedX - (dispMIDlet.cameraX);
		}
		if (savedY != dispMIDlet.cameraY) {
			dy = savedY - dispMIDlet.cameraY;
		}
		if (dx > 0) {
			// Each action moves stepSize px, so these loops end only when the offset is a
			// multiple of it.
			while (dx != 0) {
				dispMIDlet.handleAction(-4, dispMIDlet.area);
				dx -= (dispMIDlet.stepSize);
			}
		} else if (dx < 0) {
			while (dx != 0) {
				dispMIDlet.handleAction(-3, dispMIDlet.area);
				dx += (dispMIDlet.stepSize);
			}
		}
		if (dy > 0) {
			while (dy != 0) {
				dispMIDlet.handleAction(-2, dispMIDlet.area);
				dy -= (dispMIDlet.stepSize);
			}
		} else if (dy < 0) {
			while (dy != 0) {
				dispMIDlet.handleAction(-1, dispMIDlet.area);
				dy += (dispMIDlet.stepSize);
			}
		}
		// Facing is restored after the walk, which otherwise leaves the last walking direction.
		dispMIDlet.area.count = savedDir;
		for (int i = 0; i < dispMIDlet.actorTriggers.length; i++) {
			dispMIDlet.actorTriggers[i][1] = 0;
		}
		MovingActor.playStandAnim(dispMIDlet.area);
		dispMIDlet.clearTileCache();
	}

	/** 角色进入关卡之前的方位 */
	private int savedDir;

	/**
	 * 更新逻辑，暂停时不推进。
	 */
	public void update() {// ---1.状态更新

		if (paused) return;
	}

	/**
	 * 绘制：暂停时绘制菜单。
	 */
	public void render(Graphics g) {// ---2.绘图
		if (paused) {
			// Width fits the first item plus 40 px of padding; height fits all items plus 10.
			int w = GameCanvas.font.stringWidth(menuItems[0]) + 40;
			int h = GameCanvas.font.getHeight();
			h = h * menuItems.length + 10;
			int y = (GameScreen.display.getWidth() - w) >> 1;
			int x = (GameScreen.display.getHeight() - h) >> 1;
			GameScreen.drawMenuList(g, menuItems, y, x, w, h, menuIndex);
		}
	}

	/**
	 * 处理暂停菜单的按键，并同步 menuIndex。
	 */
	final void handleMenuKey(int keyCode) {
		String cmd;
		switch (keyCode) {
		case -7:
			paused = false;
			break;
		case -6:
		case -5:
		case 53:
			cmd = menuItems[menuIndex];
			if (cmd.equals("继续游戏")) {
				this.paused = false;
			} else if (cmd.equals("退出游戏")) {
				// Until it is confirmed, the confirm only shows the warning and keeps the menu open.
				if (!GameScreen.confirmed) {
					GameScreen.showMessage("是否确定退出?如果强制退出游戏将作为失败处理");
					break;
				} else {
					GameScreen.confirmed = false;
				}
				leave(false);
			}
			break;
		case -2:
		case 56:
			++menuIndex;
			if (menuIndex >= menuItems.length) {
				menuIndex = 0;
			}
			break;
		case -1:
		case 50:
			--menuIndex;
			if (menuIndex < 0) {
				menuIndex = menuItems.length - 1;
			}
			break;
		}
	}

	final void leave(boolean won) {
		dispMIDlet.endMiniGame();
		// With no pending command, leaving only calls endMiniGame.
		if (pendingCommand != null) {
			Command node;
			if (won) {
				// The pending command's x and y serve as the success and failure targets.
				node = new Command(37, pendingCommand.x);
			} else {
				node = new Command(37, pendingCommand.y);
			}
			GameScreen.closeNode(pendingCommand);
			// Cleared so a later leave call does nothing beyond endMiniGame.
			pendingCommand = null;
			dispMIDlet.selectEntries(node);
		}
	}

	/**
	 * 按键处理：暂停时交给菜单处理，子关卡可覆盖。
	 */
	public void onKey(int keyCode) {
		if (paused) {
			handleMenuKey(keyCode);
			dispMIDlet.keyReleased(keyCode);
			return;
		}
	}

}
