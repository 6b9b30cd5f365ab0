/*
 * Runs a map actor's per-tick behavior: tick first refreshes the animation frame, then dispatches
 * on state: 0 does nothing more, 1 walks back and forth, 2 and 3 walk to a target and then through
 * the queued route, 4 waits, 10 plays a flash death effect, and 11 spins in place. count holds the
 * direction (-1 left, 0 up, 1 right, 2 down). The animation helpers and moveStep both read count,
 * and moveStep asks the game whether each step is allowed. States 2, 3, 4 and 10 return to
 * baseState when done. State 3 then closes its parent node and resumes the game's script, and 4
 * and 10 do the same when a parent is set.
 */
import java.util.Vector;

/** 角色实体：封装移动逻辑、行走动画与路径。 */
public final class MovingActor extends Stage {
    Vector trail = new Vector();
    /**
     * Destination in pixels for states 2 and 3; the walk ends when startX and startY both equal
     * it.
     */
    private int targetX;
    private int targetY;
	int moveSpeed = 2;//移动速度
    boolean movesCamera = false;//移动时是否带动视角
    /**
     * -1 means no facing; tick counts facingTicks only while facing is 0 or more.
     */
    int facing = -1;
    /**
     * Once past 1000 it drops back to 4, so after reaching 4 it stays above 3 without overflowing.
     */
    int facingTicks = 0;
    int waitTicks = 0;//静止时间
    int animSpeed = 0;
    /**
     * Tick counter for state 1, wrapping at 1000; phase / animSpeed even means stand, odd means
     * walk.
     */
    private int phase;
	/** 路线 */
    Vector route = null;
    
    /**
     * The current state is kept in baseState so the death state can return to it; tick raises effectFrame
     * from -1, first to 0.
     */
    static void startDeath(MovingActor a, Counter n) {//---播放死亡动画
        a.effectFrame = -1;
        a.baseState = a.state;
        a.state = 10;
        if (n != null) a.parent = n;
    }
    
    /**
     * Starts a new facing with its tick count reset to zero.
     */
    static void setFacing(MovingActor a, int n2) {
        a.facing = n2;
        a.facingTicks = 0;
    }
    
    /**
     * statePhase becomes state and aniState1 the move speed; count starts at 0.
     */
    public MovingActor(GameScreen tlMidlet, int scrX, int scrY, int statePhase, int aniState1, int actorID, int actionPhase, int aniState2) {
        super(tlMidlet, scrX, scrY, actorID, actionPhase, null, aniState2);
        moveSpeed = aniState1;
        state = statePhase;
        count = 0;
        movesCamera = false;
    }
    
    static void playWalkAnim(MovingActor tl) {
        // Left and right share walk frame 7; ShootMission passes count to DrawUtil.isFlipped when
        // painting. Any other count leaves the frame unchanged.
        switch (tl.count) {
            case -1:
                tl.setFrame(7, tl.game.getActorSprite(tl));//向左行走
                return;
            case 0:
                tl.setFrame(4, tl.game.getActorSprite(tl));
                return;
            case 1:
                tl.setFrame(7, tl.game.getActorSprite(tl));//向右行走
                return;
            case 2:
                tl.setFrame(5, tl.game.getActorSprite(tl));
                return;
        }
    }
    
    /**
     * Same direction mapping as playWalkAnim, using stand frames 3, 0, 3 and 1.
     */
    static void playStandAnim(MovingActor tl) {
        switch (tl.count) {
            case -1:
                tl.setFrame(3, tl.game.getActorSprite(tl));
                return;
            case 0:
                tl.setFrame(0, tl.game.getActorSprite(tl));
                return;
            case 1:
                tl.setFrame(3, tl.game.getActorSprite(tl));
                return;
            case 2:
                tl.setFrame(1, tl.game.getActorSprite(tl));
                return;
        }
    }
	/** 读取动画帧数据并更新。 */
	static void updateFrame(MovingActor tl) {
		// wait steps once every 4 animTicks and wraps at the action's length. For example, a
		// length of 3 at animTick 20 gives 20/4%3 = 2. A frame past the action table resets to
		// frame 0, wait 0.
		if (tl.frame < tl.game.getActorSprite(tl).actions.length) {
			tl.wait = GameScreen.animTick / 4 % tl.game.getActorSprite(tl).actions[tl.frame].length;
		} else {
			tl.frame = 0;
			tl.wait = 0;
		}
	}
	/**
	 * 每帧更新角色状态。
	 * <p>根据index分发
	 * <br>10-死亡
	 * <br>1-移动
	 */
	static void tick(MovingActor a) {
		updateFrame(a);//调整帧
		if (a.facing >= 0) {//记录ticks
			++a.facingTicks;
			if (a.facingTicks > 3) {
				if (a.facingTicks > 1000) a.facingTicks = 4;
			}
		}
		MovingActor nchar;
		// State 0 gets only the frame update above.
		switch (a.state) {
			case 0:
				return ;
			case 1: {//移动
			// In screen states 3 and 12 the wander does nothing and falls through to the break.
			if (a.game.screenState != 3 && a.game.screenState != 12) {
				++a.phase;
				if (a.phase == 1000) a.phase = 0;
				// With animSpeed 4, phases 0-3 stand, 4-7 walk, 8-11 stand, and so on.
				if (a.phase / a.animSpeed % 2 == 0) {//控制是否站立
					MovingActor.playStandAnim(a);
					return ;
				}
				//切换方向
				if (a.phase % a.animSpeed == 0) {
					if (a.count == -1) {
						a.count = 1;
					} else if (a.count == 1) {
						a.count = -1;
					} else if (a.count == 0) {
						a.count = 2;
					} else if (a.count == 2) {
						a.count = 0;
					}
				}
				MovingActor.playWalkAnim(a);
				// Moves one pixel per tick in the count direction.
				MovingActor.moveStep(a, 1);
				return ;
			}
			break;
		}
			case 2:
			case 3:
				nchar = a;
				if (nchar.startX == nchar.targetX && nchar.startY == nchar.targetY) {//已到达目标点
					if (nchar.route != null && nchar.route.size() > 0) {//取路线中的下一个点
						// Entries are "x&y" strings in tile units, built by setRoute; they are
						// scaled to pixels by the terrain size.
						String prev = (String)nchar.route.elementAt(0);
						nchar.route.removeElementAt(0);
						int pos = prev.indexOf("&");
						String posX = prev.substring(0, pos);
						String posY = prev.substring(pos + 1, prev.length());
						MovingActor.setTarget(nchar, Integer.parseInt(posX) * GameScreen.terrainWidth, Integer.parseInt(posY) * GameScreen.terrainHeight);
						return ;
					}
					nchar.movesCamera = false;//重置移动变量
					MovingActor.playStandAnim(nchar);//动画也重置
					// State 3 also closes the parent node and goes on with the script; state 2 only
					// returns to baseState.
					if (nchar.state == 3) {
						nchar.state = nchar.baseState;
						GameScreen.closeNode(nchar.parent);
						nchar.parent = null;
						nchar.game.continueScript();
						break;
					}
					nchar.state = nchar.baseState;
					return ;
				}
				// The horizontal gap is closed before the vertical one, so each leg is L-shaped.
				if (nchar.startX < nchar.targetX) {
					nchar.count = 1;
				} else if (nchar.startX > nchar.targetX) {
					nchar.count = -1;
				} else if (nchar.startY < nchar.targetY) {
					nchar.count = 2;
				} else if (nchar.startY > nchar.targetY) {
					nchar.count = 0;
				}
				MovingActor.moveStep(nchar, nchar.moveSpeed);//按原定速度走
				// Snaps to the target once within one step. At speed 3 from 0 to 10, x goes 3, 6,
				// 9 (gap 1 < 3), then is set to 10.
				if (Math.abs(nchar.targetX - nchar.startX) < nchar.moveSpeed) {
					nchar.startX = nchar.targetX;
				}
				if (Math.abs(nchar.targetY - nchar.startY) < nchar.moveSpeed) {
					nchar.startY = nchar.targetY;
				}
				break;
			case 4: {//等待
			nchar = a;
			// Counts down one per tick; the wait ends on the tick after waitTicks reaches 0.
			if (nchar.waitTicks > 0) {
				--nchar.waitTicks;
				return ;
			}
			nchar.state = nchar.baseState;
			if (nchar.parent != null) {
				GameScreen.closeNode(nchar.parent);
				nchar.parent = null;
				nchar.game.continueScript();
			}
			return;
		}
			case 10: {//死亡动画播放
			nchar = a;
			// effectFrame advances every second animTick. It uses the mini-game's flash animation
			// while a mini-game is active, and the state ends once effectFrame exceeds that frame
			// count.
			if (GameScreen.animTick % 2 == 0) {
				++nchar.effectFrame;
				Animation aniSet = nchar.game.miniGame != null ? nchar.game.miniGame.flashAnim : nchar.game.getShanguangAnim();
				if (nchar.effectFrame > Animation.getFrameCount(aniSet, 0)) {
					nchar.state = nchar.baseState;
					if (nchar.game.flashAnim != null) {
						Animation.release(nchar.game.flashAnim);
					}
					nchar.game.flashAnim = null;
					if (nchar.parent != null) {
						GameScreen.closeNode(nchar.parent);
						nchar.parent = null;
						nchar.game.continueScript();
					}
					return ;
				}
			}
			break;
		}
			case 11: {//原地转圈
			nchar = a;
			// Every fifth animTick the direction turns left, up, right, down, then back to left.
			if (GameScreen.animTick % 5 == 0) {
				switch (nchar.count) {
					case -1:
						nchar.count = 0;
						MovingActor.playStandAnim(nchar);
						return ;
					case 0:
						nchar.count = 1;
						MovingActor.playStandAnim(nchar);
						return ;
					case 1:
						nchar.count = 2;
						MovingActor.playStandAnim(nchar);
						return ;
					case 2:
						nchar.count = -1;
						MovingActor.playStandAnim(nchar);
						return ;
				}
			}
			break;
		}
		}
	}

	static void setTarget(MovingActor a, int n, int ponitx) {
		a.targetX = n;
		a.targetY = ponitx;
	}

	/**
	 * Fills route back to front, so the last point in routes is walked first; null leaves any
	 * existing route untouched.
	 */
	public static void setRoute(MovingActor tl, int[][] routes) {
		if (routes == null)
			return;
		if (tl.route == null) {
			tl.route = new Vector();
		} else {
			tl.route.removeAllElements();
		}
		int k = routes.length - 1;
		while (k >= 0) {
			tl.route.addElement(new StringBuffer(String.valueOf(routes[k][0])).append("&").append(routes[k][1])
					.toString());
			--k;
		}
	}

	private static boolean moveStep(MovingActor a, int n2) {
		boolean canMove = true;
		// While this actor is the game's battleState, it only stands and reports success without
		// moving.
		if (a.game.battleState == a) {
			MovingActor.playStandAnim(a);
			return true;
		}
		MovingActor.playWalkAnim(a);
		switch (a.count) {
		case -1:
			// Moves only when tryMove returns 0 and the new spot is inside the grid; with movesCamera,
			// the view scrolls by the same amount.
			if (a.game.tryMove(-1, n2, a.startX, a.startY, a) == 0 && a.game.isInsideGrid(a.startX - n2, a.startY)) {
				a.startX -= n2;
				if (a.movesCamera) {
					a.game.scrollLeft(n2);
				}
				break;
			}
			canMove = false;
			break;
		case 0:
			if (a.game.tryMove(0, n2, a.startX, a.startY, a) == 0 && a.game.isInsideGrid(a.startX, a.startY - n2)) {
				a.startY -= n2;
				if (a.movesCamera) {
					a.game.scrollUp(n2);
				}
				break;
			}
			canMove = false;
			break;
		case 1:
			if (a.game.tryMove(1, n2, a.startX, a.startY, a) == 0 && a.game.isInsideGrid(a.startX + n2, a.startY)) {
				a.startX += n2;
				if (a.movesCamera) {
					a.game.scrollRight(n2);
				}
				break;
			}
			canMove = false;
			break;
		case 2:
			if (a.game.tryMove(2, n2, a.startX, a.startY, a) == 0 && a.game.isInsideGrid(a.startX, a.startY + n2)) {
				a.startY += n2;
				if (a.movesCamera) {
					a.game.scrollDown(n2);
				}
				break;
			}
			canMove = false;
			break;
		}
		// false when the game refused the step in the count direction.
		return canMove;
	}
}
