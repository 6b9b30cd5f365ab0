/*
 * Draws and drives a character sheet for one Battler, hero, with three pages cycled by left and
 * right keys: attributes with an animated portrait, a skill list, and equipment slots. Two
 * overlays sit on top: a scrolling skill description (state 8) and an action menu for a chosen
 * piece of equipment (state 9). The game loop calls paint to draw whatever state holds and
 * handleKey to change state, cursors and the hero's equipment; updateAnimation advances the
 * portrait and release frees resources. The overlays share the static pageLines/pageIndex pair:
 * clearing pageLines requests new text, and the next paint wraps it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class InventoryScreen 
{
    private GameScreen canvas;  //canvas主要是用来调用GameScreen的成员方法
    
    /**
     * Character whose stats, skills and equipment are shown and edited. The draw and key methods
     * dereference it, so it must be set before paint or handleKey; release sets it back to null.
     */
    Battler hero = null;
    
    /**
     * Current page: 0 attributes, 1 skill list, 2 equipment, 8 skill description, 9 equipment
     * action menu. Left and right keys cycle only through 0..2; state 8 is entered from page 1 and
     * state 9 from page 2, and each leads back there.
     */
    int state = 0;
    
    /**
     * 立绘动画
     */
    Animation panel = null;
    
    /**
     * 选中的装备
     */
    private Weapon selected = null;
    
    /**
     * 菜单
     */
    private String[] menuItems = null;
    
    /**
     * 菜单及列表光标
     */
    private int cursor = 0, menuCursor = 0;
    
    /**
     * 长文本的各分段文本
     */
    static String[] pageLines = null;
    
    /**
     * 长文本分段当前页
     */
    static int pageIndex = 0;

    /**
     * canvas supplies closeSheet, itemFrameImage and drawResourcePair, and is passed to the
     * Weapon, Battle and Battler name and data lookups.
     */
    public InventoryScreen(GameScreen canvas) {
        this.canvas = canvas;
    }

    /**
     * Picks the portrait frame from the global tick, advancing every 4 ticks and wrapping at the
     * frame count of panel's animation 0. For example, animTick 37 with 4 frames gives 37 / 4 = 9,
     * then 9 % 4 = 1. Needs panel and hero set, and that animation must have at least one frame.
     */
    final void updateAnimation()
    {
        hero.frameTick = GameScreen.animTick / 4 % Animation.getFrameCount(panel, 0);
    }

    /**
     * The portrait animation and the Battler caches are released only when canvas.chosenUnit is
     * null, and are kept otherwise. hero is cleared and the weapon icons released in either case,
     * then a garbage collection is requested.
     */
    final void release() {
        if (canvas.chosenUnit == null) {
            Animation.release(panel); panel = null;
            Battler.releaseAllCaches();
        }
        hero = null;
        Weapon.releaseIcons();
        System.gc();
    }

    /**
     * Draws the framed header band, lh * 4 px high (a 16 px font gives 64), with the hero's name
     * at the top and two stat rows below it. It returns that height so the caller can start its
     * own frame there, and restores the previous graphics color first.
     */
    private int drawHeader(Graphics g) 
    {
        int oldColor = g.getColor();
        int cw = GameScreen.display.getWidth();
        int lh = GameCanvas.font.getHeight();
        int ch = (lh << 2);
        
        GameScreen.drawFrame(g, 0, 0, cw, ch, true);
        
        g.setColor(0xffffff);
        String name = Battler.getName( hero.index, canvas);
        g.drawString(name, 8, 3, Graphics.TOP | Graphics.LEFT);
        
        GameCanvas.font.stringWidth(name);
        
        g.setColor(0xffffff);
        // Row 1 holds HP with hero.level drawn after it, and row 2 holds MP with the experience.
        // Each follows 8 px after the width returned for its stat pair.
        int px = drawStatRow(g, 3, 3+lh, hero.prevMaxHp, hero.hp, true);
        GameScreen.drawLevel(g, hero.level, px+8, 3+lh);
        px = drawStatRow(g, 3, 3 + (lh << 1), hero.prevMaxMp, hero.mp, false);
        canvas.drawResourcePair(g, px+8, 3 + (lh << 1), hero.exp, hero.nextLevelExp);
        
        g.setColor(oldColor);
        
        return ch;
    }

    /**
     * Draws the 23x12 header tile (frame 0 when hp is true, frame 1 otherwise), then the current
     * value v starting 30 px right of bx, then frame 10 of the number strip, then max. Returns the
     * total width from the original bx: number widths of 12 and 18 px give 30 + 12 + 6 + 18 = 66,
     * which drawHeader uses to place the level or experience.
     */
    static int drawStatRow(Graphics g, int bx, int by, int max, int v, boolean hp) 
    {
        DrawUtil.drawTile(GameScreen.display, g, GameScreen.headerImage, bx, by, 23, 12, hp ? 0 : 1);
        int x = bx;
        bx += 25 + 5;
        bx += GameScreen.drawNumber(g, v, bx, by+2);
        DrawUtil.drawTile(GameScreen.display, g, GameScreen.numberImage, bx, by+1, 6, 9, 10);
        bx += 6;
        // 返回相对于起点的宽度
        return bx + GameScreen.drawNumber(g, max, bx, by+2) - x;
    }

    /**
     * Draws the header, then a frame over the rest of the screen listing one skill per line as
     * name and cost, read from hero.effects rows 0..count-1. Only as many rows as fit are shown,
     * scrolled so the cursor stays visible, with animated arrows when more rows lie above or
     * below.
     */
    private void drawSkillList(Graphics g) 
    {
        int oldColor = g.getColor();
        int lh = GameCanvas.font.getHeight();
        int ch = drawHeader(g);
        int h = GameScreen.display.getHeight() - ch;
        g.setColor(255, 255, 255);
        
        int count = GameScreen.countSkills(hero);
        
        int i;
        int px = 0, py = ch;
        int w = GameScreen.display.getWidth();
        
        GameScreen.drawFrame(g, px,py, w,h, false);
        
        if (count > 0) {
            // The visible window is [i, i2). While the cursor is within the first screenful, the
            // window starts at 0; past it, the window starts so that the cursor sits on the last
            // visible row. For example, rows 5, cursor 7 and count 10 give i = 3, i2 = 8, showing
            // rows 3..7; i2 is capped at count.
            int rows = h / lh;
            int i2;
            if (cursor < rows) {
                i = 0;
                i2 = rows + i < count ? rows + i : count;
            } else {
                i = cursor - (rows - 1);
                i2 = i + rows < count ? i + rows : count;
            }
            int y = py + 3;
            for (int j = i; j < i2; j++) {
                int n = hero.effects[j][0];
                if (cursor == j) {
                    // The cursor icon shifts 3 px right every 6 ticks and is centered vertically
                    // in its text line.
                    g.drawImage(GameScreen.cursorImage, px + (GameScreen.animTick / 6 % 2) * 3, y + (lh - GameScreen.cursorImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                }
                String text = new StringBuffer(String.valueOf(Battle.getSkillName(n, canvas))).append(" 消耗 ").append(Battle.getSkillCost(hero.effects[j][0], canvas)).toString();
                g.setColor(255, 255, 255);
                g.drawString(text, px+50, y, Graphics.TOP | Graphics.LEFT);
                y += lh;
            }
            // An arrow at the top edge means rows before i are hidden, and one at the bottom means
            // rows from i2 on are hidden. Both bob by 2 px every 6 ticks.
            if (i > 0) {
                DrawUtil.drawTile(GameScreen.display, g, GameScreen.scrollArrowImage, 
                        (GameScreen.display.getWidth() - 14) >> 1, py - 6 - (GameScreen.animTick / 6 % 2 << 1), 10,7, 0);
            }
            if (i2 < count) {
                DrawUtil.drawTile(GameScreen.display, g, GameScreen.scrollArrowImage, 
                        (GameScreen.display.getWidth() - 14) >> 1, py + h - (GameScreen.animTick / 6 % 2 << 1), 10,7, 1);
            }
        } else {
            // With no skills, a centered notice replaces the list; handleKey then treats select as
            // closing the sheet.
            String text = "无特技";
            g.drawString(text, px + (w - GameCanvas.font.stringWidth(text) >> 1), py + 20, Graphics.TOP | Graphics.LEFT);
        }
        
        //左箭头
        DrawUtil.drawTile(GameScreen.display, g, GameScreen.sideArrowImage, 
                0 + (GameScreen.animTick / 3 % 2), 
                (GameScreen.display.getHeight() - 14) >> 1, 7, 10, 0);
        
        //右箭头
        DrawUtil.drawTile(GameScreen.display, g, GameScreen.sideArrowImage, 
                (GameScreen.display.getWidth() - 7) - (GameScreen.animTick / 3 % 2), 
                (GameScreen.display.getHeight() - 14) >> 1, 7, 10, 1);
        
        // Corner buttons are drawn after the list and arrows, so they sit on top of them.
        GameScreen.drawCornerButtons(g, true, true);
        g.setColor(oldColor);
    }

    /**
     * Equipment page. Row 0 is the main weapon (hero.weapon). Rows 1..equipmentSets.length are the
     * per-set slots. The cursor row y, ch + 3 + cursor * lh, lines up with these rows.
     */
    private void drawEquipmentList(Graphics g) 
    {
        int oldColor = g.getColor();
        int lh = GameCanvas.font.getHeight();
        int ch = drawHeader(g);
        int h = GameScreen.display.getHeight() - ch;
        int w = GameScreen.display.getWidth();
        int px = 0, py = ch;
        GameScreen.drawFrame(g, px, py, w, h, false);
        
        g.setColor(255, 255, 255);
        
        // Text rows start 3 px inside the frame, matching the ch + 3 offset used for the cursor y
        // below.
        py += 3;
        
        String text = "武器：";
        Battler o = hero;
        g.drawString(text, px+20, py, Graphics.TOP | Graphics.LEFT);
        px = 25 + GameCanvas.font.stringWidth("武器:");
        if (o.weapon != null) {
            // The icon frame is picked by Weapon.getImageId. canvas.itemFrameImage is then drawn over the
            // same 16x16 spot.
            DrawUtil.drawTile(GameScreen.display, g, Weapon.getIcon(o.weapon.index, canvas), px, py, 16, 16, Weapon.getImageId(o.weapon.index, canvas));
            g.drawImage(canvas.itemFrameImage, px, py, Graphics.TOP | Graphics.LEFT);
            // The icon takes 16 px plus a 2 px gap before the name.
            px += 18;

            // The name is drawn in the RGB triple from getNameColor, then the color returns to
            // white for the level number.
            int[] color = Weapon.getNameColor(o.weapon.index, canvas);
            g.setColor(color[0], color[1], color[2]);
            text = Weapon.getName(o.weapon,  o.weapon.index, canvas);
            g.drawString(text, px, py, Graphics.TOP | Graphics.LEFT);

            g.setColor(255, 255, 255);
            px += 5 + GameCanvas.font.stringWidth(Weapon.getName(o.weapon, o.weapon.index, canvas));
            // The level number is shifted down to center a 12 px glyph height in the text line;
            // for example, lh 16 gives a 2 px drop.
            GameScreen.drawNumber(g, o.weapon.level, px, py + (lh - 12) / 2);
        } else {
            g.drawString("无装备", px, py, Graphics.TOP | Graphics.LEFT);
        }
        
        // Each slot is looked up through indexOfSet on its set id, not by the loop index. An
        // empty slot prints "无装备".
        for (int i = 0; i < o.equipmentSets.length; i++) {
            // Each set row sits one line below the previous one, so row n is at ch + 3 + n * lh,
            // the same y the cursor uses.
            py += lh;
            g.drawString(new StringBuffer(String.valueOf(Weapon.getSetName(o.equipmentSets[i]))).append("：").toString(), 20, py, Graphics.TOP | Graphics.LEFT);
            px = 25 + GameCanvas.font.stringWidth(new StringBuffer(String.valueOf(Weapon.getSetName(o.equipmentSets[i]))).append(":").toString());
            int j = Battler.indexOfSet(o, o.equipmentSets[i]);
            if (o.equipment[j] != null) {
                DrawUtil.drawTile(GameScreen.display, g, Weapon.getIcon(o.equipment[j].index, canvas), px, py, 16, 16, Weapon.getImageId(o.equipment[j].index, canvas));
                g.drawImage(canvas.itemFrameImage, px, py, Graphics.TOP | Graphics.LEFT);
                px += 18;
                
                int[] color = Weapon.getNameColor(o.equipment[j].index, canvas);
                g.setColor(color[0], color[1], color[2]);
                text = Weapon.getName(o.equipment[j],  o.equipment[j].index, canvas);
                g.drawString(text, px, py, Graphics.TOP | Graphics.LEFT);
                
                g.setColor(255, 255, 255);
                px += 5 + GameCanvas.font.stringWidth(Weapon.getName(o.equipment[j], o.equipment[j].index, canvas));
                GameScreen.drawNumber(g, o.equipment[j].level, px, py + (lh - 12) / 2);
            } else {
                g.drawString("无装备", px, py, Graphics.TOP | Graphics.LEFT);
            }
        }
        
        //光标
        g.drawImage(GameScreen.cursorImage, 
                3 + (GameScreen.animTick / 3 % 2), 
                ch + 3 + cursor * lh, 
                Graphics.TOP | Graphics.LEFT);
        
        // The side arrows show that left and right switch pages. Both move 1 px inward and back
        // every 3 ticks, in step with each other.
        int tx = GameScreen.display.getWidth() - 7;
        int sty = (GameScreen.animTick / 3 % 2);
        DrawUtil.drawTile(GameScreen.display, g, GameScreen.sideArrowImage, 
                0 + sty, 
                (GameScreen.display.getHeight() - 14) >> 1, 7, 10, 0);
        DrawUtil.drawTile(GameScreen.display, g, GameScreen.sideArrowImage, 
                tx-sty, 
                (GameScreen.display.getHeight() - 14) >> 1, 7, 10, 1);

        GameScreen.drawCornerButtons(g, true, true);
        g.setColor(oldColor);
    }
    
    /**
     * Dispatches on state. Only states 0, 1, 2, 8 and 9 draw anything; any other value draws
     * nothing here.
     */
    final void paint(Graphics g) 
    {
        switch (state) {
            case 0:
                g.getColor();
                GameCanvas.font.getHeight();
                int ch = drawHeader(g);
                // The screen splits into a left portrait column two fifths of the width wide and a
                // right stat column taking the rest; width 240 gives 96 and 144. Both frames start
                // below the header and fill the remaining height.
                int lw = (GameScreen.display.getWidth() / 5) << 1;
                int rw = GameScreen.display.getWidth() - lw;
                int h = GameScreen.display.getHeight() - ch;
                int w = lw;
                int px = 0, py = ch;
                GameScreen.drawFrame(g, px, py, w, h, false);
                
                // The portrait is anchored at the horizontal middle of the left column (at least 2
                // px in) and two thirds of the way down; h 256 puts it 170 px below the header.
                // hero.frameTick comes from updateAnimation.
                px += w / 2 < 2 ? 2 : w / 2;
                py += ((h / 3) << 1);
                Animation.paint(panel, g, px, py, hero.frame, hero.frameTick, false);
                
                px = lw;
                py = ch;
                w = rw;
                GameScreen.drawFrame(g, px, py, w, h, false);
                
                px += 3;
                py += 3;
                
                // w2 is the gap between the value and the arrow. w3 is reassigned to each stat's
                // difference from its base before it is tested.
                int w2 = 3;
                int w3 = 16;
                // Each attribute row shows its current value. A down arrow follows when it is
                // below base, an up arrow when above, and in both cases the absolute difference.
                // Nothing follows when equal. Rows are 15 px apart.
                int i = drawAttributeRow(g, px, py, hero.attack, 1);
                // For example, attack 50 with baseAttack 45 gives w3 = 5. An up arrow is drawn w2
                // px after the value and icon width i, and the number 5 follows 8 px after the
                // arrow.
                if ((w3 = hero.attack - hero.baseAttack) < 0) {
                    DrawUtil.drawTile(GameScreen.display, g, GameScreen.downArrowImage, 
                            px + w2 + i, 
                            py, 
                            7, 9, GameScreen.animTick / 3 % 2);
                    GameScreen.drawNumber(g, Math.abs(w3), px + w2 + i + 8, py);
                } else if (w3 > 0) {
                    DrawUtil.drawTile(GameScreen.display, g, GameScreen.upArrowImage, 
                            px + w2 + i, py, 7, 9, GameScreen.animTick / 3 % 2);
                    GameScreen.drawNumber(g, Math.abs(w3), px + w2 + i + 8, py);
                }
                
                // The same pattern repeats for defense, speed, dodge and critical. py advances by
                // 15 inside each call argument, and the type argument picks the header tile in
                // drawAttributeRow.
                i = drawAttributeRow(g, px, py+=15, hero.defense, 5);
                if ((w3 = hero.defense - hero.baseDefense) < 0) {
                    DrawUtil.drawTile(GameScreen.display, g, GameScreen.downArrowImage, 
                            px+w2+i, 
                            py, 
                            7, 9, GameScreen.animTick / 3 % 2);
                    GameScreen.drawNumber(g, Math.abs(w3), px+w2+i+8, py);
                } else if (w3 > 0) {
                    DrawUtil.drawTile(GameScreen.display, g, GameScreen.upArrowImage, 
                            px+w2+i, py, 7, 9, GameScreen.animTick / 3 % 2);
                    GameScreen.drawNumber(g, Math.abs(w3), px + w2 + i + 8, py);
                }

                i = drawAttributeRow(g, px, py+=15, hero.speed, 2);
                if ((w3 = hero.speed - hero.baseSpeed) < 0) {
                    DrawUtil.drawTile(GameScreen.display, g, GameScreen.downArrowImage, 
                            px + w2 + i, py, 7, 9, GameScreen.animTick / 3 % 2);
                    GameScreen.drawNumber(g, Math.abs(w3), px + w2 + i + 8, py);
                } else if (w3  > 0) {
                    DrawUtil.drawTile(GameScreen.display, g, GameScreen.upArrowImage, 
                            px + w2 + i, py, 7, 9, GameScreen.animTick / 3 % 2);
                    GameScreen.drawNumber(g, Math.abs(w3), px + w2 + i + 8, py);
                }    
                
                i = drawAttributeRow(g, px, py+=15, hero.dodge, 6);
                if ((w3 = hero.dodge - hero.baseDodge) < 0) {
                    DrawUtil.drawTile(GameScreen.display, g, GameScreen.downArrowImage, 
                            px + w2 + i, py, 7, 9, GameScreen.animTick / 3 % 2);
                    GameScreen.drawNumber(g, Math.abs(w3),px + w2 + i + 8,py);
                } else if (w3  > 0) {
                    DrawUtil.drawTile(GameScreen.display, g, GameScreen.upArrowImage, 
                            px+w2+i, py, 7, 9, GameScreen.animTick / 3 % 2);
                    GameScreen.drawNumber(g, Math.abs(w3), px + w2 + i + 8, py);
                }
                
                i = drawAttributeRow(g, px, py+=15, hero.critical, 7);
                if ((w3 = hero.critical - hero.baseCritical) < 0) {
                    DrawUtil.drawTile(GameScreen.display, g, GameScreen.downArrowImage,
                            px + w2 + i, py, 7, 9, GameScreen.animTick / 3 % 2);
                    GameScreen.drawNumber(g, Math.abs(w3), px + w2 + i + 8, py);
                } else if (w3  > 0) {
                    DrawUtil.drawTile(GameScreen.display, g, GameScreen.upArrowImage, 
                            px + w2 + i, py, 7, 9, GameScreen.animTick / 3 % 2);
                    GameScreen.drawNumber(g, Math.abs(w3), px + w2 + i + 8, py);
                }
                
                py += 15;
                g.setColor(255, 0, 0);
                // The last line, in red, names the set returned by Battler.getFavoredSet for this
                // hero.
                g.drawString(new StringBuffer("擅长").append(Weapon.getSetName(Battler.getFavoredSet(hero.index))).toString(), px, py, Graphics.TOP | Graphics.LEFT);
                
                //左箭头
                DrawUtil.drawTile(GameScreen.display, g, GameScreen.sideArrowImage, 
                        GameScreen.animTick / 3 % 2, (GameScreen.display.getHeight() - 14) >> 1, 7, 10, 0);
                // 右箭头
                DrawUtil.drawTile(GameScreen.display, g, GameScreen.sideArrowImage, 
                        (GameScreen.display.getWidth() - 8) - (GameScreen.animTick / 3 % 2), 
                        (GameScreen.display.getHeight() - 14) >> 1, 7, 10, 1);

                GameScreen.drawCornerButtons(g, true, true);
            break;
            case 1:
                //技能列表
                drawSkillList(g);
            break;
            case 2:
                //装备
                drawEquipmentList(g);
            break;
            case 8:
                //技能效果说明
                drawDescription(g);
            break;
            case 9:
                //操作菜单
                drawActionMenu(g);
            break;
        }
    }

    /**
     * Draws a centered box three text lines high plus 10 px padding (lh 16 gives 58 px) and 10 px
     * narrower than the screen. It shows the description of the skill at cursor, wrapped to the
     * screen width minus 10.
     */
    private void drawDescription(Graphics g) 
    {
        String text = null;
        int lh = GameCanvas.font.getHeight();
        int w = GameScreen.display.getWidth() - 10;
        int h = (3 * lh);
        h = h + (5 << 1);
        int px = GameScreen.display.getWidth() - w >> 1;
        int py = GameScreen.display.getHeight() - h >> 1;
        GameScreen.drawFrame(g, px, py, w, h, false);
        
        int oldColor = g.getColor();
        g.setColor(255, 255, 255);
        
        // The text is wrapped here rather than in handleKey, so the key that opens this state only
        // has to clear pageLines. pageIndex restarts at the first line.
        if (pageLines == null) {
            text = Battle.getSkillDescription(hero.effects[cursor][0], canvas);
            pageLines = DrawUtil.wrapText(text, GameScreen.display.getWidth() - 10);
            pageIndex = 0;
        }
        // pageIndex counts wrapped lines, not pages: it is the first line shown, and left and
        // right in handleKey move it by one line with wraparound. Each arrow appears only when a
        // line exists before or after the shown range.
        if (pageIndex > 0) {
            DrawUtil.drawTile(GameScreen.display, g, GameScreen.sideArrowImage,
                    px+(GameScreen.animTick / 4 % 2 << 1), 
                    py +((h - GameScreen.sideArrowImage.getHeight()) >> 1), 7, 10, 0);
        }
        if (pageIndex < pageLines.length - 1) {
            DrawUtil.drawTile(GameScreen.display, g, GameScreen.sideArrowImage, 
                    (GameScreen.display.getWidth() - 8) - (GameScreen.animTick / 4 % 2 << 1), 
                    py +((h - GameScreen.sideArrowImage.getHeight()) >> 1), 7, 10, 1);
        }
        
        // The number of lines that fit is (h - 3) / lh, with the leftover split above and below.
        // For lh 16: h 58, py2 55, maxLines 3, offsetY (55 - 48) / 2 = 3. Indices past the end of
        // pageLines are skipped, so the last screen may be short.
        int py2 = h - 3;
        int maxLines = py2 / lh;
        int y = py + 3;
        int offsetY = py2 - maxLines * lh >> 1;
        
        for (int i = 0; i < maxLines; i++) {
            if (pageIndex + i < pageLines.length) {
                DrawUtil.drawText(g, pageLines[pageIndex + i], px + 5, y + 3 + i * lh + offsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(oldColor);
        GameScreen.drawCornerButtons(g, true, true);
    }

    /**
     * Draws the action menu for selected. The menu width is the first item's width plus 40, and
     * the menu is centered in the height left above a 40 px strip at the bottom. The strip shows
     * the item's description, wrapped the same lazy way as in drawDescription. menuItems and
     * selected must be set, which handleKey does before entering state 9.
     */
    private void drawActionMenu(Graphics g) 
    {
        int lh = GameCanvas.font.getHeight();
        int w = GameCanvas.font.stringWidth(menuItems[0]) + 40;
        int h = menuItems.length * lh;
        h = h + (5 << 1);
        int px = GameScreen.display.getWidth() - w >> 1;
        // The bottom strip is excluded from the centering: screen height 320 with 3 items at lh 16
        // gives h 58 and py (320 - 40 - 58) / 2 = 111.
        int py = GameScreen.display.getHeight() - 40 - h >> 1;
        GameScreen.drawMenuList(g, menuItems, px, py, w, h, menuCursor);
        
        h = 40;
        py = GameScreen.display.getHeight() - h;
        w = GameScreen.display.getWidth();
        GameScreen.drawFrame(g, 0, py, w, h, true);

        String text = null;
        
        if (pageLines == null) {
            text = Weapon.getDescription(selected, selected.index, canvas);
            pageLines = DrawUtil.wrapText(text, GameScreen.display.getWidth() - 10);
            pageIndex = 0;
        }
        if (pageIndex > 0) {
            DrawUtil.drawTile(GameScreen.display, g, GameScreen.sideArrowImage, 
                    5 + (GameScreen.animTick / 4 % 2 << 1), 
                    py + ((40 - GameScreen.sideArrowImage.getHeight()) >> 1), 7, 10, 0);
        }
        if (pageIndex < pageLines.length - 1) {
            DrawUtil.drawTile(GameScreen.display, g, GameScreen.sideArrowImage, 
                    (GameScreen.display.getWidth() - 8) - (GameScreen.animTick / 4 % 2 << 1), 
                    py + ((40 - GameScreen.sideArrowImage.getHeight()) >> 1), 7, 10, 1);
        }
        // The number of lines that fit in the 40 px strip is 37 / lh. For example, lh 16 gives 2
        // lines, with offsetY (37 - 32) / 2 = 2 below the strip top.
        int py2 = h - 3;
        int maxLines = py2 / lh;
        int offsetY = py2 - maxLines * lh >> 1;
        
        int y = py;
        g.setColor(255, 255, 255);
        for (int i = 0; i < maxLines; i++) {
            if (pageIndex + i < pageLines.length) {
                DrawUtil.drawText(g, pageLines[pageIndex + i], 10, y + 3 + i * lh + offsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /**
     * Draws a 23x12 headerImage tile chosen by type (1 to 2, 2 to 4, 4 to 1, 5 to 3, 6 to 5, 7 to
     * 6, and 10 or any unlisted type to 0), then value 25 px right of px. paint uses the returned
     * width to place the change arrow.
     */
    private static int drawAttributeRow(Graphics g, int px, int py, int value, int type) 
    {
        int b = 0;
        switch (type) {
            case 1:
                b = 2;
                break;
            case 2:
                b = 4;
                break;
            case 4:
                b = 1;
                break;
            case 5:
                b = 3;
                break;
            case 6:
                b = 5;
                break;
            case 7:
                b = 6;
                break;
            case 10:
                b = 0;
                break;
            default:
                break;
        }
        DrawUtil.drawTile(GameScreen.display, g, GameScreen.headerImage, px, py, 23, 12, b);
        // 返回相对于起点的宽度
        int width = 25;
        width += GameScreen.drawNumber(g, value, px + width, py + 2);
        return width;
    }

    /**
     * Handles one key for the current state. On pages 1 and 2, one group of codes moves to the
     * previous page and another to the next, wrapping over 0..2. The up and down groups move the
     * cursor with wraparound, the select group acts on the cursor, and -7 closes the sheet. Page 0
     * has no list, so its up and down codes also change page. Changing page resets cursor to 0
     * because each page reads it differently.
     */
    final void handleKey(int keyCode) 
    {
        switch (state) {
            case 0:
                switch (keyCode) {
                    case -3:
                    case -1:
                    case 50:
                    case 52:
                        // Decrement with wraparound: from page 0 this goes to page 2.
                        if (--state < 0) {
                            state = 2;
                        }
                        cursor = 0;
                    break;
                    case -7:
                        canvas.closeSheet();
                    break;
                    // On page 0, the select codes close the sheet just as -7 does.
                    case -6:
                    case -5:
                    case 53:
                        canvas.closeSheet();
                    break;
                    case -4:
                    case -2:
                    case 54:
                    case 56:
                        if (++state >= 3) {
                            state = 0;
                        }
                        cursor = 0;
                    break;
                }
            break;
            case 1:
                // count bounds the cursor. With no skills, the cursor keys do nothing and select
                // closes the sheet instead.
                int count = GameScreen.countSkills(hero);
                switch (keyCode)
                {
                case -3:
                case 52:
                    if (--state < 0)
                        state = 2;
                    cursor = 0;
                    break;

                case -4:
                case 54:
                    if (++state >= 3)
                        state = 0;
                    cursor = 0;
                    break;

                case -2:
                case 56:
                    if (count != 0)
                    {
                        if (++cursor >= count)
                            cursor = 0;
                    }
                    break;

                case -1:
                case 50:
                    if (count != 0)
                    {
                        if (--cursor < 0)
                            cursor = count - 1;
                    }
                    break;

                case -6:
                case -5:
                case 53:
                    if (count > 0)
                    {
                       // Clearing pageLines makes the next paint wrap this skill's text. cursor is
                       // kept, and drawDescription reads the skill at that row.
                       state = 8;
                        pageLines = null;
                    } else
                    {
                        canvas.closeSheet();
                    }
                    break;

                case -7:
                    canvas.closeSheet();
                    break;
                }
            break;
            case 2:
                switch (keyCode) {
                    case -3:
                    case 52:
                        state--;
                        if (state < 0)
                            state = 2;
                        cursor = 0;
                    break;

                    case -4:
                    case 54:
                        state++;
                        if (state >= 3)
                            state = 0;
                        cursor = 0;
                    break;

                    case -2:
                    case 56:
                        cursor++;
                        // The valid cursor range is 0..equipmentSets.length, one more than the slots,
                        // because row 0 is the main weapon.
                        if (cursor >= hero.equipmentSets.length + 1) {
                            cursor = 0;
                        }
                    break;

                    case -1:
                    case 50:
                        cursor--;
                        if (cursor < 0) {
                            cursor = hero.equipmentSets.length;
                        }
                    break;

                    case -6:
                    case -5:
                    case 53:
                        Weapon weapon;

                        // menuCursor restarts at the first entry each time a menu opens.
                        menuCursor = 0;
                        // Cursor 0 selects hero.weapon and cursor n selects hero.equipment[n - 1]. An
                        // empty slot opens no menu.
                        switch (cursor)
                        {
                        case 0:
                            weapon = hero.weapon;
                            break;

                        default:
                            weapon = hero.equipment[cursor - 1];
                            break;
                        }
                        if (weapon != null)
                        {
                            selected = weapon;
                            // The menu always starts with the unequip entry and ends with back;
                            // discard sits between them only when the item's set is marked
                            // discardable. drawActionMenu sizes its width from the first entry,
                            // and state 9 matches entries by this exact text.
                            Vector vector = new Vector();
                            vector.addElement("卸下装备");
                            if (Weapon.sets[Weapon.getSetIndex(weapon.index, canvas)].discardable)
                            {
                                vector.addElement("丢弃装备");
                            }
                            vector.addElement("返回");
                            menuItems = new String[vector.size()];
                            vector.copyInto(menuItems);
                            vector.removeAllElements();
                            // pageLines is not cleared here. drawActionMenu wraps the description
                            // only while it is null, which is how reset() and leaving state 8
                            // leave it.
                            state = 9;
                        }
                    break;
                    
                    case -7:
                        canvas.closeSheet();
                    break;

                }
            break;
            case 8:
                switch (keyCode) {

                    // Left and right step the first shown line by one, wrapping between the first
                    // and last line. They read pageLines.length, so they rely on a paint having
                    // wrapped the text after this state was entered.
                    case -3:
                    case 52:
                        pageIndex--;
                        if (pageIndex < 0) {
                            pageIndex = pageLines.length - 1;
                        }
                        break;
                    case -4:
                    case 54:
                        pageIndex++;
                        if (pageIndex >= pageLines.length) {
                            pageIndex = 0;
                        }
                        break;
                    // Any of these codes returns to the skill list with the same cursor. Clearing
                    // pageLines makes the next description re-wrap.
                    case -7:
                    case -6:
                    case -5:
                    case 53:
                        state = 1;
                        pageLines = null;
                        break;
                }
            break;
            case 9:
                switch (keyCode) {

                // Left and right scroll the description strip one line at a time, as in state 8.
                case -3:
                case 52:
                    pageIndex--;
                    if (pageIndex < 0)
                        pageIndex = pageLines.length - 1;
                    break;

                case -4:
                case 54:
                    pageIndex++;
                    if (pageIndex >= pageLines.length)
                        pageIndex = 0;
                    break;

                case -2:
                case 56:
                    menuCursor++;
                    if (menuCursor >= menuItems.length)
                        menuCursor = 0;
                    break;

                case -1:
                case 50:
                    menuCursor--;
                    if (menuCursor < 0)
                        menuCursor = menuItems.length - 1;
                    break;

                // -7 backs out the same way as the back entry.
                case -7:
                    reset();
                    break;

                case -6:
                case -5:
                case 53:
                    // Entries are compared by their label text, so these strings must equal those
                    // added in state 2.
                    String msg = menuItems[menuCursor];
                    if (msg.equals("返回"))
                        reset();
                    else
                    if (msg.equals("卸下装备"))
                    {
                        // The action runs only while GameScreen.confirmed is true, otherwise a
                        // confirmation prompt is shown. The flag is cleared before acting, so one
                        // confirmation performs one action.
                        if (!GameScreen.confirmed)
                        {
                            GameScreen.showMessage((new StringBuffer("是否确定卸下 ")).append(Weapon.getName(selected, selected.index, canvas)).append(" ?").toString());
                        } else
                        {
                            GameScreen.confirmed = false;
                            int i = Weapon.getSetIndex(selected.index, canvas);
                            // Weapons live in the main weapon slot. Everything else is
                            // found in equipment through indexOfSet on its set index.
                            if (Weapon.isWeapon(selected.index, canvas))
                            {
                                hero.weapon = null;
                            } else
                            {
                                int j = Battler.indexOfSet(hero, i);
                                hero.equipment[j] = null;
                            }
                            // applyAllBuffs runs after the slot is emptied, so it works from the
                            // new equipment.
                            Battler.applyAllBuffs(hero);
                            // The item goes into the bag for its set index. This must happen
                            // before reset(), which nulls selected.
                            GameScreen.getBag(Weapon.getSetIndex(selected.index, canvas)).addElement(selected);
                            reset();
                            GameScreen.showMessage("已经卸下放回行囊", null);
                        }
                    } else
                    if (msg.equals("丢弃装备"))
                    {
                        if (!GameScreen.confirmed)
                        {
                            GameScreen.showMessage((new StringBuffer("是否确定丢弃 ")).append(Weapon.getName(selected, selected.index, canvas)).append(" ?").toString());
                        } else
                        {
                            // Discard follows the unequip path but puts the item in no bag; it is
                            // only removed from its slot.
                            GameScreen.confirmed = false;
                            int i = Weapon.getSetIndex(selected.index, canvas);
                            if (Weapon.isWeapon(selected.index, canvas))
                            {
                                hero.weapon = null;
                            } else
                            {
                                int j = Battler.indexOfSet(hero, i);
                                hero.equipment[j] = null;
                            }
                            Battler.applyAllBuffs(hero);
                            reset();
                            GameScreen.showMessage("已经丢弃", null);
                        }
                    }
                    break;

                }
            break;
        }
    }

    /**
     * Closes the action menu by clearing the menu, the selection and the wrapped text, and returns
     * to the equipment page. cursor is left untouched, so the same row stays highlighted.
     */
    private void reset()
    {
        menuItems = null;
        selected = null;
        pageLines = null;
        state = 2;
    }
    
}
