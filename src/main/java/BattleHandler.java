/*
 * Runs one battle by keeping the player's command input, a queue of pending actions and their
 * playback in step, with all battle state stored on the shared GameScreen object and on GameScreen
 * statics. update() moves the phase from label slide-in to panel slide-in, then command input,
 * panel slide-out and queue playback, and then back to the panel slide-in while the battle goes
 * on. In command input, handleKey and handleSkillListKey choose actions; openTargetSelect,
 * executeSkill, queueSkill and resolveTurn turn them into MapData entries on game.actionQueue.
 * Phase 2 of update() starts one entry at a time, drives the animations, puts reserves in place of
 * defeated units and sets battleResult. paint() draws from the same state and records each unit's
 * drawn size and origin for later use.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Runs the battle screen: drawing, per-update phase logic, key input and building the action
 * queue. Phases used here: 0 label slide-in, 8 panel slide-in, 1 command input, 9 panel slide-out
 * and 2 queue resolution. allyUnits is the left side and enemyUnits the right side. selectedSlot
 * values of lineSize and above address enemyUnits.
 */
public final class BattleHandler {

    /**
     * Most battle state is read and written through this reference; the handler keeps no battle
     * state of its own beyond these two fields.
     */
    GameScreen game;
    /**
     * Used only for canvas width and height: the centre of the command name in paint, and the size
     * and position of the unit list panel.
     */
    GameCanvas resources;

    public BattleHandler(GameScreen game, GameCanvas resources) {
        this.game = game;
        this.resources = resources;
    }

    /**
     * Draws the battle screen. lineSize is a divisor in the row spacing, so it must be
     * positive.
     */
    final void paint(Graphics graphics) {
        // The colour in effect on entry is put back only at the end of the phase 1 command-input
        // path and at the end of drawUnitList; other phases return with the last colour set here.
        int saveColor = graphics.getColor();
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, GameScreen.display.getWidth(), GameScreen.display.getHeight());
        // originY is 135 on screens 300 pixels tall or less and 260 on taller ones. Outside phase
        // 1 on short screens it becomes the full height, less subState while the panel slides in
        // phase 8 or 9, so the rows move with the panel: a height of 240 with subState 30 gives
        // 210.
        int originY = 135;
        if (GameScreen.display.getHeight() > 300) {
            originY = 260;
        }
        if (game.battlePhase != 1) {
            if (GameScreen.display.getHeight() < 300) {
                originY = GameScreen.display.getHeight();
                if (game.battlePhase == 8 || game.battlePhase == 9) {
                    originY = GameScreen.display.getHeight() - game.subState;
                }
            } else {
                originY = 260;
            }
        }
        // Spacing variables
        int xLeftUnity = game.sideMargin;
        // Top of both columns. On short screens it stays at 30; on tall ones it follows originY,
        // so originY 260 gives 20 + 52 = 72. yRightUnities copies it below, so the two columns
        // always share the same rows.
        int yUnitsUnity = 30;
        if (GameScreen.display.getHeight() > 300) {
            yUnitsUnity =  20 + (originY / 5);
        }
        // Row pitch: for originY 135 and lineSize 3 it is 35. For originY 260 it is 76, which
        // is capped to 60.
        int yUnits = (originY / GameScreen.lineSize) - 10;
        if ((yUnits) > 60) {
            yUnits = 60;
        }
        // With two rows or fewer the columns start 30 pixels lower, which partly fills the space
        // that more rows would use.
        if (GameScreen.lineSize <= 2) {
            yUnitsUnity +=30;
        }
        // The right column's anchor mirrors the left one: sideMargin pixels in from the right edge
        // instead of from the left.
        int xRightUnity = GameScreen.display.getWidth() - game.sideMargin;
        int  yRightUnities = yUnitsUnity; 
        // With no map navigator the battle background is centred horizontally at the top;
        // otherwise the navigator's large map is drawn at its own offset behind the units.
        if (MapNavigator.instance == null) {
            graphics.drawImage(game.battleBgImage, (GameScreen.display.getWidth() - game.battleBgImage.getWidth()) / 2, 0, 0);
        } else {
            graphics.drawImage(MapNavigator.instance.getBigMap(), MapNavigator.instance.offsetX, MapNavigator.instance.offsetY, 0);
        }
        // Each frame picks a random case. Cases 0 to 2 set black, white or red; any other value
        // keeps the black set at the top of paint. The whole screen is then filled, so a hit
        // flashes one of those three colours over the background.
        if (game.hitFlash) {
            switch (DrawUtil.randomInt(GameScreen.random, 4)) {
                case 0:
                    graphics.setColor(0x0, 0x0, 0x0);
                   break;
                case 1:
                    graphics.setColor(0xFF, 0xFF, 0xFF);
                    break;
                case 2:
                    graphics.setColor(0xFF, 0x0, 0x0);
                    break;
                default:
                    break;
            }
            graphics.fillRect(0, 0, GameScreen.display.getWidth(), GameScreen.display.getHeight());
        }
        // The selected unit is drawn shifted towards the middle.
        int d = 0;
        Battler k = null;
        // Outside phase 1, k stays null and d stays 0, so no unit is shifted. In phase 1, a left
        // unit moves 20 pixels right and a right unit 20 pixels left, towards the middle of the
        // screen in both cases.
        if (game.battlePhase == 1) {
            if (game.selectedSlot < GameScreen.lineSize) {
               k = game.allyUnits[game.selectedSlot];
                d +=20;
            } else {
                k = game.enemyUnits[game.selectedSlot - GameScreen.lineSize];
                d  -=20;
            }
        }
        // Both branches draw the same units and ultra effects; they differ only in order. While
        // currentUnit is moving or in an ultra attack, the right column is drawn first, so the
        // left column covers it. Otherwise the left column is drawn first. Ultra effects are
        // painted last in both branches, over every sprite.
        if ((game.currentUnit != null) && ((game.currentUnit.state == Battler.MOVE) || (game.currentUnit.state == Battler.ULTRA_ATTACK))) {
            for (int i = 0; i < game.enemyUnits.length; i++) { 
                if (game.enemyUnits[i] != null) {
                    if (game.enemyUnits[i] == k) {
                        // Right-side x is xRightUnity plus the unit's label width minus its
                        // offset. Phase 0 of update lowers each label width to 0 in steps of 10,
                        // so a unit with width 50 starts 50 pixels to the right of its place and
                        // reaches it after five of its updates.
                        Battler.render(game.enemyUnits[i], graphics, Battler.getSpriteSheet(game.enemyUnits[i].index, game), (xRightUnity + d + game.enemyLabelWidths[i]) - game.enemyOffsets[i], yRightUnities + (yUnits * i) + 50, 1);
                    } else {
                        Battler.render(game.enemyUnits[i], graphics, Battler.getSpriteSheet(game.enemyUnits[i].index, game), (xRightUnity + game.enemyLabelWidths[i]) - game.enemyOffsets[i], yRightUnities + (yUnits * i) + 50, 1);
                    }
                    // Index 0 of the frame size goes to areaWidth and index 1 to areaHeight. These
                    // are recorded every frame for the frame just drawn.
                    game.enemyUnits[i].areaWidth = Animation.getSize(Battler.getSpriteSheet(game.enemyUnits[i].index, game), game.enemyUnits[i].frame, game.enemyUnits[i].frameTick)[0];
                    game.enemyUnits[i].areaHeight = Animation.getSize(Battler.getSpriteSheet(game.enemyUnits[i].index, game), game.enemyUnits[i].frame, game.enemyUnits[i].frameTick)[1];
                    // originX leaves out the offsets and d, so it records the unshifted position.
                    game.enemyUnits[i].originX = xRightUnity + game.enemyLabelWidths[i];
                    // originY is 5 pixels above the y passed to render, and like originX it takes
                    // no shift from d or the offsets.
                    game.enemyUnits[i].originY = (yRightUnities + (yUnits * i)) -5 + 50;
                }
            }
            // Left-side x mirrors the right: label width is subtracted and offset added, so
            // shrinking label widths slide the left column in from the left edge.
            for (int i = 0; i < game.allyUnits.length; i++) { 
                if (game.allyUnits[i] != null) {
                    if (game.allyUnits[i] == k) {
                        Battler.render(game.allyUnits[i], graphics, Battler.getSpriteSheet(game.allyUnits[i].index, game), ((xLeftUnity + d) - game.allyLabelWidths[i]) + game.allyOffsets[i], yUnitsUnity + (yUnits * i) + 50, -1);
                    } else {
                        Battler.render(game.allyUnits[i], graphics, Battler.getSpriteSheet(game.allyUnits[i].index, game), (xLeftUnity - game.allyLabelWidths[i]) + game.allyOffsets[i], yUnitsUnity + (yUnits * i) + 50, -1);
                    }
                    game.allyUnits[i].areaWidth = Animation.getSize(Battler.getSpriteSheet(game.allyUnits[i].index, game), game.allyUnits[i].frame, game.allyUnits[i].frameTick)[0];
                    game.allyUnits[i].areaHeight = Animation.getSize(Battler.getSpriteSheet(game.allyUnits[i].index, game), game.allyUnits[i].frame, game.allyUnits[i].frameTick)[1];
                    game.allyUnits[i].originX = xLeftUnity - game.allyLabelWidths[i];
                    game.allyUnits[i].originY = (yUnitsUnity + (yUnits * i)) -5 + 50;
                }
            }
            // currentUnit and chosenUnit are checked separately; each one in ULTRA_ATTACK with a
            // non-null battle gets its effect painted.
            if (game.currentUnit != null && game.currentUnit.state == Battler.ULTRA_ATTACK) {
                if (game.currentUnit.battle != null)
                    game.currentUnit.battle.paint(graphics);
            }
            if (game.chosenUnit != null && game.chosenUnit.state == Battler.ULTRA_ATTACK) {
                if (game.chosenUnit.battle != null)
                    game.chosenUnit.battle.paint(graphics);
            }
        } else {
            // Left column first here, so the right column is drawn over it when the two overlap.
            for (int i = 0; i < game.allyUnits.length; i++) {
                if (game.allyUnits[i] != null) {
                    if (game.allyUnits[i] == k) {
                        Battler.render(game.allyUnits[i], graphics, Battler.getSpriteSheet(game.allyUnits[i].index, game), ((xLeftUnity + d) - game.allyLabelWidths[i]) + game.allyOffsets[i], yUnitsUnity + (yUnits * i) + 50, -1);
                    } else {
                        Battler.render(game.allyUnits[i], graphics, Battler.getSpriteSheet(game.allyUnits[i].index, game), (xLeftUnity - game.allyLabelWidths[i]) + game.allyOffsets[i], yUnitsUnity + (yUnits * i) + 50, -1);
                    }
                    game.allyUnits[i].areaWidth = Animation.getSize(Battler.getSpriteSheet(game.allyUnits[i].index, game), game.allyUnits[i].frame, game.allyUnits[i].frameTick)[0];
                    game.allyUnits[i].areaHeight = Animation.getSize(Battler.getSpriteSheet(game.allyUnits[i].index, game), game.allyUnits[i].frame, game.allyUnits[i].frameTick)[1];
                    game.allyUnits[i].originX = xLeftUnity - game.allyLabelWidths[i];
                    game.allyUnits[i].originY = (yUnitsUnity + (yUnits * i)) -5 + 50;
                }
            }
            for (int i = 0; i < game.enemyUnits.length; i++) { 
                if (game.enemyUnits[i] != null) {
                    if (game.enemyUnits[i] == k) {
                        Battler.render(game.enemyUnits[i], graphics, Battler.getSpriteSheet(game.enemyUnits[i].index, game), (xRightUnity + d + game.enemyLabelWidths[i]) - game.enemyOffsets[i], yRightUnities + (yUnits * i) + 50, 1);
                    } else {
                        Battler.render(game.enemyUnits[i], graphics, Battler.getSpriteSheet(game.enemyUnits[i].index, game), (xRightUnity + game.enemyLabelWidths[i]) - game.enemyOffsets[i], yRightUnities + (yUnits * i) + 50, 1);
                    }
                    game.enemyUnits[i].areaWidth = Animation.getSize(Battler.getSpriteSheet(game.enemyUnits[i].index, game), game.enemyUnits[i].frame, game.enemyUnits[i].frameTick)[0];
                    game.enemyUnits[i].areaHeight = Animation.getSize(Battler.getSpriteSheet(game.enemyUnits[i].index, game), game.enemyUnits[i].frame, game.enemyUnits[i].frameTick)[1];
                    game.enemyUnits[i].originX = xRightUnity + game.enemyLabelWidths[i];
                    game.enemyUnits[i].originY = (yRightUnities + (yUnits * i)) -5 + 50;
                }
            }
            if (game.currentUnit != null && game.currentUnit.state == Battler.ULTRA_ATTACK) {
                if (game.currentUnit.battle != null)
                    game.currentUnit.battle.paint(graphics);
            }
             if (game.chosenUnit != null && game.chosenUnit.state == Battler.ULTRA_ATTACK) {
                if (game.chosenUnit.battle != null)
                    game.chosenUnit.battle.paint(graphics);
            }
        }
        if (game.battlePhase == 1) {
            int xHeads, yHeads = 5;
            xHeads = GameScreen.display.getWidth() - 13;
            DrawUtil.drawTile(GameScreen.display, graphics, game.headsImage, xHeads, yHeads, 13, 13, 1);
            // The icon at the top right is followed, going left, by one avatar per enemyQueue
            // entry at 15-pixel steps. The first countNon avatars use tile 0 and the rest tile 1,
            // by position and not by which entry is visible: with 4 entries and 3 visible, places
            // 0 to 2 get tile 0 and place 3 gets tile 1.
            int listSize = game.enemyQueue.size();
            int  countNon = 0;
            Vector enemyQueue = game.enemyQueue;
            for (int i = 0, size = enemyQueue.size(); i < size; i++) {
                Battler battler = (Battler) enemyQueue.elementAt(i);
                if (battler.visible) {
                    countNon++;
                }
            }
            int count = countNon;
            // j is drawn again for every avatar, so each of the first count avatars is raised by
            // the animTick bob independently with a 1 in count chance per frame. When count is 0,
            // no random call is made.
            for (int i = 0; i < listSize; i++) {
                if (i < count) {
                    int j = DrawUtil.randomInt(GameScreen.random, count);
                    DrawUtil.drawTile(GameScreen.display, graphics, game.avatarImage, (xHeads - (15 * (i+1))), yHeads +((i == j)? (GameScreen.animTick / 3 % 2) : 0), 15, 16, 0);
                } else {
                    DrawUtil.drawTile(GameScreen.display, graphics, game.avatarImage, (xHeads - (15 * (i+1))), yHeads, 15, 16, 1);
                }
            }
            int ladderv = game.selectedSlot;
            // Screen state 88 is target selection. targetEnemies puts the cursor on the right side.
            // This branch returns before the colour restore and the corner buttons.
            if (GameScreen.screenState == 88) {
                // In target selection slotCursor is a local index into the chosen side's array,
                // not a global slot like selectedSlot. The cursor sits 10 pixels above the top
                // half of the target's current frame. Only the right-side cursor bobs, by 0 or 2
                // pixels every 6 ticks.
                if (!game.targetEnemies) {
                    int[] sizes = Animation.getSize(Battler.getSpriteSheet(game.allyUnits[game.slotCursor].index, game), game.allyUnits[game.slotCursor].frame, game.allyUnits[game.slotCursor].frameTick);
                     DrawUtil.drawRegion(graphics, GameScreen.cursorImage, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 0x2, (xLeftUnity + 15) + d, (((yUnitsUnity + (yUnits * game.slotCursor)) + 50) -(sizes[1]/2)) -10, 0);
                    game.drawUnitStatus(graphics, game.allyUnits[game.slotCursor], -1);
               } else {
                    int[] sizes = Animation.getSize(Battler.getSpriteSheet(game.enemyUnits[game.slotCursor].index, game), game.enemyUnits[game.slotCursor].frame, game.enemyUnits[game.slotCursor].frameTick);
                    DrawUtil.drawRegion(graphics, GameScreen.cursorImage, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 0, ((xRightUnity - 15)  - 20) + d - ((GameScreen.animTick / 6 % 2) << 1), (((yRightUnities + (yUnits * game.slotCursor)) + 50) -(sizes[1]/2)) -10, 0);
                    game.drawUnitStatus(graphics, game.enemyUnits[game.slotCursor], 1);
                }
                return;
            }
            // b is the side sign passed to drawUnitStatus: -1 for the left array and 1 for the
            // right, the same signs used as the last render argument and as MapData.rows.
            Battler battler;
            int[] sizes;
            int b;
            if (game.selectedSlot < GameScreen.lineSize) {
                b = -1;
                Animation sheet = Battler.getSpriteSheet(game.allyUnits[game.selectedSlot].index, game);
                battler = game.allyUnits[game.selectedSlot];
                sizes = Animation.getSize(sheet, battler.frame, battler.frameTick);
            } else {
                b = 1;
                Animation sheet = Battler.getSpriteSheet(game.enemyUnits[game.selectedSlot - GameScreen.lineSize].index, game);
                battler = game.enemyUnits[game.selectedSlot - GameScreen.lineSize];
                sizes = Animation.getSize(sheet, battler.frame, battler.frameTick);
            }
            int x, y, z;
            if (ladderv < GameScreen.lineSize) {
                // While no command menu is open the cursor moves by 0 or 2 pixels every 6 ticks:
                // inward on the left, outward on the right. Once a menu opens it holds still,
                // marking the unit in use.
                x = (xLeftUnity + 10) + ((!game.active)? ((GameScreen.animTick / 6 % 2) << 1) : 0);
                y = ((yUnitsUnity + (yUnits * ladderv)) + 50) - (sizes[1]/2) - 10;
                z = 0x2;
            } else {
                x = ((xRightUnity - 15) - 10) - ((!game.active)? ((GameScreen.animTick / 6 % 2) << 1) : 0);
                y = ((yRightUnities + (yUnits * (game.selectedSlot - GameScreen.lineSize))) + 50) -(sizes[1]/2) - 10;
                z = 0;
            }
            DrawUtil.drawRegion(graphics, GameScreen.cursorImage, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), z, x + d, y, 0);
            // The chosen command's name is centred on the canvas in green, and only while a left
            // unit's menu is open, because commandNames is null at all other times.
            if ((game.selectedSlot < GameScreen.lineSize) && game.active) {
                String s = game.commandNames[game.commandIndex];
                Graphics g = graphics;
                int centerX2 = resources.getWidth() / 2;
                int centerY2 = resources.getHeight() / 2;
                if ((GameScreen.animTick / 3 % 2) == 0) {
                    DrawUtil.randomInt(GameScreen.random, 2);
                    DrawUtil.randomInt(GameScreen.random, 2);
                    DrawUtil.randomInt(GameScreen.random, 2);
                    DrawUtil.randomInt(GameScreen.random, 2);
                }
                g.setColor(0x0FF000);
                g.drawString(s, centerX2 - GameCanvas.font.stringWidth(s)/2, centerY2 - GameCanvas.font.getHeight() / 2, 0);
                if (GameScreen.screenState != 88) {
                    // The command button is drawn at the canvas centre; hudX picks the animation
                    // and hudY its frame, and update advances hudY until the last frame.
                    Animation.paint(game.buttonAnim, g, centerX2, centerY2, game.hudX, game.hudY, false);
                }
            }
            game.drawUnitStatus(graphics, battler, b);
            graphics.setColor(saveColor);
            // The arrow beside the cursor only marks a left unit that has not acted and has no
            // blocking status, with its tile switching every 3 ticks. It uses the same x and y as
            // the cursor, moved right by the cursor width.
            if ((!game.active) && ((game.selectedSlot < GameScreen.lineSize)) && !game.allyUnits[game.selectedSlot].finished) {
                if (canAct(game.allyUnits[game.selectedSlot])) {
                    DrawUtil.drawTile(GameScreen.display, graphics, game.arrowImage, ((x + d) + GameScreen.cursorImage.getWidth()), y - 9, 14, 21, (GameScreen.animTick / 3 % 2));
                }
            }    
            // Corner buttons appear only on the normal phase 1 path; target selection returns
            // before reaching this.
            GameScreen.drawCornerButtons(graphics, true, true);
        } else if (game.battlePhase == 8 || game.battlePhase == 9) {
            // In phases 8 and 9 the bottom panel is subState pixels tall. It grows to bottomMargin
            // in phase 8 and shrinks to 0 in phase 9, the same value that lifted originY above.
            GameScreen.drawFrame(graphics, 0, GameScreen.display.getHeight() - game.subState,  GameScreen.display.getWidth(), game.subState, true);
        }
    }

    /**
     * Status types 2 and 4 stop a unit from acting; a null status or any other type lets it act.
     * These are the same two types for which applyStatusEffect only posts a message while turns
     * stay above 1.
     */
    private static boolean canAct(Battler battler) {
        if (battler.status == null) {
            return true;
        }
        if (battler.status.type == 0x2 || battler.status.type == 0x4) {
            return false;
        }
        return true;
    }

    // True when no unit of the side can still act this turn.
    private boolean noneCanAct(Battler[] units) {
        // Null, hidden, finished and blocked units are skipped, so an empty or all-null array also
        // counts as unable to act.
        for (int i = 0; i < units.length; i++) {
            if (units[i] == null || (!units[i].visible) || units[i].finished || (!canAct(units[i]))) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * subState starts at 0 so the panel slides up from nothing. Called after the label slide-in
     * and whenever a drained queue hands control back to command input.
     */
    private void startEntrance() {
        game.battlePhase = 8;
        game.subState = 0;
    }

    /**
     * From command input it starts the slide-out at full panel height and stores 2 in hudWidth,
     * which phase 9 reads as the phase to enter when the panel is gone. From any other phase it
     * goes straight to queue playback.
     */
    final void endPhase(int step) {
        if (game.battlePhase == 1) {
            game.battlePhase = 9;
            game.subState = game.bottomMargin;
            game.hudWidth = 2;
        } else {
            game.battlePhase = 2;
        }
    }

    final void update() {
        // Advance the command button animation until its last frame.
        if (!game.hudVisible) {
            // hudY moves one frame each time an update sees animTick divisible by 3. Once it
            // reaches the frame count it is held on the last frame and hudVisible is set, which
            // lets handleKey accept keys again.
            if ((GameScreen.animTick % 3) == 0) {
                game.hudY++;
            }
            if (game.hudY >= Animation.getFrameCount(game.buttonAnim, game.hudX)) {
                game.hudY = Animation.getFrameCount(game.buttonAnim, game.hudX) - 1;
                game.hudVisible = true;
            }
        }
        // Label widths shrink one unit at a time: only the first nonzero right-side width drops by
        // 10 per update. Left-side widths start only after every right-side width is 0. Right
        // widths {25, 0, 40} take 3 updates for slot 0, then 4 for slot 2.
        if (game.battlePhase == 0) {
            boolean b = true; 
            for (int i = 0; i < game.enemyLabelWidths.length; i++) { 
                if (game.enemyLabelWidths[i] == 0) continue;
                b = false;
                game.enemyLabelWidths[i] -= 10;
                if (game.enemyLabelWidths[i] < 0) {
                    game.enemyLabelWidths[i] = 0;
                }
                break;
            }
             if (b) {
                b = true;
                 for (int i = 0; i < game.allyLabelWidths.length; i++) {
                    if (game.allyLabelWidths[i] == 0) continue;
                    b = false;
                    game.allyLabelWidths[i] -= 10;
                    if (game.allyLabelWidths[i] < 0) {
                        game.allyLabelWidths[i] = 0;
                    }
                    break;
                }
                if (b) {
                    startEntrance();
                }
            }
        } else if (game.battlePhase == 8) {
            // subState grows by 6 per update, so a bottomMargin of 60 takes 10 updates. On arrival
            // the cursor goes to the first left unit that is present, visible and unfinished, or
            // to slot 0 if there is none.
            game.subState += 6;
            if (game.subState >= game.bottomMargin) {
                game.subState = game.bottomMargin;
                game.battlePhase = 1;
                Battler[] battlers = game.allyUnits;
                int q = 0;
                for (int i = 0; i < battlers.length; i++) { 
                    if ((battlers[i] == null) || (!battlers[i].visible) || battlers[i].finished) continue;
                    q = i;
                    break;
                }
                game.selectedSlot = q;
                clearSelection();
                game.hudX = 0;
                // hudY is set to the last frame of animation 0 so the first button shows at rest,
                // with no replay when input opens.
                game.hudY = Animation.getFrameCount(game.buttonAnim, game.hudX) - 1;
            }
        } else if (game.battlePhase == 9) {
                // Shrinks by 6 per update; hudWidth holds the phase to enter next, which endPhase
                // set to 2.
                game.subState -= 6;
                if (game.subState <= 0) {
                    game.subState = 0;
                    game.battlePhase = game.hudWidth;
                }
        }  else if (game.battlePhase == 2) {
            // size is read before any entry is removed, so the branches below use the count from
            // the start of this update. A new entry starts only when both named units are absent
            // or idle and every actor is idle or in ACTION.
            int size = game.actionQueue.size();
            if  ((game.currentUnit == null || game.currentUnit.state == Battler.IDLE) &&
                (game.chosenUnit == null || game.chosenUnit.state == Battler.IDLE)) {
                boolean done = true;
                Battler[] actors = game.actors;
                if (actors != null) {
                    for (int i = 0; i < actors.length; i++) {
                        if (actors[i] != null && actors[i].state != Battler.IDLE && actors[i].state != Battler.ACTION) {
                            done = false;
                            break;
                        }
                    }
                }
                if (done && (game.battlePhase == 2)) {
                    if (size > 0) {
                        // After each action, actionDelay is reset to 15. Queued actions therefore
                        // start at least 15 updates apart.
                        game.actionDelay--;
                        if (game.actionDelay <= 0) {
                            game.actionDelay = 15;
                            // Queue entries reuse MapData fields: frameCount is the action kind
                            // (1, 6 or 7), top the acting or defeated unit, rows the side (-1
                            // left, 1 right), offsetX and offsetY the skill id and level, layers
                            // and bonuses the per-target hp change and effect, and bottom a
                            // reserve unit.
                            MapData tile = (MapData)game.actionQueue.elementAt(0);
                            game.actionQueue.removeElementAt(0);
                            Battler b = tile.top;
                            switch (tile.frameCount) {
                                // Normal attack.
                                    case 1:
                                    // damage is already negative here, set by the code that queued
                                    // the entry, and critical picks which of the two messages is
                                    // posted.
                                    Battler.setMoveState(b, tile.damage, tile.critical, tile.rows);
                                        if (tile.critical) {
                                        game.addPendingMessage(String.valueOf(game.getUnitName(b)) + " \u7206\u51fb\uff01");
                                    } else {
                                        game.addPendingMessage(String.valueOf(game.getUnitName(b)) + " \u8fdb\u884c\u653b\u51fb\uff01");
                                    }
                                    break;
                                // Skill action.
                                    case 6:
                                    // The targets passed are game.actors, so the code that queued
                                    // a skill entry must have set actors to the matching units in
                                    // the same order as layers and bonuses.
                                    Battler.startUltra(b, tile.offsetX, tile.bonuses, tile.offsetY, game.actors);
                                        game.addPendingMessage(String.valueOf(game.getUnitName(b)) + " \u4f7f\u7528\u7279\u6280 " + Battle.getSkillName(tile.offsetX, game));
                                    break;
                                // Unit defeated, with an optional replacement.
                                    case 7:
                                    // A defeat entry puts the unit at rest, names it as current or
                                    // chosen by side and keeps its reserve, which may be null. The
                                    // removal block further down acts once that unit's state
                                    // becomes ACTION.
                                    Battler.setRestState(b, tile.rows);
                                    if (tile.rows == -1) {
                                        game.currentUnit = tile.top;
                                        game.allyReserve = tile.bottom;
                                    } else if (tile.rows == 1) {
                                        game.chosenUnit = tile.top;
                                        game.enemyReserve = tile.bottom;
                                    }
                                    break;
                                    default:
                                    break;
                            } // end switch
                        }
                    } else if (size == 0) {
                        // With the queue empty, battleResult 0 means the battle goes on, 1 means a
                        // win and -1 means a loss.
                        if (game.battleResult == 0) {
                            // resolveTurn returns true when phase 2 must keep running: an enemy
                            // action was queued, or one side has run out of units that can act. It
                            // returns false when player input should resume, and then the panel
                            // slides back in.
                            game.actors = null;
                            if (resolveTurn()) {
                                return;
                            }
                            startEntrance();
                            return;
                        } else if (game.battleResult == 1) {
                            // Win and loss handling runs only once the queue is empty and nothing
                            // is animating, so queued defeats and messages play out first.
                            game.onBattleWon();
                        } else if (game.battleResult == -1) {
                            GameScreen.onBattleLost();
                        }
                    }
                }
            }
            // These updates run on every phase 2 update, whether or not an entry started. The
            // identity checks keep a Battler that is both current and chosen, or also an actor,
            // from being updated twice.
            if (game.currentUnit != null) {
                Battler.update(game.currentUnit);
            }
            if (game.chosenUnit != null) {
                if (game.currentUnit != game.chosenUnit) {
                    Battler.update(game.chosenUnit);
                }
            }
            if (game.actors != null) {
                for (int i = 0; i < game.actors.length; i++) {
                    if ((game.actors[i] != null) && (game.actors[i] != game.currentUnit) && (game.actors[i] != game.chosenUnit)) {
                        Battler.update(game.actors[i]);
                    }
                }
            }

            // A defeated unit is removed and replaced by its reserve if there is one.
            if ((game.currentUnit != null) && (game.currentUnit.state == Battler.ACTION)) {
                // The defeated unit's slot is found, its sprite cache released and the slot
                // emptied before any reserve takes it, so the reserve lands in the same row.
                int side14 = GameScreen.indexOfGeneral(game.currentUnit, true);
                Battler.releaseCache(game.currentUnit.index);
                game.allyUnits[side14] = null;
                boolean replaced = false;
               if (game.allyReserve != null) {
                   game.currentUnit = game.allyReserve;
                    game.allyReserve = null;
                    replaced = true;
                }
                if (replaced) {
                    game.allyUnits[side14] = game.currentUnit;
                     // The new unit's label width is its current frame width plus 30, so a
                     // 40-pixel frame gives 70 and paint draws it that far from its usual x.
                     game.allyLabelWidths[side14] = Animation.getSize(Battler.getSpriteSheet(game.currentUnit.index, game), game.currentUnit.frame, game.currentUnit.frameTick)[0] + 30;
                    Battler.setDefendState(game.currentUnit, -1);
                    game.addPendingMessage(String.valueOf(game.getUnitName(game.currentUnit)) + " \u52a0\u5165\u6218\u6597");
                } else {
                    // With no reserve, currentUnit still points at the removed unit but is reset;
                    // the loss is recorded only when no living left unit remains.
                    Battler.resetState(game.currentUnit);
                    if (!game.hasLivingUnit(true)) {
                        game.battleResult = -1;
                    }
                }
            }
            if ((game.chosenUnit != null) && (game.chosenUnit.state == Battler.ACTION)) {
                // Mirrors the left-side removal, using chosenUnit, enemyReserve and
                // enemyLabelWidths, and records a win instead of a loss.
                int side = GameScreen.indexOfGeneral(game.chosenUnit, false);
                Battler.releaseCache(game.chosenUnit.index);
                game.enemyUnits[side] =  null;
                boolean replaced = false;
                if (game.enemyReserve != null) {
                    game.chosenUnit = game.enemyReserve;
                    game.enemyReserve = null;
                    replaced = true;
                }
                if (replaced) {
                    game.enemyUnits[side] = game.chosenUnit;
                    game.enemyLabelWidths[side] = Animation.getSize(Battler.getSpriteSheet(game.chosenUnit.index, game), game.chosenUnit.frame, game.chosenUnit.frameTick)[0] + 30;
                    Battler.setDefendState(game.chosenUnit, 1);
                    game.addPendingMessage(String.valueOf(game.getUnitName(game.chosenUnit)) + " \u52a0\u5165\u6218\u6597");
                } else {
                    Battler.resetState(game.chosenUnit);
                    if (!game.hasLivingUnit(false)) {
                        game.battleResult = 1;
                    }
                }
            }
            // These checks run on every phase 2 update and overwrite battleResult. The right side
            // is checked last, so if both sides lack flagged units the result is 1.
            if (!game.hasLivingUnit(true)) {
                game.battleResult = -1;
            }
            if (!game.hasLivingUnit(false)) {
                game.battleResult = 1;
            }
        }
                    
        // Runs in every phase. Each idle, unfinished, able unit whose frame indexes a valid action
        // cycles through that action's frames once every 6 ticks: with 4 frames and animTick 30,
        // frameTick is 5 % 4 = 1. Finished or blocked units stay on their last frame.
        for (int i = 0; i < game.allyUnits.length; i++) { 
            // Allies.
            if ((game.allyUnits[i] != null) && (game.allyUnits[i].state == Battler.IDLE) && (!game.allyUnits[i].finished) && (game.allyUnits[i].state == Battler.IDLE) && (canAct(game.allyUnits[i])) && (game.allyUnits[i].frame < Battler.getSpriteSheet(game.allyUnits[i].index, game).actions.length)) {
                game.allyUnits[i].frameTick = (GameScreen.animTick / 6) % Battler.getSpriteSheet(game.allyUnits[i].index, game).actions[game.allyUnits[i].frame].length;
            }
        }
        for (int i = 0; i < game.enemyUnits.length; i++) { 
            // Enemies.
            if ((game.enemyUnits[i] != null) && (game.enemyUnits[i].state == Battler.IDLE) && (!game.enemyUnits[i].finished) && (game.enemyUnits[i].state == Battler.IDLE) && (canAct(game.enemyUnits[i])) && (game.enemyUnits[i].frame < Battler.getSpriteSheet(game.enemyUnits[i].index, game).actions.length)) {
                game.enemyUnits[i].frameTick = (GameScreen.animTick / 6) % Battler.getSpriteSheet(game.enemyUnits[i].index, game).actions[game.enemyUnits[i].frame].length;
            }
        }
    }

    /**
     * commandNames becomes null, which paint only reads while active is true.
     */
    private void clearSelection() {
        // Clearing both unit references stops phase 2 from animating them and stops paint from
        // drawing their ultra effects.
        game.currentUnit = null;
        game.chosenUnit = null;
        game.hudX = 0;
        game.active = false;
        game.commandNames = null;
    }

    final void handleKey(int keyCode) {
        int j = 0;
        // Keys arriving while the button animation replays are dropped, and outside command input
        // or on the enemy's turn nothing is handled.
        if (!game.hudVisible) {
            return;
        }
        if ((game.battlePhase == 1) && game.playerTurn) {
            if (!game.active) {
                // Choose a unit.
                switch (keyCode) {
                    // Escape does nothing while a unit is being chosen; it only closes an open
                    // command menu.
                    case -7:
                        return;

                    // Select - open the command menu
                    case -0x6:
                    case -0x5:
                    case 0x35:
                        // The menu opens only for a left-side slot whose unit has not acted and
                        // has no blocking status; a right-side selection just shows its status.
                        if ((game.selectedSlot < GameScreen.lineSize)  && (!game.allyUnits[game.selectedSlot].finished)) {
                            if (canAct(game.allyUnits[game.selectedSlot])) {
                            game.currentUnit = game.allyUnits[game.selectedSlot];
                            Battler.resetState(game.currentUnit);
                            game.active = true;
                            // The six entries are later matched by their exact text in the confirm
                            // branch, so a change to a string here must be made there as well.
                            game.commandNames = new String[]{"\u666e\u901a\u653b\u51fb", "\u7279\u6280\u653b\u51fb", "\u7269\u54c1\u884c\u56ca", "\u6b66\u5c06\u66ff\u6362", "\u4eba\u7269\u72b6\u6001", "\u9003\u8dd1"};
                            game.commandIndex = 0;
                            }
                        }
                    break;

                    // Switch to the enemy side
                    case -0x4:
                    case 0x36:
                        if (game.selectedSlot < GameScreen.lineSize) {
                            // Crossing sides keeps the row: with lineSize 3, slot 1 becomes 4. If
                            // that right slot is empty, the next-unit step moves on to the next
                            // occupied slot.
                            game.selectedSlot += GameScreen.lineSize;
                            if (game.enemyUnits[game.selectedSlot - GameScreen.lineSize] == null) {
                                this.handleKey(-2);
                            }
                        }
                    break;

                    // Switch to the ally side
                    case -0x3:
                    case 0x34:
                        if (game.selectedSlot >= GameScreen.lineSize) {
                            // The reverse of the crossing above: slot 4 returns to slot 1, and an
                            // empty left slot is skipped in the same way.
                            game.selectedSlot -= GameScreen.lineSize;
                            if (game.allyUnits[game.selectedSlot] == null) {
                                this.handleKey(-2);
                            }
                        }
                    break;

                    // Next unit on the same side
                    case -0x2:
                    case 0x38: {
                        // j is the base of the current side, 0 or lineSize. The slot is made
                        // local, stepped with wraparound past empty slots, and then made global
                        // again. With lineSize 3 and slot 4: local 1 becomes 2; if enemyUnits[2]
                        // is null it wraps to 0, giving slot 3.
                        j = game.selectedSlot >= GameScreen.lineSize ? GameScreen.lineSize : 0;
                        game.selectedSlot -= j;
                        game.selectedSlot++;
                        if (game.selectedSlot >= GameScreen.lineSize) {
                            game.selectedSlot = 0;
                        }
                        Battler[] battlers = j > 0 ? game.enemyUnits : game.allyUnits;
                        while (battlers[game.selectedSlot] == null) {
                            game.selectedSlot++;
                            if (game.selectedSlot >= GameScreen.lineSize) {
                                game.selectedSlot = 0;
                            }
                        }
                        game.selectedSlot += j;
                    break;
                    }

                    // Previous unit on the same side
                    case -0x1:
                    case 0x32: {
                        // Mirror of the next-unit step: with lineSize 3 and slot 3, local 0
                        // becomes -1 and wraps to 2; if enemyUnits[2] is null it moves to 1,
                        // giving slot 4.
                        j = game.selectedSlot >= GameScreen.lineSize ? GameScreen.lineSize : 0;
                        game.selectedSlot -= j;
                        game.selectedSlot--;
                        if (game.selectedSlot < 0) {
                            game.selectedSlot = GameScreen.lineSize - 1;
                        }
                        Battler[] battlers = j > 0 ? game.enemyUnits : game.allyUnits;
                        while (battlers[game.selectedSlot] == null) {
                            game.selectedSlot--;
                            if (game.selectedSlot < 0) {
                                game.selectedSlot = GameScreen.lineSize - 1;
                            }
                        }
                        game.selectedSlot += j;
                        break;
                    }
                    default:
                        break;
                }
            } else {
                // Command menu open
                switch (keyCode) {
                    // Escape - back to unit selection
                    case -0x7:
                        // Closes the menu without queueing anything; the cursor stays on the same
                        // slot.
                        this.clearSelection();
                    break;

                    // Select - confirm command
                    case -0x6:
                    case -0x5:
                    case 0x35:
                        // Commands are told apart by comparing text with the literals that built
                        // commandNames, not by commandIndex.
                        String string = game.commandNames[game.commandIndex];
                        if (string.equals("\u666e\u901a\u653b\u51fb")) {
                            openTargetSelect(0, true);
                        } else if (string.equals("\u9003\u8dd1")) {
                            // The first press only asks, and the flag is cleared before the roll.
                            if (GameScreen.confirmed) {
                                GameScreen.confirmed = false;
                                int roll = DrawUtil.randomInt(GameScreen.random, 100);
                                // Both refusal outcomes end the player's turn: the panel slides
                                // out, every visible left unit is marked as acted, and resolveTurn
                                // then finds none able to act and hands the turn to the other
                                // side.
                                if (game.fixedBattle) {
                                    game.addPendingMessage("\u56fa\u5b9a\u6218\u6597\u4e2d\u4e0d\u80fd\u9003\u8131\uff01");
                                    endPhase(2);
                                    BattleHandler.markActed(game.allyUnits);
                                    resolveTurn();
                                } else if (roll > 50) {
                                    game.addPendingMessage("\u9003\u8dd1\u5931\u8d25!");
                                    endPhase(2);
                                    BattleHandler.markActed(game.allyUnits);
                                    resolveTurn();
                                } else {
                                    // A roll of 50 or below, outside a fixed battle, ends the
                                    // battle at once and queues no actions.
                                    game.endBattle();
                                    game.addPendingMessage("\u9003\u8dd1\u6210\u529f");
                                }
                            } else {
                                GameScreen.showMessage("\u662f\u5426\u786e\u5b9a\u9003\u8dd1\uff1f");
                            }
                        } else if (string.equals("\u7279\u6280\u653b\u51fb")) {
                            // With at least one skill, the skill list opens at its first entry.
                            // Clearing pageLines matches what handleSkillListKey does whenever
                            // listCursor moves.
                            if (game.currentUnit.skillCount <= 0) {
                                GameScreen.showMessage("\u76ee\u524d\u6682\u65e0\u7279\u6280", null);
                            } else {
                                game.listCursor = 0;
                                // Pushes the current screen state as "state@0" so popState can
                                // return to it when the skill screen closes.
                                GameScreen.stateStack.addElement(String.valueOf(GameScreen.screenState) + "@" + 0);
                                MenuScreen.pageLines = null;
                                GameScreen.screenState = 19;
                            }
                        } else if (string.equals("\u7269\u54c1\u884c\u56ca")) {
                            game.openBag();
                        } else if (string.equals("\u4eba\u7269\u72b6\u6001")) {
                           game.openSheet(game.currentUnit);
                        } else if (string.equals("\u6b66\u5c06\u66ff\u6362")) {
                            // With no units in activeUnits the command does nothing; otherwise the
                            // replacement list opens at its first row.
                            if (game.activeUnits.size() > 0) {
                                game.listCursor = 0;
                                GameScreen.stateStack.addElement(String.valueOf(GameScreen.screenState) + "@" + 0);
                                GameScreen.screenState = 17;
                            }
                    }
                    break;

                    // Down or Right - next option.
                    case -0x4:
                    case -0x2:
                    case 0x36:
                    case 0x38:
                        game.commandIndex++;
                        if (game.commandIndex >= game.commandNames.length) {
                            game.commandIndex = 0;
                        }
                        // Restart the button animation.
                        game.hudVisible = false;
                        // hudX 0 to 5 are forward animations and always equal commandIndex after a
                        // forward step; 6 to 11 are backward ones. From a backward id the table
                        // jumps to the forward id of the new index: 8 means index 4, and the next
                        // option is 5.
                        switch (game.hudX) {
                            case 6: 
                                game.hudX = 1;
                            break;
                            case 7: 
                                game.hudX = 0;
                            break;
                            case 8: 
                                game.hudX = 5;
                            break;
                            case 9: 
                                game.hudX = 4;
                            break;
                            case 10: 
                                game.hudX = 3;
                            break;
                            case 11: 
                                game.hudX = 2;
                            break;
                            default:
                                game.hudX++;
                            break;
                        } // end switch
                        if (game.hudX >= 6) {
                            game.hudX = 0;
                        }
                        game.hudY = 0;
                    // animTick is rounded down to a multiple of 3, plus 1: 47 becomes 46. The
                    // replay then advances its first frame two ticks later, however far into a
                    // 3-tick cycle the key arrived.
                    GameScreen.animTick = (GameScreen.animTick / 3) * 3 + 1;
                    break;

                    // Up or Left - previous option
                    case -0x3:
                    case -0x1:
                    case 0x32:
                    case 0x34:
                        game.commandIndex--;
                        if (game.commandIndex < 0) {
                            game.commandIndex = game.commandNames.length - 1;
                        }
                        // Restart the button animation.
                        game.hudVisible = false;
                        // Backward ids follow hudX = 6 + (6 - commandIndex) % 6 for the new index:
                        // index 0 gives 6 and index 5 gives 7. From a forward id the table jumps
                        // there directly, so index 2 stepping back to 1 goes to 11.
                        switch (game.hudX) {
                            case 0: 
                                game.hudX = 7;
                            break;
                            case 1: 
                                game.hudX = 6;
                            break;
                            case 2: 
                                game.hudX = 11;
                            break;
                            case 3: 
                                game.hudX = 10;
                            break;
                            case 4: 
                                game.hudX = 9;
                            break;
                            case 5: 
                                game.hudX = 8;
                            break;
                            default:
                                game.hudX++;
                            break;
                        } // end switch
                        // From a backward id, stepping back adds 1 and wraps 12 to 6, which
                        // matches the formula: index 1 (11) going to index 0 gives 6.
                        if (game.hudX >= 12) {
                            game.hudX = 6;
                        }
                        game.hudY = 0;
                    GameScreen.animTick = (GameScreen.animTick / 3) * 3 + 1;
                    break;
                    default:
                    break;
                } // end switch
            }
        }
    } // end handleKey

    // Opens the target selection screen.
    private void openTargetSelect(int flag, boolean act) {
        // targetEnemies true targets the right side and false the left. attackKind keeps the flag: 0
        // for a normal attack, 1 for a skill.
        game.targetEnemies = act;
        game.attackKind = flag;
        // The current state is pushed as "state@0" so popState can return to the menu; screen
        // state 88 is what paint checks for the target cursor.
        GameScreen.stateStack.addElement(String.valueOf(GameScreen.screenState) + "@" + 0);
        GameScreen.screenState = 88;
        // The cursor starts on the first occupied slot of the chosen side: right slots {null, A,
        // B} give 1.
        game.slotCursor = 0;
        if (game.targetEnemies) {
            while (game.enemyUnits[game.slotCursor] == null) {
                game.slotCursor++;
            }
        } else {
            while (game.allyUnits[game.slotCursor] == null) {
                game.slotCursor++;
            }
        }
    }

    private int calcDamage(int attack, int defense, int attackerRank, int targetSpeed, int targetRank, int skillId, int skillLevel) {
        // The base is attack plus a third of it, less the target's speed plus half of defense;
        // callers here pass the acting unit's own defense. With attack 90, defense 40 and speed
        // 20, the guard is 40 and the base 80.
        int i = targetSpeed + (defense / 2);
        int n;
        if ((n = attack + attack / 3 - i) < 40) {
            n = 30 + DrawUtil.randomInt(GameScreen.random, 30);
        } else {
            n += DrawUtil.randomInt(GameScreen.random, n / 3);
        }
        int rate = Battle.getDamageRate(skillId, game) * skillLevel;
        // A skill bonus of n/10 times rate/10 is added, with rate the skill's damage rate times
        // its level: n 90 and rate 10 give 90 + 9 = 99. Integer division means n below 10 gains
        // nothing.
        return n + n / 10 * rate / 10;
    }

    // Returns {damage, 1 if critical}; damage 0 means the attack was dodged.
    final int[] rollAttack(int attack, int dodge, int critical, int rank, int targetAttack, int targetSpeed, int targetDodge, int targetCritical, int targetRank) {
        int[] jArray = new int[2];
        // The dodge chance is half the target's lead in dodge plus critical, capped at 50. With
        // target dodge 30 and critical 20 against 10 and 10, it is 15, and a roll of 15 or less
        // dodges. A zero or negative lead skips the roll.
        int n7 = targetDodge - dodge + (targetCritical - critical);
        int n8 = n7 / 2;
        if (n8 > 0) {
            if (n8 >= 50) {
                n8 = 50;
            }
            if (DrawUtil.randomInt(GameScreen.random, 100) <= n8) {
                jArray[0] = 0;
                return jArray;
            }
        }
        // Same base as calcDamage but guarded by the target's speed plus half its attack. A base
        // under 40 returns random damage without a critical roll, so the flag stays 0.
        int guard = targetSpeed + (targetAttack / 2);
        n7 = attack + attack / 3 - guard;
        if (n7 < 40) {
            jArray[0] = 30 + DrawUtil.randomInt(GameScreen.random, 30);
            return jArray;
        }
        int n9 = n7 + DrawUtil.randomInt(GameScreen.random, n7 / 3);
        int critDiff = critical - targetCritical;
        // The critical chance is the critical advantage, kept between 10 and 60. A critical
        // doubles the damage.
        int critChance = critDiff;
        if (critDiff < 10) {
            critChance = 10;
        } else if (critDiff > 0x3C) {
            critChance = 0x3C;
        }
        if (DrawUtil.randomInt(GameScreen.random, 100) <= critChance) {
            n9 <<= 1;
            jArray[1] = 1;
        }
        jArray[0] = n9;
        return jArray;
    }

    // Queues the defeat of a unit; returns true when a reserve unit takes its place.
    final boolean queueAction(int rows, Battler top) {
        Battler battler;
        MapData mapData = new MapData();
        // Side -1 looks for a reserve in activeUnits; every other value is treated as the right
        // side and uses enemyQueue. The defeat entry is appended in both cases, with bottom left
        // null when no reserve is found.
        if (rows == -1) {
            battler = GameScreen.findIdleUnit(game.activeUnits, game.allyUnits, game.actionQueue);
            mapData.frameCount = 7;
            mapData.rows = rows;
            mapData.offsetX = -1;
            mapData.offsetY = -1;
            mapData.top = top;
            game.actionQueue.addElement(mapData);
            if (battler != null) {
                mapData.bottom = battler;
                return true;
            }
            return false;
        }
        // The right-side path repeats the left-side one, passing enemyQueue and enemyUnits to
        // findIdleUnit.
        battler = GameScreen.findIdleUnit(game.enemyQueue, game.enemyUnits, game.actionQueue);
        mapData.frameCount = 7;
        mapData.rows = rows;
        mapData.offsetX = -1;
        mapData.offsetY = -1;
        mapData.top = top;
        game.actionQueue.addElement(mapData);
        if (battler != null) {
            mapData.bottom = battler;
            return true;
        }
        return false;
    }

    /**
     * Keeps {activeUnits index, running total} pairs in expRecords. A unit not in activeUnits
     * has index -1, and all such units share one pair.
     */
    final void recordExp(Battler battler, int attack) {
        int n = game.expRecords.size();
        // Each call does a linear scan for a pair with the same index. Pairs {[0,12]} with index 0
        // and 5 more give {[0,17]}; a new index adds a new pair.
        int k = game.activeUnits.indexOf(battler);
        for (int n2 = 0; n2 < n; n2++) {
            int[] jArray = (int[])game.expRecords.elementAt(n2);
            if (jArray[0] != k) continue;
            jArray[1] += attack;
            return;
        }
        int[] jArray = new int[2];
        jArray[0] = k;
        jArray[1] = attack;
        game.expRecords.addElement(jArray);
    }

    /**
     * true packs the present right-side units and false the left side, in slot order, skipping
     * only null slots, not hidden or low-hp units. Positions in the result can differ from slot
     * numbers once a slot is empty.
     */
    private Battler[] getAliveUnits(boolean bl) {
        Battler[] battlerArray;
        if (bl) {
            Vector vector = new Vector();
            for (int i = 0; i < game.enemyUnits.length; i++) {
                if (game.enemyUnits[i] != null) {
                    vector.addElement(game.enemyUnits[i]);
                }
            }
            int n = vector.size();
            battlerArray = new Battler[n];
            for (int j = 0; j < n; j++) {
                battlerArray[j] = (Battler)vector.elementAt(j);
            }
            vector.removeAllElements();
        } else {
            Vector vector = new Vector();
            for (int i = 0; i < game.allyUnits.length; i++) {
                if (game.allyUnits[i] != null) {
                    vector.addElement(game.allyUnits[i]);
                }
            }
            int n = vector.size();
            battlerArray = new Battler[n];
            for (int j = 0; j < n; j++) {
                battlerArray[j] = (Battler)vector.elementAt(j);
            }
            vector.removeAllElements();
        }
        return battlerArray;
    }

    /**
     * Hidden units keep their finished flag, so noneCanAct, which skips them anyway, is not
     * affected by them.
     */
    private static void markActed(Battler[] battlerArray) {
        for (int i = 0; i < battlerArray.length; i++) {
            if ((battlerArray[i] == null) || !battlerArray[i].visible) continue;
            battlerArray[i].finished = true;
        }
    }

    /**
     * Run at each turn change on both sides, so every visible unit can act again on its side's
     * next turn.
     */
    static void clearActed(Battler[] battlerArray) {
        for (int i = 0; i < battlerArray.length; i++) {
            if ((battlerArray[i] == null) || !battlerArray[i].visible) continue;
            battlerArray[i].finished = false;
        }
    }

    /**
     * Queues one skill entry with per-target results computed now; phase 2 only plays them back.
     * targets is read in order, and layers and bonuses use the same positions.
     */
    final void queueSkill(int k, int identifier, Battler top, Battler[] battlerArray) {
        int n6 = top.attack;
        int n7 = top.defense;
        int[] jArray = new int[battlerArray.length];
        Bonus[] statusEffectArray = new Bonus[battlerArray.length];
        MapData mapData = new MapData();
        // Kind 6 with side -1, the left side. The entry is appended before the target loop, so any
        // defeat entries queued in the loop follow it and play after the skill.
        mapData.frameCount = 6;
        mapData.rows = -1;
        mapData.layers = jArray;
        mapData.offsetX = k;
        mapData.offsetY = identifier;
        mapData.top = top;
        game.actionQueue.addElement(mapData);
        // A target whose hp would fall to zero or below gets a defeat entry right away, in target
        // order.
        for (int i = 0; i < battlerArray.length; i++) {
            Battler battler = battlerArray[i];
            int n2 = battler.hp;
            int n4 = battler.speed;
            int n5 = 0;
            int n8 = Battle.getEffectType(k, game);
            Bonus statusEffect4 = new Bonus();
            switch (n8) {
                // Damage
                case 0x0: {
                    // Damage is stored as a negative power and damage on the effect. A target with
                    // hp 50 taking 60 reaches -10 and is queued for defeat.
                    n5 = calcDamage(n6, n7, Battler.getUnitRank(top.index), n4, Battler.getUnitRank(battler.index), k, identifier);
                    statusEffect4.type = n8;
                    statusEffect4.power = n5 * -1;
                    statusEffect4.damage = n5 * -1;
                    if (n2 + statusEffect4.power <= 0) {
                        queueAction(1, battler);
                     }
                break;
                }

                // Recover 
                case 0x1: {
                    // Recovery is a tenth of the target's max hp times the damage rate times the
                    // skill level over 10: max hp 300, rate 4 and level 2 give 30 * 4 * 2 / 10 =
                    // 24.
                    n5 = battler.prevMaxHp / 10 * Battle.getDamageRate(k, game) * identifier / 10;
                    statusEffect4.type = n8;
                    statusEffect4.power = n5;
                statusEffect4.damage = n5;
                break;
                }

                // Status effects, optionally with damage
                case 0x2:
                case 0x3:
                case 0x4:
                case 0x5:
                case 0x6:
                case 0x7:
                case 0x8:
                case 0x9:
                case 0xA:
                case 0xF:
                case 0x10:
                case 0x11:
                case 0x12:
                case 0x13:
                case 0x14: {
                    statusEffect4.type = n8;
                    statusEffect4.turns = Battle.getTurns(k, game);
                    statusEffect4.power = Battle.getPower(k, game);
                    int hitRate = Battle.getHitRate(k, game);
                    // Whether the status lands is decided now against the skill's hit rate, and
                    // stored on the effect for playback.
                    if (DrawUtil.randomInt(GameScreen.random, 100) <= hitRate) {
                        statusEffect4.hit = true;
                    } else {
                        statusEffect4.hit = false;
                    }
                    // Extra damage is applied only when the skill has a positive damage rate;
                    // otherwise n5 stays 0 and no defeat is queued.
                    if (Battle.getDamageRate(k, game) > 0) {
                        n5 = -calcDamage(n6, n7, Battler.getUnitRank(top.index), n4, Battler.getUnitRank(battler.index), k, identifier);
                        statusEffect4.damage = n5;
                        if (n2 + n5 <= 0) {
                            queueAction(1, battler);
                        }
                    }
                    break;
                }
                default:
                break;
            } // end switch
            // Experience is counted for each target, using the value placed in layers for that
            // target.
            recordExp(top, GameScreen.expForHit(top, n5, battler));
            jArray[i] = n5;
            statusEffectArray[i] = statusEffect4;
        }
        mapData.bonuses = statusEffectArray;
        mapData.layers = jArray;
    }

    /**
     * mp is clamped at 0, so a cost larger than the pool empties it without going negative.
     */
    static void reduceStamina(Battler battler, int n) {
        battler.mp -= n;
        if (battler.mp < 0) {
            battler.mp = 0;
        }
    }

    /**
     * The cost comes from the skill id in the selected effects row. When mp covers it, the targets
     * are set, the entry queued, mp reduced, the list closed and the phase ended; otherwise the
     * list closes and a message is shown.
     */
    private void executeSkill(boolean bl) {
        int n2;
        if ((n2 = Battle.getSkillCost(game.currentUnit.effects[game.listCursor][0], game)) <= game.currentUnit.mp) {
            game.actors = getAliveUnits(bl);
            queueSkill(game.currentUnit.effects[game.listCursor][0], game.currentUnit.effects[game.listCursor][1], game.currentUnit, game.actors);
            BattleHandler.reduceStamina(game.currentUnit, n2);
            GameScreen.popState();
            endPhase(2);
        } else {
            GameScreen.popState();
            GameScreen.showMessage("\u6b66\u5c06\u5185\u529b\u4e0d\u591f!", null);
        }
    }

    /**
     * With no skills every key is ignored, including escape, so this list can only be left by
     * having at least one skill.
     */
    final void handleSkillListKey(int keyCode) {
        int cursives = GameScreen.countSkills(game.currentUnit);
        if (cursives <= 0) {
            return;
        }
        switch (keyCode) {
            // Escape - back to previous state
            case -0x7:
                GameScreen.popState();
            break;

            // Select - confirm
            case -0x6:
            case -0x5:
            case 0x35:
                // Target type 0 picks one right-side unit and 2 one left-side unit through target
                // selection, with attack kind 1; types 1 and 3 hit the whole right or left side at
                // once.
                switch (Battle.getTargetType(game.currentUnit.effects[game.listCursor][0], game)) {
                    case 0:
                        openTargetSelect(1, true);
                    break;

                    case 1: 
                        executeSkill(true);
                    break;

                    case 2: 
                        openTargetSelect(1, false);
                    break;

                    case 3: 
                        executeSkill(false);
                    break;

                    default:
                    break;
                } // end switch
            break;

            // Right - next page
            case -0x4:
            case 0x36:
                // Pages wrap: with 3 page lines, index 2 goes to 0. pageLines must already hold
                // the current skill's pages, since stepping the skill cursor clears it.
                if (++MenuScreen.pageIndex >= MenuScreen.pageLines.length) {
                    MenuScreen.pageIndex = 0;
                }
            break;

            // Left - previous page
            case -0x3:
            case 0x34:
                if (--MenuScreen.pageIndex < 0) {
                    MenuScreen.pageIndex = MenuScreen.pageLines.length - 1;
                }
            break;

            // Next skill
            case -0x2:
            case 0x38:
                // Moving the skill cursor clears pageLines so the description for the new skill is
                // laid out again; the cursor wraps at both ends.
                game.listCursor++;
                MenuScreen.pageLines = null;
                if (game.listCursor >= cursives) {
                    game.listCursor = 0;
                }
            break;

            // Previous skill
            case -0x1:
            case 0x32:
                game.listCursor--;
                MenuScreen.pageLines = null;
                if (game.listCursor < 0) {
                    game.listCursor = cursives - 1;
                }
            break;

            default:
            break;
        } // end switch
    }

    /**
     * Keeps the lowest hp and, on a tie, the earlier slot; all-null input returns null.
     */
    private Battler findWeakest(Battler[] battlerArray) {
        Battler battler = null;
        for (int i = 0; i < battlerArray.length; i++) {
            if (battlerArray[i] == null) continue;
            battler = battler == null ? battlerArray[i] : (battler.hp <= battlerArray[i].hp ? battler : battlerArray[i]);
        }
        return battler;
    }

    private boolean resolveTurn() {
        // On the player's turn, once no left unit can act, the turn passes: both sides' finished
        // flags are cleared and left-side effects and statuses count down. The true result keeps
        // phase 2 running, so the next call plays the enemy's turn.
        if (game.playerTurn) {
            if (noneCanAct(game.allyUnits)) {
                game.playerTurn = false;
                BattleHandler.clearActed(game.allyUnits);
                BattleHandler.clearActed(game.enemyUnits);
                // An effect that runs out is dropped before applyAllBuffs recomputes stats. A
                // status is counted down before it applies, so a 3-turn status acts at 2, 1 and 0
                // and is then removed.
                for (int n2 = 0; n2 < game.allyUnits.length; n2++) {
                    if (game.allyUnits[n2] != null) {
                        if (game.allyUnits[n2].effect != null) {
                            game.allyUnits[n2].effect.turns--;
                            if (game.allyUnits[n2].effect.turns <= 0) {
                                game.allyUnits[n2].effect = null;
                                Battler.applyAllBuffs(game.allyUnits[n2]);
                            }
                        }
                        if (game.allyUnits[n2].status != null) {
                            game.allyUnits[n2].status.turns--;
                            this.applyStatusEffect(game.allyUnits[n2], game.allyUnits[n2].status);
                            if (game.allyUnits[n2].status.turns <= 0) {
                                game.allyUnits[n2].status = null;
                            }
                        }
                    }
                }
                return true;
            }
            return false;
        }
        // When no right unit can act, its effects count down the same way. The player's turn
        // resumes only if some left unit can act; otherwise it stays with the enemy and phase 2
        // continues.
        if (noneCanAct(game.enemyUnits)) {
            BattleHandler.clearActed(game.allyUnits);
            BattleHandler.clearActed(game.enemyUnits);
            for (int n = 0; n < game.enemyUnits.length; n++) {
                if (game.enemyUnits[n] != null) {
                    if (game.enemyUnits[n].effect != null) {
                        game.enemyUnits[n].effect.turns--;
                        if (game.enemyUnits[n].effect.turns <= 0) {
                            game.enemyUnits[n].effect = null;
                            Battler.applyAllBuffs(game.enemyUnits[n]);
                        }
                    }
                    if (game.enemyUnits[n].status != null) {
                        game.enemyUnits[n].status.turns--;
                        this.applyStatusEffect(game.enemyUnits[n], game.enemyUnits[n].status);
                        if (game.enemyUnits[n].status.turns <= 0) {
                            game.enemyUnits[n].status = null;
                        }
                    }
                }
            }
            if (!noneCanAct(game.allyUnits)) {
                game.playerTurn = true;
                return false;
            }
            game.playerTurn = false;
            return true;
        }
        // Enemy turn: the target is a random ally or the weakest one.
        Battler target = null;
        // A coin flip picks either a random occupied left slot, redrawing while the slot is empty,
        // or the left unit with the lowest hp.
        if (DrawUtil.randomInt(GameScreen.random, 2) != 0) {
            while (target == null) {
                target = game.allyUnits[DrawUtil.randomInt(GameScreen.random, game.allyUnits.length)];
            }
        } else {
            target = this.findWeakest(game.allyUnits);
        }
        game.currentUnit = target;
        // The attacker is the first enemy that can still act, else the first enemy.
        Battler[] enemies = game.enemyUnits;
        // noneCanAct returns false when some unit can still act, so the search for a ready
        // attacker runs only in that case. The fallback is the first right unit that is present.
        int attackerIndex = -1;
        if (!noneCanAct(enemies)) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null && !enemies[i].finished && canAct(enemies[i])) {
                    attackerIndex = i;
                    break;
                }
            }
        }
        if (attackerIndex == -1) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    attackerIndex = i;
                    break;
                }
            }
        }
        // currentUnit is now the target and chosenUnit the attacker; the stats below are read from
        // those two.
        game.chosenUnit = enemies[attackerIndex];
        int targetAttack = game.currentUnit.attack;
        int targetSpeed = game.currentUnit.speed;
        int targetDodge = game.currentUnit.dodge;
        int targetCritical = game.currentUnit.critical;
        int targetRank = Battler.getUnitRank(game.currentUnit.index);
        int attack = game.chosenUnit.attack;
        int dodge = game.chosenUnit.dodge;
        int critical = game.chosenUnit.critical;
        int defense = game.chosenUnit.defense;
        MapData mapData = new MapData();
        int definitely = 0;
        // Chance of a normal attack instead of a skill (40-75%).
        int n = 50 + (attack - defense) / 5;
        if (n < 40) {
            n = 40;
        } else if (n > 75) {
            n = 75;
        }
        // With attack 120 and defense 60, n is 62, and a normal attack happens when the roll plus
        // 1 is below 62.
        boolean bool3 = DrawUtil.randomInt(GameScreen.random, 100) + 1 < n;
        // Without skills, always attack normally.
        if (game.chosenUnit.skillCount <= 0) {
            bool3 = true;
        }
        // A normal attack is a kind 1 entry with side 1 and no skill; a dodged attack queues
        // damage 0.
        if (bool3) {
            int[] jArray = rollAttack(attack, dodge, critical, Battler.getUnitRank(game.chosenUnit.index), targetAttack, targetSpeed, targetDodge, targetCritical, Battler.getUnitRank(game.currentUnit.index));
            int moveTeam = jArray[0];
            // critical is set from the roll, and the update step uses it to choose the message
            // for a normal attack.
            mapData.critical = jArray[1] != 0;
            mapData.frameCount = 1;
            mapData.rows = 1;
            mapData.damage = moveTeam * -1;
            mapData.offsetX = -1;
            mapData.offsetY = -1;
            mapData.top = game.chosenUnit;
            game.actionQueue.addElement(mapData);
        } else {
            // A random skill is picked from the first skillCount rows of effects, and its target
            // and effect types choose the entry built below. Pairs not listed here queue nothing.
            int n2 = DrawUtil.randomInt(GameScreen.random, game.chosenUnit.skillCount);
            int skillId = game.chosenUnit.effects[n2][0];
            int targetType = Battle.getTargetType(skillId, game);
            int effectType = Battle.getEffectType(skillId, game);
            switch (effectType) {
                case 0:
                    switch (targetType) {
                        // Single-target damage hits the target chosen above. actors is set to that
                        // one unit so the defeat check below reads the matching hp.
                        case 0: {
                            int dmg = calcDamage(attack, defense, Battler.getUnitRank(game.chosenUnit.index), targetSpeed, targetRank, game.chosenUnit.effects[n2][0], game.chosenUnit.effects[n2][1]);
                            game.actors = new Battler[1];
                            game.actors[0] = game.currentUnit;
                            mapData.frameCount = 6;
                            mapData.rows = 1;
                            mapData.damage = dmg;
                            int[] damageArray = new int[1];
                            damageArray[0] = dmg * -1;
                            mapData.layers = damageArray;
                            Bonus[] statusEffectArray = new Bonus[1];
                            Bonus bonus = new Bonus();
                            bonus.damage = dmg * -1;
                            bonus.power = dmg * -1;
                            bonus.type = effectType;
                            statusEffectArray[0] = bonus;
                            mapData.bonuses = statusEffectArray;
                            mapData.offsetX = game.chosenUnit.effects[n2][0];
                            mapData.offsetY = game.chosenUnit.effects[n2][1];
                            mapData.top = game.chosenUnit;
                            game.actionQueue.addElement(mapData);
                            break;
                        }
                        // Whole-side damage hits every present left unit, with damage from each
                        // unit's own speed.
                        case 1: {
                            game.actors = getAliveUnits(false);
                            int[] jArray = new int[game.actors.length];
                            Bonus[] statusEffectArray = new Bonus[game.actors.length];
                            for (int i = 0; i < game.actors.length; i++) {
                                int dmg = calcDamage(attack, defense, Battler.getUnitRank(game.chosenUnit.index), game.actors[i].speed, Battler.getUnitRank(game.actors[i].index), game.chosenUnit.effects[n2][0], game.chosenUnit.effects[n2][1]);
                                jArray[i] = dmg * -1;
                                Bonus s = new Bonus();
                                s.type = effectType;
                                s.damage = dmg * -1;
                                s.power = dmg * -1;
                                statusEffectArray[i] = s;
                            }
                            mapData.frameCount = 6;
                            mapData.rows = 1;
                            mapData.layers = jArray;
                            mapData.bonuses = statusEffectArray;
                            mapData.offsetX = game.chosenUnit.effects[n2][0];
                            mapData.offsetY = game.chosenUnit.effects[n2][1];
                            mapData.top = game.chosenUnit;
                            game.actionQueue.addElement(mapData);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (targetType) {
                        // A single heal goes to the right unit with the lowest hp: a tenth of its
                        // max hp times the skill's power and level over 10.
                        case 2: {
                            game.actors = new Battler[1];
                            game.actors[0] = this.findWeakest(game.enemyUnits);
                            Bonus[] statusEffectArray = new Bonus[1];
                            Bonus bonus = new Bonus();
                            bonus.power = game.actors[0].prevMaxHp / 10 * Battle.getPower(game.chosenUnit.effects[n2][0], game)
                                    * game.chosenUnit.effects[n2][1] / 10;
                            bonus.damage = bonus.power;
                            bonus.type = effectType;
                            statusEffectArray[0] = bonus;
                            int[] jArray = new int[1];
                            jArray[0] = bonus.power;
                            mapData.layers = jArray;
                            mapData.bonuses = statusEffectArray;
                            mapData.frameCount = 6;
                            mapData.rows = 1;
                            mapData.offsetX = game.chosenUnit.effects[n2][0];
                            mapData.offsetY = game.chosenUnit.effects[n2][1];
                            mapData.top = game.chosenUnit;
                            game.actionQueue.addElement(mapData);
                            break;
                        }
                        // A whole-side heal covers every present right unit, with layers left at 0
                        // so the defeat check below never fires for them.
                        case 3: {
                            game.actors = getAliveUnits(true);
                            int[] jArray = new int[game.actors.length];
                            Bonus[] statusEffectArray = new Bonus[game.actors.length];
                            for (int i = 0; i < game.actors.length; i++) {
                                jArray[i] = 0;
                                Bonus s = new Bonus();
                                s.type = effectType;
                                s.power = game.actors[i].prevMaxHp / 10 * Battle.getPower(game.chosenUnit.effects[n2][0], game) * game.chosenUnit.effects[n2][1]
                                        / 10;
                                s.damage = s.power;
                                statusEffectArray[i] = s;
                                statusEffectArray[i].power = 100;
                            }
                            mapData.frameCount = 6;
                            mapData.rows = 1;
                            mapData.layers = jArray;
                            mapData.bonuses = statusEffectArray;
                            mapData.offsetX = game.chosenUnit.effects[n2][0];
                            mapData.offsetY = game.chosenUnit.effects[n2][1];
                            mapData.top = game.chosenUnit;
                            game.actionQueue.addElement(mapData);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                    switch (targetType) {
                        // A single status hit: extra damage only with a positive damage rate,
                        // while turns, power and whether it lands are fixed now, as in queueSkill.
                        case 0: {
                            game.actors = new Battler[1];
                            game.actors[0] = game.currentUnit;
                            mapData.frameCount = 6;
                            mapData.rows = 1;
                            if (Battle.getDamageRate(game.chosenUnit.effects[n2][0], game) > 0) {
                                definitely = calcDamage(attack, defense, Battler.getUnitRank(game.chosenUnit.index), targetSpeed, targetRank, game.chosenUnit.effects[n2][0], game.chosenUnit.effects[n2][1]);
                            }
                            mapData.damage = definitely * -1;
                            int[] jArray = new int[1];
                            jArray[0] = definitely * -1;
                            mapData.layers = jArray;
                            Bonus[] statusEffectArray = new Bonus[1];
                            Bonus bonus = new Bonus();
                            bonus.damage = mapData.damage;
                            bonus.power = Battle.getPower(game.chosenUnit.effects[n2][0], game);
                            bonus.type = effectType;
                            bonus.turns = Battle.getTurns(game.chosenUnit.effects[n2][0], game);
                            int hitRate = Battle.getHitRate(game.chosenUnit.effects[n2][0], game);
                            if (DrawUtil.randomInt(GameScreen.random, 100) <= hitRate) {
                                bonus.hit = true;
                            } else {
                                bonus.hit = false;
                            }
                            statusEffectArray[0] = bonus;
                            mapData.bonuses = statusEffectArray;
                            mapData.offsetX = game.chosenUnit.effects[n2][0];
                            mapData.offsetY = game.chosenUnit.effects[n2][1];
                            mapData.top = game.chosenUnit;
                            game.actionQueue.addElement(mapData);
                            break;
                        }
                        // A whole-side status hit rolls hit and damage separately for each left
                        // unit.
                        case 1: {
                            game.actors = getAliveUnits(false);
                            int[] jArray = new int[game.actors.length];
                            Bonus[] statusEffectArray = new Bonus[game.actors.length];
                            for (int i = 0; i < game.actors.length; i++) {
                                if (Battle.getDamageRate(game.chosenUnit.effects[n2][0], game) > 0) {
                                    definitely = calcDamage(attack, defense, Battler.getUnitRank(game.chosenUnit.index), game.actors[i].speed, Battler.getUnitRank(game.actors[i].index),
                                            game.chosenUnit.effects[n2][0], game.chosenUnit.effects[n2][1]);
                                }
                                jArray[i] = definitely * -1;
                                Bonus s = new Bonus();
                                s.damage = definitely * -1;
                                s.power = Battle.getPower(game.chosenUnit.effects[n2][0], game);
                                s.type = effectType;
                                s.turns = Battle.getTurns(game.chosenUnit.effects[n2][0], game);
                                int hitRate = Battle.getHitRate(game.chosenUnit.effects[n2][0], game);
                                if (DrawUtil.randomInt(GameScreen.random, 100) <= hitRate) {
                                    s.hit = true;
                                } else {
                                    s.hit = false;
                                }
                                statusEffectArray[i] = s;
                            }
                            mapData.frameCount = 6;
                            mapData.rows = 1;
                            mapData.layers = jArray;
                            mapData.bonuses = statusEffectArray;
                            mapData.offsetX = game.chosenUnit.effects[n2][0];
                            mapData.offsetY = game.chosenUnit.effects[n2][1];
                            mapData.top = game.chosenUnit;
                            game.actionQueue.addElement(mapData);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        // Queue the defeat of every target whose hp drops to zero.
        MapData queued = mapData;
        // The loop runs once per target, or once when layers is null. A normal attack checks the
        // target's hp plus damage: hp 40 and damage -45 give -5, which queues the defeat.
        n = 1;
        if (queued.layers != null && queued.layers.length > 0) {
            n = queued.layers.length;
        }
        for (int n2 = 0; n2 < n; n2++) {
            if (queued.layers == null) {
                definitely = game.currentUnit.hp + queued.damage;
                queued = null;
                if (definitely <= 0) {
                    queueAction(-1, game.currentUnit);
                }
            } else {
                // actors and layers share positions here because both were built from the same
                // array.
                definitely = game.actors[n2].hp + queued.layers[n2];
                if (definitely <= 0) {
                    queueAction(-1, game.actors[n2]);
                }
            }
        }
        // Always true, so phase 2 keeps running and plays the entry queued here, or reaches the
        // next turn check when none was queued.
        return true;
    }

    /**
     * Runs once per turn for each unit holding a status, after its turns have been counted down.
     */
    private void applyStatusEffect(Battler battler, Bonus statusEffect) {
        int n2;
        switch (statusEffect.type) {
            case 3: 
                // Drain is a tenth of max hp times power over 10: max hp 200 and power 5 take 10.
                // hp never falls below 1, so a status can never defeat a unit.
                n2 = battler.prevMaxHp / 10 * statusEffect.power / 10;
                battler.hp -= n2;
                if (battler.hp <= 0) {
                    battler.hp = 1;
                }
                game.addPendingMessage(String.valueOf(game.getUnitName(battler)) + "\u4e2d\u6bd2\u4e2d\uff0c\u53d7\u5230\u4f24\u5bb3" + n2);
            break;

            case 5: 
                n2 = battler.prevMaxHp / 10 * statusEffect.power / 10;
                battler.hp -= n2;
                if (battler.hp <= 0) {
                    battler.hp = 1;
                }
                game.addPendingMessage(String.valueOf(game.getUnitName(battler)) + "\u71c3\u70e7\u4e2d\uff0c\u53d7\u5230\u4f24\u5bb3" + n2);
            break;

            case 6: 
                // Healing uses the same formula and is capped at max hp.
                n2 = battler.prevMaxHp / 10 * statusEffect.power / 10;
                battler.hp += n2;
                if (battler.hp > battler.prevMaxHp) {
                    battler.hp = battler.prevMaxHp;
                }
                game.addPendingMessage(String.valueOf(game.getUnitName(battler)) + "\u6062\u590d\u4f53\u529b" + n2);
            break;

            case 2: 
                // Types 2 and 4 change no stats here; their effect is that canAct blocks the unit.
                // The message appears only while more than one turn remains.
                if (statusEffect.turns <= 1) break;
                game.addPendingMessage(String.valueOf(game.getUnitName(battler)) + "\u7ee7\u7eed\u7761\u7720\u4e2d");
            break;

            case 4: 
                if (statusEffect.turns <= 1) break;
                game.addPendingMessage(String.valueOf(game.getUnitName(battler)) + "\u7ee7\u7eed\u51b0\u51bb\u4e2d");
            break;

            default:
            break;
        } // end switch
    }

    // Draws the scrollable unit list panel.
    final void drawUnitList(Graphics graphics) {
        // The panel is canvas width less 20, centred across and 80 pixels tall, centred down.
        int saveColor = graphics.getColor(), width, identifier;
        graphics.setColor(0xFFFFFF);
        int size = game.activeUnits.size();
        width = resources.getWidth() - 20;
        identifier = (resources.getWidth() - width) / 2;
        int xUnitsUnity = (resources.getHeight() - 80) / 2;
        GameScreen.drawFrame(graphics, identifier, xUnitsUnity, width, 80, true);
        if (size > 0) {
            int i, j;
            int lineH = GameCanvas.font.getHeight();
            // vis is the number of rows that fit in 80 pixels: a line height of 16 gives 5.
            int vis = 80 / lineH;
            // The window starts at the top until the cursor passes the last visible row; after
            // that the cursor stays on the bottom row. With vis 5, cursor 7 and 10 units, rows 3
            // to 7 are shown.
            if (game.listCursor < vis) {
                i = 0;
                j = (0 + vis) < size ? (0 + vis) : size;
            } else {
                i = game.listCursor - (vis - 1);
                j = (i + vis) < size ? (i + vis) : size;
            }
            int dy = xUnitsUnity + 3;
            for (int u = i; u < j; u++) {
                Battler s = (Battler)game.activeUnits.elementAt(u);
                    // The cursor sits left of its row and moves 3 pixels every 6 ticks.
                    if (game.listCursor == u) {
                        graphics.drawImage(GameScreen.cursorImage, identifier + (GameScreen.animTick / 6) % 2 * 3, dy + ((lineH - GameScreen.cursorImage.getHeight()) / 2), 0);
                    }
                String message = String.valueOf(game.getUnitName(s)) + " LV:" + s.level;
                // Units that canStepIn rejects are drawn in grey, but they stay in the list and
                // can still be selected.
                if (game.canStepIn(s)) {
                        graphics.setColor(0xFFFFFF);
                    } else {
                        graphics.setColor(200, 200, 200);
                    }
                    graphics.drawString(message, identifier + 18, dy, 0);
                    dy += lineH;
            }
            // Scroll arrows appear above the panel when rows are hidden above, and below it when
            // rows are hidden below; both bob by 2 pixels.
            if (i > 0) {
                DrawUtil.drawTile(GameScreen.display, graphics, GameScreen.scrollArrowImage, ((resources.getWidth() - 10) - 4) >> 1, (xUnitsUnity - 6) - ((GameScreen.animTick / 6) % 2 << 1), 10, 7, 0);
            }
            if (j < size) {
                DrawUtil.drawTile(GameScreen.display, graphics, GameScreen.scrollArrowImage, ((resources.getWidth() - 10) - 4) >> 1, (xUnitsUnity + 0x50) - ((GameScreen.animTick / 6) % 2 << 1), 10, 7, 1);
            }
        } else {
            // An empty list shows a single centred string in place of rows.
            String message = "\u65e0";
            graphics.drawString(message, identifier + (width - GameCanvas.font.stringWidth(message) >> 1), xUnitsUnity + 20, 0);
        }
        graphics.setColor(saveColor);
        GameScreen.drawCornerButtons(graphics, true, true);
    } // end drawUnitList

}
