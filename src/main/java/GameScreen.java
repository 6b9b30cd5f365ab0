import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The in-game screen. Most of its state is static: the menus, sub-screens and mini-games read
 * and write it directly.
 */
public final class GameScreen implements GameState {
    static GameCanvas display;
    static GameCanvas resources;
    private static GameScreen instance = null;

    static int screenState;
    static int previousScreenState;
    // true while the music is switched on
    static boolean paused;
    // MusicPlayer plays nothing while this is false
    static boolean musicOn = true;
    static MusicPlayer menuState;
    static Random random = new Random();
    static int animTick;

    static String message;
    private static String[] messageLines = null;
    private static int messageReturn;
    private static Counter messageNext = null;
    private static Vector pendingMessages = new Vector();
    static Vector messageLog = new Vector();
    static boolean autoBattle;
    static boolean loading;
    static long gold;
    static int counter2;
    static int difficulty2;

    static int cellCols;
    static int bonusCount;
    static int terrainWidth;
    static int terrainHeight;

    static Counter activeDialog;
    static Vector[] actorVectors;
    static Label[] armorTypes;
    static MapManData[] slots;

    static Image cursorImage;
    static Image scrollArrowImage;
    static Image selectArrowImage;
    static Image sideArrowImage;
    static Image downArrowImage;
    static Image headerImage;
    static Image coinImageAlt;
    static Image buttonImage;
    static Image buttonImageAlt;
    private static Image softKeyImage;

    // map and hero
    MovingActor area;
    MovingActor battleState;
    TileMap itemList;
    BaseScreen mapLayer;
    Animation cutsceneAnim;
    int currentLevel;
    String currentMapName;
    int cameraX;
    int cameraY;
    int viewX;
    int viewY;
    int baseMultiplier;
    int[][] actionFlags;
    int focusIndex;
    boolean closing;
    int cursor;
    int actionCount2;
    boolean active2;
    ItemMenu battleMenu;
    Image weaponIconImage;
    Image arrowImage;
    Image background;

    // battle
    Battler[] allyUnits;
    Battler[] allyList;
    Battler[] actors;
    Vector activeUnits;
    Vector enemyQueue;
    Vector actionQueue;
    Vector removedUnits;
    Vector actorList;
    Battler chosenUnit;
    Battler currentUnit;
    Battler enemyTarget;
    Battler secondTarget;
    int[] allyLabelWidths;
    int[] enemyLabelWidths;
    int[] allyOffsets;
    int[] enemyOffsets;
    int[] tileFlags;
    int[][] statTable;
    String[] nameList;
    int battlePhase;
    int subState;
    int bottomMargin;
    int columnCount;
    int selectedSlot;
    int slotCursor;
    int cursor2;
    int eventCounter;
    int maxStep;
    int rewardExp;
    int rewardGold;
    int hudX;
    int hudY;
    int hudWidth;
    boolean hudVisible;
    boolean active;
    boolean playerTurn;
    boolean fixedBattle;
    boolean isJumping;
    boolean isTalking;
    Animation attackAnim;
    Animation beatAttackAnim;
    Animation buttonAnim;
    Image avatarImage;
    Image bannerImage;
    Image cursorImage2;
    Image doneImage;
    Image shadowImage;
    Image myEffectImage;

    /**
     * A tile map: layers of tile ids, indexed [layer][column][row].
     */
    static final class TileMap {
        int columns;
        int rows;
        byte[][][] layers;

        final int tileKind(byte tile) {
            return 0;
        }
    }

    private GameScreen(GameCanvas canvas) {
        display = canvas;
        resources = canvas;
    }

    public static GameScreen getInstance(GameCanvas canvas) {
        if (instance == null) {
            instance = new GameScreen(canvas);
        }
        return instance;
    }

    public void enter() {
        loadDirectionImages();
        loadImages2();
    }

    public void exit() {
    }

    public void update() {
        switch (screenState) {
        case 7:
            updateMessageQueue();
            break;
        case 8:
            ensureConnected();
            break;
        default:
            nextTick();
            break;
        }
    }

    private static void nextTick() {
        if (++animTick > 1000) {
            animTick = 0;
        }
    }

    public void paint(Graphics g) {
        // A message box is drawn over the state it was opened from.
        if (screenState == 7 || screenState == 8) {
            paintState(g, messageReturn);
            drawMessage(g);
            return;
        }
        paintState(g, screenState);
    }

    private void paintState(Graphics g, int state) {
        switch (state) {
        case 90:
            paintLoading(g);
            return;
        case 78:
        case 79:
            g.setColor(0);
            g.fillRect(0, 0, display.getWidth(), display.getHeight());
            MenuScreen.paintPage(g);
            return;
        case 80:
            g.setColor(0);
            g.fillRect(0, 0, display.getWidth(), display.getHeight());
            MenuScreen.paintOptions(g);
            return;
        default:
            g.setColor(0);
            g.fillRect(0, 0, display.getWidth(), display.getHeight());
            return;
        }
    }

    public void keyPressed(int key) {
        switch (screenState) {
        case 7:
            switch (key) {
            case -7:
            case -6:
            case -5:
            case 53:
                closeMessage();
                showPending();
                break;
            }
            return;
        case 8:
            switch (key) {
            case -7:
                closeMessage();
                showPending();
                break;
            case -6:
            case -5:
            case 53:
                // Yes: the key goes back to the screen that asked, which now finds autoBattle
                // set.
                closeMessage();
                autoBattle = true;
                display.screen.keyPressed(key);
                showPending();
                break;
            }
            return;
        case 78:
        case 79:
            MenuScreen.scrollPage(key);
            return;
        case 80:
            MenuScreen.handleOptionsKey(key);
            return;
        }
    }

    public void keyReleased(int key) {
    }

    // loading and images

    /**
     * Adds step percent to the loading progress and draws it at once: the loaders run inside one
     * update, so the canvas is painted from here with this screen showing the progress.
     */
    static void addProgress(int step, boolean done) {
        GameCanvas.loadingFlag += step;
        if (GameCanvas.loadingFlag > 100) {
            GameCanvas.loadingFlag = 100;
        }
        if (done) {
            GameCanvas.loadingDone = true;
        }
        screenState = 90;
        GameState shown = display.screen;
        display.screen = getInstance(display);
        display.repaint();
        display.serviceRepaints();
        display.screen = shown;
    }

    private static void paintLoading(Graphics g) {
        int w = display.getWidth();
        int h = display.getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        int barW = w - 40;
        int barY = h * 2 / 3;
        if (GameCanvas.loadingAnim != null) {
            // The ball rolls along the bar, one frame per 5 percent.
            int frames = Animation.getFrameCount(GameCanvas.loadingAnim, 0);
            Animation.paint(GameCanvas.loadingAnim, g, 20 + barW * GameCanvas.loadingFlag / 100, barY - 4, 0, GameCanvas.loadingFlag / 5 % frames, false);
        }
        g.setColor(0x808080);
        g.drawRect(20, barY, barW, 6);
        g.setColor(0xFFFFFF);
        g.fillRect(21, barY + 1, (barW - 1) * GameCanvas.loadingFlag / 100, 5);
        String text = new StringBuffer("正在载入 ").append(GameCanvas.loadingFlag).append("%").toString();
        g.drawString(text, (w - g.getFont().stringWidth(text)) >> 1, barY + 10, 0);
    }

    /**
     * The arrows and the cursor. An image already loaded is kept.
     */
    static void loadDirectionImages() {
        cursorImage = DrawUtil.loadImage(cursorImage, "/ui/cursor.png");
        scrollArrowImage = DrawUtil.loadImage(scrollArrowImage, "/ui/updown.png");
        selectArrowImage = DrawUtil.loadImage(selectArrowImage, "/ui/leftright.png");
        sideArrowImage = DrawUtil.loadImage(sideArrowImage, "/ui/side.png");
        downArrowImage = DrawUtil.loadImage(downArrowImage, "/ui/down.png");
        coinImageAlt = DrawUtil.loadImage(coinImageAlt, "/ui/up.png");
    }

    /**
     * The number font, icons and soft key buttons.
     */
    static void loadImages2() {
        buttonImage = DrawUtil.loadImage(buttonImage, "/ui/number.png");
        buttonImageAlt = DrawUtil.loadImage(buttonImageAlt, "/ui/coin.png");
        headerImage = DrawUtil.loadImage(headerImage, "/ui/label.png");
        softKeyImage = DrawUtil.loadImage(softKeyImage, "/logo/button.png");
    }

    final void releaseImages(boolean all) {
    }

    static void releaseSlots() {
    }

    final void clearAssets() {
    }

    static void resetState() {
    }

    final void loadSavedGame() {
    }

    // drawing helpers

    /**
     * A window box. The main window (true) has a lighter fill and a double border; a panel (false)
     * a darker fill and one border. The colour in use is kept.
     */
    static void drawFrame(Graphics g, int x, int y, int w, int h, boolean filled) {
        int color = g.getColor();
        if (filled) {
            g.setColor(0x183060);
            g.fillRect(x, y, w, h);
            g.setColor(0xC8A040);
            g.drawRect(x, y, w - 1, h - 1);
            g.setColor(0x806020);
            g.drawRect(x + 2, y + 2, w - 5, h - 5);
        } else {
            g.setColor(0x102040);
            g.fillRect(x, y, w, h);
            g.setColor(0xC8A040);
            g.drawRect(x, y, w - 1, h - 1);
        }
        g.setColor(color);
    }

    static void drawPanel(Graphics g, int x, int y, int w, int h, boolean filled) {
        drawFrame(g, x, y, w, h, filled);
    }

    /**
     * Soft key buttons: tile 0 (confirm) bottom left, tile 1 (back) bottom right.
     */
    static void drawCornerButtons(Graphics g, boolean left, boolean right) {
        if (left) {
            DrawUtil.drawButton(display, g, softKeyImage, 0, display.getHeight() - 17, 40, 17, 0);
        }
        if (right) {
            DrawUtil.drawButton(display, g, softKeyImage, display.getWidth() - 40, display.getHeight() - 17, 40, 17, 1);
        }
    }

    static void drawSoftKeys(Graphics g, boolean left, boolean right) {
        drawCornerButtons(g, left, right);
    }

    static void drawBackground(Graphics g) {
    }

    /**
     * Draws the digits with the number font (6x9 cells, 0 to 9) and returns the width drawn.
     */
    static int drawNumber(Graphics g, int value, int x, int y) {
        return drawDigits(g, String.valueOf(value), x, y);
    }

    static int drawNumber(Graphics g, long value, int x, int y) {
        return drawDigits(g, String.valueOf(value), x, y);
    }

    private static int drawDigits(Graphics g, String digits, int x, int y) {
        int width = 0;
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            if (c < '0' || c > '9') continue;
            DrawUtil.drawTile(display, g, buttonImage, x + width, y, 6, 9, c - '0');
            width += 6;
        }
        return width;
    }

    /**
     * A framed list, one row per item, text 20 px in, the cursor beside the selected row.
     */
    static void drawMenuList(Graphics g, String[] items, int x, int y, int w, int h, int index) {
        drawFrame(g, x, y, w, h, true);
        int color = g.getColor();
        int lineH = GameCanvas.font.getHeight();
        g.setColor(255, 255, 255);
        for (int i = 0; i < items.length; i++) {
            g.drawString(items[i], x + 20, y + 5 + i * lineH, 0);
        }
        g.drawImage(cursorImage, x + 3 + (animTick / 5) % 2, y + 5 + index * lineH + ((lineH - cursorImage.getHeight()) >> 1), 0);
        g.setColor(color);
    }

    static void drawGoldCounter(Graphics g, int value, int x, int y) {
    }

    static void drawClippedImage(Graphics g, Image image, int x, int y, int clipX, int clipY, int clipW, int clipH) {
    }

    final void drawResourcePair(Graphics g, int x, int y, int value, int max) {
    }

    final void drawSkillIcons(Graphics g, int[][] digits, int x, int y) {
    }

    final void drawSkillSlot(Graphics g, int offset, int x, int y) {
    }

    final void drawUnitStatus(Graphics g, Battler unit, int side) {
    }

    // messages

    /**
     * Asks yes or no (state 8). Yes sets autoBattle and hands the key back to the screen that
     * asked; no only closes the box.
     */
    static void showMessage(String text) {
        openMessage(text, 8, null);
    }

    /**
     * Only informs (state 7). When the box is closed, next, if any, goes to closeNode.
     */
    static void showMessage(String text, Counter next) {
        openMessage(text, 7, next);
    }

    static void showText(String text, Counter next) {
        openMessage(text, 7, next);
    }

    private static void openMessage(String text, int state, Counter next) {
        if (screenState != 7 && screenState != 8) {
            messageReturn = screenState;
        }
        message = text;
        messageLines = null;
        messageNext = next;
        screenState = state;
    }

    private static void closeMessage() {
        Counter next = messageNext;
        message = null;
        messageLines = null;
        messageNext = null;
        screenState = messageReturn;
        if (next != null) {
            closeNode(next);
        }
    }

    private static void showPending() {
        if (pendingMessages.size() > 0 && screenState != 7 && screenState != 8) {
            String text = (String) pendingMessages.elementAt(0);
            pendingMessages.removeElementAt(0);
            showMessage(text, null);
        }
    }

    /**
     * The message box, centred, with the soft keys it answers to.
     */
    static void drawMessage(Graphics g) {
        if (message == null) return;
        int lineH = GameCanvas.font.getHeight();
        int w = display.getWidth() - 20;
        if (messageLines == null) {
            messageLines = DrawUtil.wrapText(message, w - 10);
        }
        int h = messageLines.length * lineH + 10;
        int x = (display.getWidth() - w) >> 1;
        int y = (display.getHeight() - h) >> 1;
        int color = g.getColor();
        drawFrame(g, x, y, w, h, true);
        g.setColor(255, 255, 255);
        for (int i = 0; i < messageLines.length; i++) {
            g.drawString(messageLines[i], x + 5, y + 5 + i * lineH, 0);
        }
        g.setColor(color);
        drawCornerButtons(g, true, screenState == 8);
    }

    /**
     * A short message waits its turn while another box is open.
     */
    final void addPendingMessage(String text) {
        if (screenState == 7 || screenState == 8) {
            pendingMessages.addElement(text);
        } else {
            showMessage(text, null);
        }
    }

    static void updateMessageQueue() {
        nextTick();
    }

    static void ensureConnected() {
        nextTick();
    }

    static void popEventLog() {
    }

    // map, actors and script

    final void layoutMap(String path, int id, int x, int y) {
    }

    final void loadLevel(int scene, int x, int y, int spawn) {
    }

    final void renderMap() {
    }

    final void paintBackdrop(Graphics g) {
    }

    final void clearTileCache() {
    }

    final boolean scrollLeft(int step) {
        return false;
    }

    final boolean scrollRight(int step) {
        return false;
    }

    final boolean scrollUp(int step) {
        return false;
    }

    final boolean scrollDown(int step) {
        return false;
    }

    final int tryMove(int direction, int step, int x, int y, MovingActor actor) {
        return 0;
    }

    final int checkCollision(int x, int y, int w, int h, MovingActor actor) {
        return 0;
    }

    final boolean isInsideGrid(int x, int y) {
        return false;
    }

    final Animation getShanguangAnim() {
        return null;
    }

    static int snapToGridX(int value) {
        return 0;
    }

    static int snapToGridY(int value) {
        return 0;
    }

    static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return intersects(x1, y1, w1, h1, x2, y2, w2, h2);
    }

    final void handleAction(int key, MovingActor actor) {
    }

    final Animation getActorSprite(Stage actor) {
        return null;
    }

    final void selectEntries(Command node) {
    }

    final Animation selectEntries(MovingActor actor) {
        return null;
    }

    static void closeNode(Command node) {
    }

    static void closeNode(Counter node) {
    }

    final void updateHand() {
    }

    static void enterSceneMenu() {
    }

    final void openWorldMap() {
    }

    final void openQuestMenu() {
    }

    final void startDialog(Battler unit) {
    }

    final void closeDialog() {
    }

    // party and items

    static Vector getActorVector(int set) {
        return null;
    }

    final Weapon newEffect(int itemId) {
        return null;
    }

    final void addItem(Weapon item) {
    }

    final void equipItem(Battler unit, int set) {
    }

    final boolean updateEffect(Weapon item) {
        return false;
    }

    final void resetSoldiers() {
    }

    static int countEquipped(Battler unit) {
        return 0;
    }

    final String getUnitName(Battler unit) {
        return null;
    }

    // battle

    final void enterSceneBattle() {
    }

    final void clearBattleData() {
    }

    final void onBattleWon() {
    }

    static void onBattleLost() {
    }

    static int indexOfGeneral(Battler unit, boolean ally) {
        return 0;
    }

    static Battler findIdleUnit(Vector reserve, Battler[] line, Vector queue) {
        return null;
    }

    final boolean hasFlaggedUnit(boolean ally) {
        return false;
    }

    final boolean isTargetable(Battler unit) {
        return false;
    }

    static int calcPrice(Battler unit, int level) {
        return 0;
    }

    static int calcAttackPower(Battler attacker, int skill, Battler target) {
        return 0;
    }
}
