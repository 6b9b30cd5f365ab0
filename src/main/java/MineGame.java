/*
 * Runs a timed mine-clearing minigame on a tile map. onEnter lays out the map, scatters mines on
 * random free cells and places the player at the camera start. update pans the camera around the
 * map and back while live mines flash, then counts down a 1500-step timer. After that it steps the
 * mine animation once every three updates until its frames run out, and then ends in a win or a
 * loss. onKey moves the player and defuses one overlapping mine per confirm press, winning as soon
 * as the target count is reached.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MineGame extends BaseScreen {

    private MovingActor player = null;
    private Animation heroSprite = null;
    /**
     * Decremented only after the intro pan ends. It is drawn on screen while not placing, and the
     * outcome checks wait for it to reach 0.
     */
    private int timer = 0;
    private Animation mineAnim = null;
    /**
     * True during the intro camera pan; input is ignored and all live mines are shown while it is
     * set.
     */
    private boolean placing = true;
    private String introText = null;
    private int startX = 0;
    private int startY = 0;
    private int targetCount = 0;
    /**
     * Each row is {column, row, defused}. A 0 in slot 2 marks a live mine. Cells are 16 pixels,
     * hence the << 4 when drawing.
     */
    private int[][] mines = null;
    private int seconds = 0;
    /**
     * Counts down 3 updates per step of seconds. seconds is also the frame index drawn for every
     * live mine once the timer is done.
     */
    private int secondTicks = 3;
    private int phase = 0;
    private boolean timeUp = false;
    /**
     * Drives a 16-frame color cycle in render.
     */
    private int flashCounter = 0;
    private int defused = 0;

    MineGame(GameScreen screen) {
        super(screen);
    }

    final String getTitle() {
        return this.introText;
    }

    @Override
    public final void onEnter(int level) {
        super.onEnter(level);
        this.phase = 0;
        this.timeUp = false;
        this.placing = true;
        this.secondTicks = 3;
        this.seconds = 0;
        this.defused = 0;
        this.timer = 1500;
        this.targetCount = 15 + level * 5;
        this.introText = new StringBuffer()
                .append("小游戏介绍:&敌人埋设的地雷阻挡住了我们前进的道路，在规定的时间拆除敌人埋设的地雷")
                .append(15 + level * 5)
                .append("颗游戏胜利，否则失败。提示：当人物脚下有地雷时会显示红色，这时按确定键即可拆除地雷。& &确认键开始游戏!")
                .toString();
        // The level sets both the mine count and the target. Level 0 gives 45 mines with target
        // 15, level 1 gives 40 with target 20, and level 2 gives 25 with target 25, so every mine
        // must be cleared.
        this.mines = new int[(15 + level * 5) * (3 - level)][3];
        this.dispMIDlet.layoutMap("/maps/100.map", 33, 120, 100);
        // Every free cell is collected first. Each pick removes its cell from the list, so no two
        // mines share a cell.
        Vector cells = new Vector();
        for (int col = 0; col < this.dispMIDlet.tileMap.columns; ++col) {
            for (int row = 0; row < this.dispMIDlet.tileMap.rows; ++row) {
                if (!this.isFreeCell(col, row)) continue;
                cells.addElement(new int[]{col, row});
            }
        }
        for (int mine = 0; mine < this.mines.length; ++mine) {
            int index = DrawUtil.randomInt(GameScreen.random, cells.size());
            int[] cell = (int[])cells.elementAt(index);
            cells.removeElementAt(index);
            this.mines[mine][0] = cell[0];
            this.mines[mine][1] = cell[1];
        }
        cells.removeAllElements();
        System.gc();
        // The camera start is both the player's spawn point and where the intro pan returns to.
        this.startX = this.dispMIDlet.cameraX;
        this.startY = this.dispMIDlet.cameraY;
        this.player = new MovingActor(this.dispMIDlet, this.startX, this.startY, 0, 4, 1, 1, 2);
        this.heroSprite = this.dispMIDlet.selectEntries(this.player);
        this.mineAnim = new Animation("/magic/ex3.ani");
    }

    /**
     * A cell is free only if, on every layer, the tile is not -98, layer 0's tile is not 0, and
     * tileKind of the tile is 0. The first layer that fails returns false.
     */
    private boolean isFreeCell(int cellX, int cellY) {
        for (int layer = 0; layer < this.dispMIDlet.tileMap.layers.length; ++layer) {
            byte tile = this.dispMIDlet.tileMap.layers[layer][cellX][cellY];
            if (layer == 0 && tile == 0 || tile == -98 || tile == -98) {
                return false;
            }
            if (this.dispMIDlet.tileMap.tileKind(tile) == 0) continue;
            return false;
        }
        return true;
    }

    @Override
    public final void onExit() {
        if (this.mineAnim != null) {
            Animation.release(this.mineAnim);
        }
        if (this.heroSprite != null) {
            Animation.release(this.heroSprite);
        }
        // Drops the mine table and player before the shared sprite release and the base exit.
        this.mines = null;
        this.player = null;
        GameScreen.releaseSprites();
        System.gc();
        super.onExit();
    }

    @Override
    public final void update() {
        if (this.placing) {
            // Intro pan: right, down, left, then back onto the player
            if (this.phase == 0) {
                // When a scroll call returns false, the phase advances on that update with no
                // further movement.
                if (!this.dispMIDlet.scrollRight(4)) {
                    this.phase = 1;
                    return;
                }
            } else if (this.phase == 1) {
                if (!this.dispMIDlet.scrollDown(4)) {
                    this.phase = 2;
                    return;
                }
            } else if (this.phase == 2) {
                if (!this.dispMIDlet.scrollLeft(4)) {
                    this.phase = 3;
                    return;
                }
            } else if (this.phase == 3) {
                // Placing ends only on an exact match of camera and player. A gap under 4 pixels
                // is closed in one snap, so the 4-pixel steps below never overshoot. For example,
                // camera x 98 and player x 100 scroll right by 2, and the next update sees
                // equality.
                if (this.player.startX == this.dispMIDlet.cameraX && this.player.startY == this.dispMIDlet.cameraY) {
                    this.placing = false;
                }
                if (Math.abs(this.player.startX - this.dispMIDlet.cameraX) < 4 && this.player.startX - this.dispMIDlet.cameraX != 0) {
                    if (this.dispMIDlet.cameraX < this.player.startX) {
                        this.dispMIDlet.scrollRight(Math.abs(this.player.startX - this.dispMIDlet.cameraX));
                    } else {
                        this.dispMIDlet.scrollLeft(Math.abs(this.player.startX - this.dispMIDlet.cameraX));
                    }
                }
                if (Math.abs(this.player.startY - this.dispMIDlet.cameraY) < 4 && this.player.startY - this.dispMIDlet.cameraY != 0) {
                    if (this.dispMIDlet.cameraY < this.player.startY) {
                        this.dispMIDlet.scrollDown(Math.abs(this.player.startY - this.dispMIDlet.cameraY));
                    } else {
                        this.dispMIDlet.scrollUp(Math.abs(this.player.startY - this.dispMIDlet.cameraY));
                    }
                }
                if (this.dispMIDlet.cameraX < this.player.startX) {
                    this.dispMIDlet.scrollRight(4);
                } else if (this.dispMIDlet.cameraX > this.player.startX) {
                    this.dispMIDlet.scrollLeft(4);
                }
                if (this.dispMIDlet.cameraY < this.player.startY) {
                    this.dispMIDlet.scrollDown(4);
                    return;
                }
                if (this.dispMIDlet.cameraY > this.player.startY) {
                    this.dispMIDlet.scrollUp(4);
                    return;
                }
            }
        } else {
            // The timer runs down first; the outcome check and the seconds ticking start only once
            // it reaches 0.
            if (this.timer != 0) {
                --this.timer;
                return;
            }
            // The outcome is decided one update after timeUp is set. It is a win only if defused
            // is at least targetCount.
            if (this.timeUp) {
                if (this.defused >= this.targetCount) {
                    this.leave(true);
                    GameScreen.showMessage("恭喜你,顺利完成任务!");
                    return;
                }
                this.leave(false);
                GameScreen.showMessage("你失败了");
                return;
            }
            // seconds grows by one every 3 updates. Time is up when seconds equals the frame count
            // of mineAnim sequence 0. With 10 frames, that is 30 updates after the timer hit 0.
            --this.secondTicks;
            if (this.secondTicks == 0) {
                this.secondTicks = 3;
                ++this.seconds;
                if (this.seconds == Animation.getFrameCount(this.mineAnim, 0)) {
                    this.timeUp = true;
                }
            }
        }
    }

    @Override
    public final void render(Graphics graphics) {
        this.dispMIDlet.paintBackdrop(graphics);
        // Centers a map larger than the screen. A 256-pixel map on a 240-pixel-wide display gives
        // offsetX = 8, shifting every drawn position left by 8.
        int offsetX = (GameScreen.cellCols * Config.tileWidth - GameScreen.display.getWidth()) / 2;
        int offsetY = (GameScreen.cellRows * Config.tileHeight - GameScreen.display.getHeight()) / 2;
        // Frames 0–4 set red, 5–9 a pale color and 10–14 a darker red. On the frame the counter
        // returns to 0, no color is set here.
        if (this.flashCounter < 5) {
            graphics.setColor(0xFF0000);
            ++this.flashCounter;
        } else if (this.flashCounter < 10) {
            graphics.setColor(0xFAFAD2);
            ++this.flashCounter;
        } else if (this.flashCounter < 15) {
            graphics.setColor(0xEE0000);
            ++this.flashCounter;
        } else {
            this.flashCounter = 0;
        }
        // During the pan, every live mine is highlighted.
        if (this.placing) {
            for (int idx = 0; idx < this.mines.length; ++idx) {
                if (this.mines[idx][2] != 0) continue;
                graphics.fillRect((this.mines[idx][0] << 4) - this.dispMIDlet.viewX - offsetX, (this.mines[idx][1] << 4) - this.dispMIDlet.viewY - offsetY, 16, 16);
            }
        }
        // Until the timer ends, only live mines under the hero are highlighted. After that, every
        // live mine is drawn as mineAnim frame seconds.
        if (this.placing || this.timer != 0) {
            for (int idx = 0; idx < this.mines.length; ++idx) {
                if (this.mines[idx][2] != 0 || !this.overlapsCell(this.mines[idx][0], this.mines[idx][1])) continue;
                graphics.fillRect((this.mines[idx][0] << 4) - this.dispMIDlet.viewX - offsetX, (this.mines[idx][1] << 4) - this.dispMIDlet.viewY - offsetY, 16, 16);
            }
        } else {
            for (int idx = 0; idx < this.mines.length; ++idx) {
                if (this.mines[idx][2] != 0) continue;
                Animation.paint(this.mineAnim, graphics, (this.mines[idx][0] << 4) - this.dispMIDlet.viewX - offsetX, (this.mines[idx][1] << 4) - this.dispMIDlet.viewY - offsetY, 0, this.seconds, false);
            }
        }
        // The hero is drawn after the mines, so it stays on top of them.
        Animation.paint(this.heroSprite, graphics, this.player.startX - this.dispMIDlet.viewX - offsetX, this.player.startY - this.dispMIDlet.viewY - offsetY, this.player.frame, this.player.wait, DrawUtil.isFlipped(this.player.count));
        int labelWidth = GameCanvas.font.stringWidth("拆弹数：");
        if (!this.placing) {
            graphics.drawString("时间：", 5, 0, 0);
            GameScreen.drawNumber(graphics, this.timer, labelWidth + 5, 0);
        }
        graphics.setColor(0);
        graphics.drawString("拆弹数 ： ", GameScreen.display.getWidth() / 2, 0, 0);
        GameScreen.drawNumber(graphics, this.defused, GameScreen.display.getWidth() / 2 + labelWidth + 5, 0);
        super.render(graphics);
    }

    @Override
    public final void onKey(int key) {
        if (this.paused) {
            super.handleMenuKey(key);
            this.dispMIDlet.keyReleased(key);
            return;
        }
        // Input is ignored during the intro pan, because timer stays at 1500 until placing ends.
        if (!this.placing || this.timer == 0) {
            switch (key) {
                case -5: 
                case 53: {
                    // Only the first live mine under the hero is defused per press. Reaching the
                    // target here ends the game at once instead of waiting for time up.
                    for (int idx = 0; idx < this.mines.length; ++idx) {
                        if (this.mines[idx][2] != 0 || !this.overlapsCell(this.mines[idx][0], this.mines[idx][1])) continue;
                        this.mines[idx][2] = 1;
                        this.defused = this.defused + 1;
                        this.dispMIDlet.addPendingMessage(new StringBuffer().append("已拆了").append(this.defused).append("地雷").toString());
                        if (this.defused >= this.targetCount) {
                            this.leave(true);
                            GameScreen.showMessage("恭喜你,顺利完成任务!");
                        }
                        return;
                    }
                    return;
                }
                case -7: 
                case -6: {
                    // Both keys open the pause menu; the release is passed on as well.
                    this.buildMenu();
                    this.dispMIDlet.keyReleased(key);
                    return;
                }
                case -4: {
                    // Each of the eight movement keys is passed with the player to handleAction.
                    this.dispMIDlet.handleAction(key, this.player);
                    return;
                }
                case 54: {
                    this.dispMIDlet.handleAction(key, this.player);
                    return;
                }
                case -3: {
                    this.dispMIDlet.handleAction(key, this.player);
                    return;
                }
                case 52: {
                    this.dispMIDlet.handleAction(key, this.player);
                    return;
                }
                case -2: {
                    this.dispMIDlet.handleAction(key, this.player);
                    return;
                }
                case 56: {
                    this.dispMIDlet.handleAction(key, this.player);
                    return;
                }
                case -1: {
                    this.dispMIDlet.handleAction(key, this.player);
                    return;
                }
                case 50: {
                    this.dispMIDlet.handleAction(key, this.player);
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    /**
     * Tests whether the hero's current frame bounds, offset by the player position, overlap the
     * 16x16 cell rectangle. Cell (3,2) spans x 48 to 64 and y 32 to 48. Touching edges do not
     * count.
     */
    private boolean overlapsCell(int cellX, int cellY) {
        boolean hit = false;
        Bounds bounds = Animation.getBounds(this.heroSprite, this.player.frame, this.player.wait);
        if (this.player.startY + bounds.y < (cellY << 4) + 16 && this.player.startY + bounds.y + bounds.height > cellY << 4 && this.player.startX + bounds.x + bounds.width > cellX << 4 && this.player.startX + bounds.x < (cellX << 4) + 16) {
            hit = true;
        }
        return hit;
    }
}
