/*
 * Shows a scrolling world map with point icons, a cursor or walking actor, and info boxes for the
 * point under that position; in travel mode, confirming a point loads that point's scene. show()
 * frees the game screen's images, builds the single instance only when none exists, saves the
 * actor's facing and sets screenState to 72. Key presses and update() move posX/posY, then
 * scrollTo() turns that position into draw offsets and selectAt() picks the point under it. exit()
 * and the confirmed-travel branch both release the instance and restore the saved screen state and
 * facing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapNavigator {
    //call "release()" to drop the images and the instance
    static MapPoint[] mapPoints;
    /**
     * Set by show() only while null; release() and exit() clear it.
     */
    static MapNavigator instance;
    private static GameScreen gameScreen;
    private Image bigMap;
    private Image pointIcon;

    /**
     * Where the actor stands in view mode: set to the focused point and left unchanged by key
     * moves.
     */
    private int anchorX = 0;   
    private int anchorY = 0; 
    private int pendingMove = 0; 
    private boolean moved = false; 
    private int[][] frames = null; 
    int offsetX = 0; //map draw offset x
    int offsetY = 0; //map draw offset y

    private static int selectedIndex = 0; //point under the cursor, -1:none
    static int mode = 0; //0:view, 1:travel
    private int delay = -1; //frames until the map closes, -1:none
    /**
     * screenState put back when the map closes or travel starts.
     */
    private static int savedScreen = -1;
    /**
     * Half the screen size, set in focusPoint() before scrollTo() reads it.
     */
    private int centerX; 
    private int centerY; 
    /**
     * Cursor position (view mode) or actor position (travel mode) in big-map pixels, kept by key
     * handling between 0 and the map size minus 15.
     */
    private int posX;
    private int posY; 
    /**
     * While either target is not -1, update() walks the position toward it and keyPressed()
     * ignores every key but -6.
     */
    private int targetX = -1; //target X, -1=arrived
    private int targetY = -1; //target Y, -1=arrived
    /**
     * focusPoint() sets this to 6 in view mode and 1 in travel mode.
     */
    private int step = 4; //the distance of each step
    /**
     * The actor's area.count captured by show(), written back when the map closes.
     */
    private static int savedDirection;

    /**
     * Tests a 16 by 16 box starting 8 pixels left of (x, y) against each point's 10 by 10 box; the
     * first match in array order wins, otherwise the result stays -1.
     */
    private static void selectAt(int x, int y) {
        selectedIndex = -1;
        for (int index = 0; index < mapPoints.length; index++) {
            if (GameScreen.intersects(x - 8,y, 16, 16, mapPoints[index].mapX, mapPoints[index].mapY, 10, 10)) {
                selectedIndex = index;
                return;
            }
        }
    }

    /**
     * Puts both cursor and anchor on the given point and scrolls it to the screen center;
     * centerX/centerY must be set before scrollTo() runs. The final selectAt() may pick an earlier
     * point whose box also overlaps.
     */
    private void focusPoint(int index) {
        pendingMove = 0;
        step = 6;
        if (mode == 1) {
            step = 1;
        }
        MapNavigator.selectedIndex = index;
        centerX = GameScreen.display.getWidth() / 2;
        centerY = GameScreen.display.getHeight() / 2;
        int selected = MapNavigator.selectedIndex;
        posX = mapPoints[selected].mapX;
        posY = mapPoints[selected].mapY;
        scrollTo(posX, posY);
        anchorX = posX;
        anchorY = posY;
        moved = false;
        selectAt(posX, posY);
    }

    private MapNavigator(GameScreen screen, int index, int ignored1, int mode, int ignored2, int savedState) {
        MapNavigator.savedScreen = savedState;
        MapNavigator.gameScreen = screen;
        pointIcon = DrawUtil.loadImage(pointIcon, "/mappoint.png");
        MapNavigator.mode = mode;
        step = 6;
        delay = -1;
        // The subtraction binds before >>, so this is (screen width - map width) / 2; e.g. screen
        // 240 and map 480 give -120. focusPoint() then overwrites both offsets through scrollTo().
        offsetX = GameScreen.display.getWidth() - getBigMap().getWidth() >> 1;
        offsetY = GameScreen.display.getHeight() - getBigMap().getHeight() >> 1;
        MapNavigator.selectedIndex = index;
        focusPoint(index);
    }

    /**
     * Picks the offset that draws (x, y) at the screen center, clamped so the map does not scroll
     * past its edges. Example with screen 240 (centerX 120) and map 480: x 300 gives 180, below
     * the limit 240, so offsetX is -180; x 100 gives -20, clamped to 0; x 400 gives 280, clamped
     * to -240.
     */
    private void scrollTo(int x, int y) {
        offsetX = x - centerX;
        if (offsetX <= 0) {
            offsetX = 0;
        } else if (offsetX >= getBigMap().getWidth() - GameScreen.display.getWidth()) {
            offsetX = -1 * (getBigMap().getWidth() - GameScreen.display.getWidth());
        } else {
            offsetX = -offsetX;
        }
        offsetY = y - centerY;
        if (offsetY <= 0) {
            offsetY = 0;
        } else if (offsetY >= getBigMap().getHeight() - GameScreen.display.getHeight()) {
            offsetY = -(getBigMap().getHeight() - GameScreen.display.getHeight());
        } else {
            offsetY = -offsetY;
        }
    }

    private static void drawActor(Graphics graphics, int x, int y) {
        Animation.paint(gameScreen.getActorSprite(gameScreen.area), graphics, x, y, gameScreen.area.frame, gameScreen.area.wait, DrawUtil.isFlipped(gameScreen.area.count));
    }

    /**
     * Loads lazily, so after release() the next call loads the image again.
     */
    final Image getBigMap() {
        if (bigMap == null) {
            bigMap = DrawUtil.loadImage(bigMap, "/bigmap.png");
        }
        return bigMap;
    }

    final void paint(Graphics graphics) {
        int color = graphics.getColor();
        graphics.drawImage(getBigMap(), offsetX, offsetY, 0);
        for (int index = 0; index < MapNavigator.mapPoints.length; index++) {
            int mapX = MapNavigator.mapPoints[index].mapX;
            int mapY = MapNavigator.mapPoints[index].mapY;
            // Screen position is map position minus scroll distance; icons may lie up to 10 pixels
            // past the right or bottom edge but not past the left or top.
            int x = mapX - Math.abs(offsetX);
            int y = mapY - Math.abs(offsetY);
            if (x >= 0 && x < GameScreen.display.getWidth() + 10 && y >= 0 && y < GameScreen.display.getHeight() + 10) {
                graphics.drawImage(pointIcon, x, y, 0);
            }
        }
        if (mode == 0) {
            drawActor(graphics, anchorX - Math.abs(offsetX) + 5, anchorY - Math.abs(offsetY) + 10);
            int x = posX - Math.abs(offsetX) + 6;
            int y = posY - Math.abs(offsetY) + 6;
            int cx = x;
            Graphics graphics1 = graphics;
            int color1 = graphics.getColor();

            //draw pulsing cursor squares
            graphics1.setColor(0, 0, 255);
            // Each square shrinks from 20 to 1 as animTick rises, with phases offset by 15 and 25
            // ticks; at animTick 7 the sizes are 13, 18 and 8.
            int size1 = 20 - GameScreen.animTick % 20;
            graphics1.drawRect(cx - size1 / 2, y - size1 / 2, size1, size1);
            graphics1.setColor(255, 0, 0);
            int size2 = 20 - (GameScreen.animTick + 15) % 20;
            graphics1.drawRect(cx - size2 / 2, y - size2 / 2, size2, size2);
            graphics1.setColor(0, 255, 0);
            int size3 = 20 - (GameScreen.animTick + 25) % 20;
            graphics1.drawRect(cx - size3 / 2, y - size3 / 2, size3, size3);
            graphics1.setColor(color1);
        } else {
            drawActor(graphics, posX - Math.abs(offsetX), posY - Math.abs(offsetY) + 10);
        }
        if (selectedIndex != -1) {
            String title = MapNavigator.mapPoints[selectedIndex].title;
            int titleWidth = GameCanvas.font.stringWidth(title) + 10;
            int height = GameCanvas.font.getHeight();
            // Wrap width leaves room for the title box at the right; the left box's width then
            // comes from the first wrapped line only.
            String[] lines = DrawUtil.wrapText(MapNavigator.mapPoints[selectedIndex].description, GameScreen.display.getWidth() - titleWidth - 40);
            int lineWidth = GameCanvas.font.stringWidth(lines[0]) + 10;
            int leftBoxY = 0;
            int rightBoxY;
            // When the cursor is in the upper half, both boxes go to the bottom edge; otherwise
            // both sit at the top.
            if (posY - Math.abs(offsetY) + 6 < GameScreen.display.getHeight() / 2) {
                rightBoxY = GameScreen.display.getHeight() - 10 - height;
                leftBoxY = GameScreen.display.getHeight() - 10 - height * lines.length;
            } else {
                rightBoxY = 0;
            }
            GameScreen.drawPanel(graphics, 0, leftBoxY, lineWidth + 10, height * lines.length + 10, false);
            GameScreen.drawPanel(graphics, GameScreen.display.getWidth() - titleWidth - 20, rightBoxY, titleWidth + 10, height + 10, false);
            graphics.setColor(255, 255, 255);
            for (int line = 0; line < lines.length; line++) {
                graphics.drawString(lines[line],10, leftBoxY + 5 + line * height, 0);
            }
            graphics.drawString(title, GameScreen.display.getWidth() - titleWidth - 10, rightBoxY + 5, 0);
        }
        if (mode == 1 && selectedIndex != -1) {
                   // The arrow is centered at the bottom and its frame alternates between 0 and 1
                   // every 3 ticks.
                   DrawUtil.drawTile(GameScreen.display, graphics, gameScreen.arrowImage, GameScreen.display.getWidth() - 14 >> 1, GameScreen.display.getHeight() - 21, 14, 21, GameScreen.animTick / 3 % 2);
        }

        // Puts back the color read on entry so callers keep their own.
        graphics.setColor(color);
        GameScreen.drawSoftKeys(graphics, true, true);
    }

    final void keyPressed(int key) {
        // While walking to a target only -6 gets through; while the close delay runs, every key is
        // ignored.
        if (key != -6 && (targetX != -1 || targetY != -1) || delay != -1) {
            return;
        }
        switch (key) {
       
        // Closes only in view mode; in travel mode only the release is passed on.
        case -7: //right soft key
            if (mode == 0) {
                exit(); //close map
            }
            gameScreen.keyReleased(key);
            return;
          case -6: //left soft key
          case -5: //fire
        case 53:
            if (mode == 1) {
                if (selectedIndex != -1) {
                    // The first press only asks; travel happens once confirmed reads true.
                    if (!GameScreen.confirmed) { //ask for confirmation first
                        GameScreen.showMessage("是否前往 " + mapPoints[selectedIndex].title + " ?");
                    } else { //confirmed: travel to the selected point
                        // Cleared so the next confirm key asks again.
                        GameScreen.confirmed = false;

                        gameScreen.mapPointIndex = selectedIndex;
                        // release() already clears instance; gameScreen stays reachable because it
                        // is static.
                        instance.release();
                        instance = null;

                        gameScreen.area.count = savedDirection;
                        MovingActor.playWalkAnim(gameScreen.area);
                        // Restored before loadLevel() so the level loads with the screen state
                        // saved by show().
                        GameScreen.screenState = savedScreen;
                        gameScreen.active2 = false;

                        gameScreen.mapPointIndex = selectedIndex;
                        int snapX = GameScreen.snapXToGrid( mapPoints[selectedIndex].column);
                        int snapY = GameScreen.snapYToGrid( mapPoints[selectedIndex].row);
                        gameScreen.loadLevel( mapPoints[selectedIndex].sceneIndex, snapX, snapY, mapPoints[selectedIndex].spawnIndex);
                        gameScreen.area.startX = gameScreen.cameraX;
                        gameScreen.area.startY = gameScreen.cameraY;
                        GameScreen.resetState();


                      gameScreen.addPendingMessage(gameScreen.currentMapName);

                    }
                }
            } else {
                exit(); //close map
            }
            gameScreen.keyReleased(key);
            return;
                 // Direction keys share one pattern: in travel mode they set the facing (1 right,
                 // -1 left, 2 down, 0 up, the same values update() uses), play the walk animation
                 // and count a road step, then move by step, clamp, scroll and reselect.
                 case -4://RIGHT
            case 54:
                if (mode == 1) {
                    gameScreen.area.count = 1;
                    MovingActor.playWalkAnim(gameScreen.area);
                   gameScreen.roadSteps++;
                }
                posX += step;
                if (posX > getBigMap().getWidth() - 15) {
                    posX = getBigMap().getWidth() - 15;
                }
                scrollTo(posX, posY);
                selectAt(posX, posY);
                return;

              case -3://LEFT
          case 52:
                if (mode == 1) {
                    gameScreen.area.count =-1;
                    MovingActor.playWalkAnim(gameScreen.area);
                   gameScreen.roadSteps++;

                }
                posX -= step;
                if (posX < 0) {
                    posX = 0;
                }
                scrollTo(posX, posY);
                selectAt(posX, posY);
                return;
            case -2://DOWN
            case 56:
                if (mode == 1) {
                    gameScreen.area.count = 2;
                    MovingActor.playWalkAnim(gameScreen.area);
                   gameScreen.roadSteps++;
                }
                posY += step;
                if (posY > getBigMap().getHeight() - 15) {
                    posY = getBigMap().getHeight() - 15;
                }
                scrollTo(posX, posY);
                selectAt(posX, posY);
                return;
               case -1://UP
            case 50:
                if (mode == 1) {
                    gameScreen.area.count = 0;
                    MovingActor.playWalkAnim(gameScreen.area);
                    gameScreen.roadSteps++;
                }
                posY -= step;
                if (posY < 0) {
                    posY = 0;
                }
                scrollTo(posX, posY);
                selectAt(posX, posY);
                return;

             // Opens the game menu without closing the map.
             case 48: // Menu
                GameScreen.openGameMenu();
                gameScreen.keyReleased(key);
                return;


            // Any other key closes the map in view mode only.
            default:
                if (mode == 0) {
                    exit();
                }
                return;
        }
    }

    final void update() { //run

        MovingActor.updateFrame(gameScreen.area);
        // A nonzero delay counts down one per frame and closes the map on reaching 0.
        if (delay != -1) {
            delay--;
            if (delay == 0) {
                exit();
            }
        }
        // Both axes advance in the same frame, and an overshoot snaps to the target: posX 10,
        // target 13 and step 4 give 14, which snaps to 13 and clears targetX.
        if (targetX != -1 || targetY != -1) {
            MovingActor.playWalkAnim(gameScreen.area);
            if (targetX != -1) {
                if (posX < targetX) {
                    posX += step;
                    gameScreen.area.count = 1;
                    if (posX >= targetX) {
                        posX = targetX;
                        targetX = -1;
                    }
                } else if (posX >= targetX) {
                    posX -= step;
                    gameScreen.area.count= -1 ;
                    if (posX <= targetX) {
                        posX = targetX;
                        targetX = -1;
                    }
                }
            }
            if (targetY != -1) {
                if (posY < targetY) {
                    posY += step;
                    gameScreen.area.count = 2;
                    if (posY >= targetY) {
                        posY = targetY;
                        targetY = -1;
                    }
                } else if (posY >= targetY) {
                    posY -= step;
                    gameScreen.area.count = 0;
                    if (posY <= targetY) {
                        posY = targetY;
                        targetY = -1;
                    }
                }
            }
           // One road step per walking frame, however many axes moved.
           gameScreen.roadSteps++;
            scrollTo(posX, posY);
        }
    }

    /**
     * Images are released before renderMap() is called, and the facing and screen state saved by
     * show() are then restored.
     */
    private static void exit() {
        instance.release();
        instance = null;
        gameScreen.renderMap();
        gameScreen.area.count = savedDirection;
        MovingActor.playWalkAnim(gameScreen.area);
        GameScreen.screenState = savedScreen;
    }

    /**
     * Also clears the static instance, so the next show() builds a new one.
     */
    final void release() { //release memory
        pointIcon = null;
        bigMap = null;
        instance = null;
    }

    static void show(GameScreen screen, int index, int ignored1, int mode, int ignored2, int savedState) {
        // Frees the screen's images and sprites before the big map loads.
        screen.releaseImages(true);
        GameScreen.releaseSprites();
        // An existing instance keeps its earlier point and mode; the new arguments are used only
        // when one is built.
        if (instance == null) {
            instance = new MapNavigator(screen, index, ignored1, mode, -1, savedState);
        }
        // Reads the static gameScreen that the constructor set, so a first call must build an
        // instance.
        savedDirection = gameScreen.area.count;
        GameScreen.screenState = 72; // map screen

    }
   

}
