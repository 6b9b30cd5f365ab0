/*
 * Runs a timed shooting mini-game on the shared GameScreen. onEnter loads the animations and map,
 * sets the kill target and a 600-tick clock, and creates the player's actor. Each update drifts
 * enemies down, counts a kill when a death flash finishes, and spawns an enemy every 11 updates.
 * It also moves missiles upward; a missile that overlaps a live enemy becomes an explosion and
 * starts that enemy's death. onKey passes left and right to handleAction, opens the pause menu or
 * fires. The fire key also ends the game as a win once enough kills are counted, while the clock
 * reaching zero ends it as a loss.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 射击小游戏：在限定时间内击毙指定数量的敌人
public final class ShootMission extends BaseScreen {
    /**
     * The player's actor; it is kept out of enemies and appended only to the render list.
     */
    private TargetEntry player;
    /**
     * The enemies, as TargetEntry objects.
     */
    private Vector enemies;
    /**
     * Cell objects: col and row are the pixel position, span is the phase (0 flying, 1 exploding,
     * 2 done), and size counts the explosion frames left.
     */
    private Vector missiles;
    /**
     * Decremented on every update before the pause check, so the clock also runs while the pause
     * menu is open.
     */
    private int timeLeft = 0;
    private int targetCount = 20;
    private int killCount = 0;
    private Image icon;
    private String intro = null;
	/** 射击冷却计数，决定多久才能再次发射炸弹 */
    private int cooldown = 0;
    private Animation bulletAnim = null;
    private Animation bombAnim = null;
	/** 生成下一个敌人的间隔计数 */
    private int spawnTimer = 0;
    /**
     * Drives the flying-missile animation frame; wraps after 1000.
     */
    private int tick = 0;
    
    ShootMission(GameScreen dispMIDlet) {
        super(dispMIDlet);
    }
    
    final String getTitle() {
        return intro;
    }
    
    public final void onEnter(int index) {
        super.onEnter(index);
        flashAnim = new Animation("/shanguang.ani");
        bulletAnim = new Animation("/bullet.ani");
        bombAnim = new Animation("/bomb.ani");
        // For example, index 2 requires 15 + 2*5 = 25 kills.
        targetCount = 15 + index * 5;//index越大 需要击毙的敌人数量越多
        // The required kill count is spliced into the intro text returned by getTitle.
        intro = new StringBuffer("\u5c0f\u6e38\u620f\u4ecb\u7ecd:&\u4e3a\u4e86\u63a9\u62a4\u540c\u4f34\u64a4\u9000\uff0c\u57cb\u4f0f\u72d9\u51fb\u8d70\u8fc7\u6765\u7684\u654c\u4eba\uff0c\u5728\u89c4\u5b9a\u7684\u65f6\u95f4\u5185\u51fb\u6bd9").append(targetCount).append("\u4eba\u6e38\u620f\u80dc\u5229\uff0c\u5426\u5219\u5931\u8d25\u3002\u63d0\u793a\uff1a\u5de6\u53f3\u63a7\u5236\u4eba\u7269\u79fb\u52a8\uff0c\u786e\u8ba4\u952e\u5f00\u706b\uff01& &\u786e\u8ba4\u952e\u5f00\u59cb\u6e38\u620f!").toString();
        killCount = 0;
        timeLeft = 600;
        icon = DrawUtil.loadImage(icon, "/ball.png");
		//加载小游戏的底图
        dispMIDlet.layoutMap("/maps/99.map", 20, -99, 350);
        dispMIDlet.clearTileCache();
        enemies = new Vector();
        missiles = new Vector();
		//生成一个主控NPC
        player = new TargetEntry(new MovingActor(dispMIDlet, dispMIDlet.cameraX, dispMIDlet.cameraY, 0, 4, 91, 1, 2));
    }
    
    public final void onExit() {
        // Animations are released and nulled before BaseScreen restores the previous map.
        if (this.flashAnim != null) Animation.release(flashAnim);
        flashAnim = null;
        if (this.bulletAnim != null) Animation.release(bulletAnim);
        bulletAnim = null;
        if (this.bombAnim != null) Animation.release(bombAnim);
        bombAnim = null;
        GameScreen.releaseSprites();
        System.gc();
        super.onExit();
    }
    
    public final void update() {
        timeLeft--;
        // Equality means the loss fires only on the tick the clock crosses zero; the rest of this
        // update still runs.
        if (timeLeft == 0) {
            leave(false);
            GameScreen.showMessage("你失败了!");
        }
        if (paused) return;
        tick++;
        if (tick > 1000) tick = 0;
        int size = enemies.size();
		//敌人移动
        MovingActor act;
        for (int i = 0; i < size; i++) {
            TargetEntry me;
            act = (me = (TargetEntry) enemies.elementAt(i)).actor;
            // Enemies spawn with state 0, so tick only updates their frame and the downward drift
            // is applied here.
            act.startY += 2;//敌人向下移动
            MovingActor.tick(act);
            // A kill is counted only here, when the death frame reaches the flash frame count.
            // Live enemies keep effectFrame 0, so they never match while that animation has frames.
            if (act.effectFrame >= Animation.getFrameCount(flashAnim, 0)) {//死亡动画播放到了尽头
                me.alive = false;
                killCount++;	//击毙数累加
                enemies.removeElementAt(i);
                --i;
                --size;
            } else if (me.alive && me.actor.state != 10) {
				//当该敌人超出了底图下边界，销毁
                if (act.startY > dispMIDlet.tileMap.rows * GameScreen.terrainHeight) {
                    enemies.removeElementAt(i);
                    --i;
                    --size;
                }
            }
        }
        if (spawnTimer > 0) {
            --spawnTimer;
        } else {
			//生成敌人
            spawnTimer = 10;
            // Spawns at the top row at a random column-based x, with actor id 10 or 8 chosen at
            // random, state 0 and speed 4.
            MovingActor act1 = new MovingActor(dispMIDlet, DrawUtil.randomInt(dispMIDlet.random, dispMIDlet.tileMap.columns - 2 + 1) * GameScreen.terrainWidth, 0, 0, 4, DrawUtil.randomInt(dispMIDlet.random, 2) == 0 ? 10 : 8, 1, 1);
            // count 2 faces the new enemy downward, matching its drift.
            act1.count = 2;
            MovingActor.playWalkAnim(act1);//开始播放动画
	        TargetEntry me = new TargetEntry(act1);
            // effectFrame 0 keeps the kill check above from firing before startDeath sets it to -1.
            me.actor.effectFrame = 0;
            enemies.addElement(me);
        }
        // On heldKey -99 the player is turned to count 0 and shown standing.
        if (this.dispMIDlet.heldKey == -99) {
            player.actor.count = 0;
            MovingActor.playStandAnim(player.actor);
        }
        if (cooldown > 0) {
            --cooldown;
        }
        int u = this.missiles.size();
        Cell b;
        for (int i = 0; i < u; i++) {
            if ((b = (Cell) this.missiles.elementAt(i)).span == 0) {
            	//炸弹向上飞，如果超出界面就消失
                b.row -= dispMIDlet.stepSize << 1;
                if (b.row < 0) {
                    b.span = 2;
                }
            } else if (b.span == 1) {
            	//炸弹爆炸
                --b.size;
                if (b.size <= 0) b.span = 2;
            }
            // Done missiles are removed in the same update; i and u step back so the next one
            // isn't skipped.
            if (b.span == 2) {//炸弹消失了
                this.missiles.removeElementAt(i);
                --i;
                --u;
            }
            // Only a missile still flying tests for hits.
            if (b.span == 0) {
				//遍历所有敌人
				//b是炸弹；u是炸弹数量；x是敌人数量
                int x = enemies.size();
                Bounds area;
                Animation a = null;
                TargetEntry me;
                for (int x2 = 0; x2 < x; x2++) {
                    me = (TargetEntry) enemies.elementAt(x2);//这个敌人
                    act = me.actor;
                    // Dying enemies (state 10) and enemies without a sprite can't be hit.
                    if (me.alive && (act.state != 10) && (a = dispMIDlet.getActorSprite(act)) != null) {//这个敌人是存活的话
                        area = Animation.getBounds(a, act.frame, act.wait);//获取敌人的外形
                        // Tests the missile's 3x3 box against the enemy's frame bounds, offset by
                        // the enemy's position.
                        if (GameScreen.rectsOverlap(act.startX + area.x, act.startY + area.y, area.width, area.height, b.col, b.row, 3, 3))//重叠就算命中
                        {
							//击中敌人
                            b.span = 1;//变成爆炸状态
                            // TargetEntry starts hp at 1, so a single hit kills unless the damage
                            // comes out below 1.
                            me.hp -= DrawUtil.randomInt(dispMIDlet.random, 20) + 40;
                            if (me.hp <= 0) MovingActor.startDeath(me.actor, null);//敌人阵亡
                            // A missile hits at most one enemy, the first overlapping one in list
                            // order.
                            break;
                        }
                    }
                }
            }
        }
    }
    
    public final void render(Graphics g) {
        dispMIDlet.paintBackdrop(g);
        int c = g.getColor();
		//计算X轴边对边距离
        int cellX = (GameScreen.cellCols * GameScreen.terrainWidth - GameScreen.display.getWidth()) / 2;
        int cellY = (GameScreen.cellRows * GameScreen.terrainHeight - GameScreen.display.getHeight()) / 2;
        int size = enemies.size();
        // Copies enemies and then appends the player, so the player is drawn last, on top.
        Vector vector = new Vector();
        for (int i = 0; i < size; i++) {
            vector.addElement(enemies.elementAt(i));
        }
        vector.addElement(player);
        int u = vector.size();
        TargetEntry me;
        for (int i = 0; i < u; i++) {
            me = (TargetEntry) vector.elementAt(i);
            MovingActor act = me.actor;
            int x = act.startX;
            int y = act.startY;
            
            Animation a = dispMIDlet.getActorSprite(act);
            if (a == null) continue;
            Bounds r = Animation.getBounds(a, act.frame, act.wait);
            int[] d = Animation.getSize(a, act.frame, act.wait);
            // Draws only actors whose frame size, taken either side of the actor's position,
            // overlaps the visible window.
            if (x + d[0] > (dispMIDlet.viewX + cellX) && x - d[0] < (dispMIDlet.viewX + cellX + GameScreen.display.getWidth()) && y + d[1] > (dispMIDlet.viewY + cellY) && y - d[1] < (dispMIDlet.viewY + cellY + GameScreen.display.getHeight())) {
                if (act.state == 10) {
                    // startDeath leaves effectFrame at -1 until the first death tick; clamp it so a
                    // valid frame is drawn.
                    if (act.effectFrame == -1) act.effectFrame = 0;
                    // Dying enemies show the flash animation at effectFrame instead of their
                    // sprite.
                    Animation.paint(flashAnim, g, x - dispMIDlet.viewX - cellX, y - dispMIDlet.viewY - cellY, 0, act.effectFrame, false);
                } else {
                    if (me.alive || me.actor.state == 10) {
                        Animation.paint(a, g, x - dispMIDlet.viewX - cellX, y - dispMIDlet.viewY - cellY, act.frame, act.wait, DrawUtil.isFlipped(act.count));
                    }
                }
            }
        }
        
        int v = missiles.size();
        for (int i = 0; i < v; i++) {
            Cell cell = (Cell) missiles.elementAt(i);
            switch (cell.span) {
                case 0:
                    // Missile frame cycles with tick modulo the bullet animation's frame count.
                    Animation.paint(bulletAnim, g, cell.col - dispMIDlet.viewX - cellX, cell.row - dispMIDlet.viewY - cellY, 0, tick % Animation.getFrameCount(bulletAnim, 0), true);
                    break;
                case 1:
                    // The explosion frame runs from frameCount-1 down to 0 as size counts down.
                    Animation.paint(bombAnim, g, cell.col - dispMIDlet.viewX - cellX, cell.row - dispMIDlet.viewY - cellY, 0, cell.size - 1, true);
                    break;
                default:
                    break;
            }
        }
        
        DrawUtil.drawTile(GameScreen.display, g, icon, 0, 0, 12, 12, 0);
        // The kill count starts after the 12-pixel icon and a 3-pixel gap; the returned x places
        // the separator and then the target.
        int u2 = GameScreen.drawNumber(g, killCount, 12 + 3, 0) + 12 + 3;
        DrawUtil.drawTile(GameScreen.display, g, GameScreen.numberImage, u2, 0, 6, 9, 10);
        u2 += 6;
        String tip = "\u786e\u8ba4\u952e\u5f00\u706b\u5c04\u51fb";
        g.setColor(255, 0, 0);
        int _b = GameCanvas.font.stringWidth(tip);
        g.drawString(tip, (GameScreen.display.getWidth() - _b) / 2, GameScreen.display.getHeight() - GameCanvas.font.getHeight(), 0);
        u2 = GameScreen.drawNumber(g, targetCount, u2, 0);
        GameScreen.drawCornerButtons(g, true, true);
        g.setColor(c);
        int a = GameCanvas.font.stringWidth("时间：");
        g.drawString("时间 :", GameScreen.display.getWidth() / 2, 0, 0);
        GameScreen.drawNumber(g, timeLeft, (GameScreen.display.getWidth() / 2) + a + 5, 0);
        super.render(g);
    }
    
    public final void onKey(int keyCode) {
        if (paused) {
            super.handleMenuKey(keyCode);
            dispMIDlet.keyReleased(keyCode);
            return;
        }
        switch (keyCode) {
            // Both soft keys open the pause menu.
            case -7:
            case -6: {
                buildMenu();
                dispMIDlet.keyReleased(keyCode);
                return;
            }
            case -5:
            case 53: {
                // cooldown is set to 7, so 7 updates pass before the next shot.
                if (cooldown == 0) {
                    Cell b = new Cell();
                    b.col = player.actor.startX;
                    // The missile starts 30 pixels above the player.
                    b.row = player.actor.startY - 30;
                    b.span = 0;
                    b.size = Animation.getFrameCount(bombAnim, 0);
                    cooldown = 7;
                    missiles.addElement(b);
                }
				//击毙数达到目标即成功
                if (killCount >= targetCount) {
                    leave(true);
                    GameScreen.showMessage("恭喜你,顺利完成任务!");
                }
                return;
            }
            // Left and right keys go to handleAction for the player's actor.
            case -4:
            case 54: {
                dispMIDlet.handleAction(keyCode, player.actor);
                return;
            }
            case -3:
            case 52: {
                dispMIDlet.handleAction(keyCode, player.actor);
                return;
            }
        }
        
    }
}
