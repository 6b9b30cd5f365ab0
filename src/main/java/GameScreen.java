import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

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
    static boolean musicEnabled;
    // MusicPlayer plays nothing while this is false
    static boolean musicOn = true;
    static MusicPlayer musicPlayer;
    static Random random = new Random();
    static int animTick;

    static String message;
    private static String[] messageLines = null;
    private static int messageReturn;
    private static Counter messageNext = null;
    // boxes waiting their turn: {text, Integer state, Counter next}
    private static Vector pendingMessages = new Vector();
    static Vector stateStack = new Vector();
    static boolean confirmed;
    static boolean loading;
    static long gold;
    static int counter2;
    static int lineSize;

    static int cellCols;
    static int cellRows;
    static int terrainWidth;
    static int terrainHeight;

    static Counter shopNode;
    static Vector[] bags;
    static Label[] characters;
    static MapManData[] mapSprites;

    static Image cursorImage;
    static Image scrollArrowImage;
    static Image selectArrowImage;
    static Image sideArrowImage;
    static Image downArrowImage;
    static Image headerImage;
    static Image upArrowImage;
    static Image numberImage;
    static Image coinImage;
    private static Image softKeyImage;

    // map and hero
    MovingActor area;
    MovingActor battleState;
    TileMap tileMap;
    BaseScreen miniGame;
    Animation flashAnim;
    int currentLevel;
    String currentMapName;
    int cameraX;
    int cameraY;
    int viewX;
    int viewY;
    int stepSize = 4;
    int[][] actorTriggers = new int[0][2];
    int heldKey = -99;
    boolean inMiniGame;
    int mapPointIndex;
    int roadSteps;
    boolean active2;
    ItemMenu itemMenu;
    InventoryScreen sheet;
    // in-game menu: cursor and the state it was opened over
    private static int menuIndex;
    private static int menuBase = 2;
    // choose a general (state 10): cursor, what for (0 sheet, 1 give equipment, 2 give to use),
    // the state it was opened over
    private int chooseIndex;
    private int chooseFor;
    private int chooseBase;
    private static final String[] MENU_ITEMS = {"人物状态", "物品行囊", "任务列表", "世界地图", "游戏设置", "游戏帮助", "保存游戏", "返回主菜单", "返回游戏"};
    private static final String[] SHOP_ITEMS = {"购买装备", "购买补给", "出售物品", "离开商店", "治疗队伍"};

    Image weaponIconImage;
    Image arrowImage;
    Image itemFrameImage;

    // the level: its actors (Stage), exits {col, row, level, col, row, facing}
    private Vector mapActors = new Vector();
    private Vector exits = new Vector();
    private Vector captions = new Vector();
    private Image tileSheet;
    private Image tileCache;
    private static Hashtable spriteCache = new Hashtable();
    // the hero is between two cells, going on with the key that started the step
    private int stepKey = 0;
    // task switches set by the story's scripts (TaskData.switchIndex)
    static int[] switches = new int[32];

    // the running script: owner (its index in mapActors, -1 none), rows, current row, its node
    private int scriptOwner = -1;
    private Vector scriptRows;
    private int scriptPos;
    private Counter scriptNode;
    private int jumpRow = -1;
    private boolean running;
    private int choiceIndex;
    // the choice box's text, wrapped once per node
    private String[] choiceLines;

    // battle
    BattleHandler battleHandler;
    // the script node (kind 38) of the battle in progress; null for a battle on the world map
    private Command battleNode;
    private Image hitNumberImage;
    private Image missImage;
    Battler[] allyUnits;
    Battler[] enemyUnits;
    Battler[] actors;
    Vector activeUnits;
    Vector enemyQueue;
    Vector actionQueue;
    Vector expRecords;
    Vector actorList;
    Battler chosenUnit;
    Battler currentUnit;
    Battler allyReserve;
    Battler enemyReserve;
    int[] allyLabelWidths;
    int[] enemyLabelWidths;
    int[] allyOffsets;
    int[] enemyOffsets;
    int[][] glowFrames;
    String[] commandNames;
    int battlePhase;
    int subState;
    int bottomMargin;
    int sideMargin;
    int selectedSlot;
    int slotCursor;
    int listCursor;
    int battleResult;
    int actionDelay;
    int commandIndex;
    int attackKind;
    int hudX;
    int hudY;
    int hudWidth;
    boolean hudVisible;
    boolean active;
    boolean playerTurn;
    boolean fixedBattle;
    boolean targetEnemies;
    boolean hitFlash;
    Animation attackAnim;
    Animation beatAttackAnim;
    Animation buttonAnim;
    Image avatarImage;
    Image battleBgImage;
    Image headsImage;
    Image doneImage;
    Image shadowImage;
    Image glowImage;

    /**
     * A tile map: layers of tile ids, indexed [layer][column][row].
     */
    static final class TileMap {
        int columns;
        int rows;
        byte[][][] layers;

        /**
         * Config.tileKinds of the tile: 0 open, else it blocks. Ids outside the table are open.
         */
        final int tileKind(byte tile) {
            if (Config.tileKinds == null || tile < 0 || tile >= Config.tileKinds.length) {
                return 0;
            }
            return Config.tileKinds[tile];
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

    /**
     * Command 0: a new game. (Command 10, continue, does not call this: loadSavedGame does.)
     */
    public void enter() {
        loadDirectionImages();
        loadIconImages();
        newGame();
    }

    public void exit() {
        clearTileCache();
        heldKey = -99;
        // a world map left open goes with the game
        if (MapNavigator.instance != null) {
            MapNavigator.instance.release();
        }
    }

    public synchronized void update() {
        switch (screenState) {
        case 5:
            nextTick();
            sheet.updateAnimation();
            break;
        case 72:
            nextTick();
            if (MapNavigator.instance != null) {
                if (isDirection(heldKey)) {
                    MapNavigator.instance.keyPressed(heldKey);
                }
                if (MapNavigator.instance != null) {
                    MapNavigator.instance.update();
                }
            }
            // now and then an enemy is met on the road
            if (MapNavigator.instance != null && MapNavigator.mode == 1 && roadSteps >= 100) {
                roadSteps = 0;
                if (DrawUtil.randomInt(random, 2) == 0) {
                    startRoadBattle();
                }
            }
            break;

        case 2:
        case 3:
        case 12:
            nextTick();
            updateWorld();
            break;
        case 16:
        case 17:
        case 19:
        case 88:
            nextTick();
            battleHandler.update();
            break;
        case 15:
            // a lost battle: back to the main menu
            display.lastKey = 21;
            display.pendingCommand = 1;
            break;
        case 20:
            nextTick();
            // A held key acts again each pass (the mini-games call keyReleased to stop it).
            if (miniGame != null && heldKey != -99) {
                miniGame.onKey(heldKey);
            }
            if (miniGame != null) {
                miniGame.update();
            }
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

    public synchronized void paint(Graphics g) {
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
        case 4:
            paintState(g, menuBase);
            ItemMenu.drawFrame(g);
            paintList(g, MENU_ITEMS, menuIndex);
            drawCornerButtons(g, true, true);
            return;
        case 5:
            if (sheet.state == 8 || sheet.state == 9) {
                // the skill description (8) and the item's actions (9) lie over the page they
                // were opened from: the skills (1) and the equipment (2)
                int page = sheet.state;
                sheet.state = page - 7;
                sheet.paint(g);
                sheet.state = page;
            }
            sheet.paint(g);
            return;
        case 6:
            paintState(g, 4);
            paintTasks(g);
            return;
        case 9:
            paintItemMenu(g);
            return;
        case 10:
            paintState(g, chooseBase);
            paintChooser(g);
            return;

        case 2:
        case 3:
            paintWorld(g);
            return;
        case 12:
            paintWorld(g);
            paintChoice(g);
            return;
        case 72:
            if (MapNavigator.instance != null) {
                MapNavigator.instance.paint(g);
            }
            return;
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
        case 16:
        case 17:
        case 19:
        case 88:
            battleHandler.paint(g);
            if (state == 17) {
                battleHandler.drawUnitList(g);
            } else if (state == 19) {
                drawSkillList(g);
            }
            return;
        // 15 (lost battle, one update long) paints black: the default case does it.
        case 20:
            if (miniGame != null) {
                miniGame.render(g);
            }
            return;
        default:
            g.setColor(0);
            g.fillRect(0, 0, display.getWidth(), display.getHeight());
            return;
        }
    }

    public synchronized void keyPressed(int key) {
        switch (screenState) {
        case 4:
            menuKey(key);
            return;
        case 5:
            sheet.handleKey(key);
            return;
        case 6:
            if (key == -7 || key == -6 || key == -5 || key == 53) {
                popState();
            }
            return;
        case 9:
            itemMenu.handleKey(key);
            return;
        case 10:
            chooseKey(key);
            return;
        case 72:
            heldKey = key;
            if (MapNavigator.instance != null) {
                MapNavigator.instance.keyPressed(key);
            }
            return;

        case 2:
            if (confirmed) {
                // A yes to a box nothing here asked (a mini-game's result): the key is spent.
                confirmed = false;
                return;
            }
            heldKey = key;
            if (stepKey == 0 && isDirection(key)) {
                startStep(key);
                return;
            }
            switch (key) {
            case -5:
            case 53:
                if (stepKey == 0) {
                    talk();
                }
                break;
            case 48:
                if (stepKey == 0) {
                    openGameMenu();
                }
                break;
            }
            return;
        case 3:
            // The re-sent key of a yes on a yes/no row.
            if (confirmed) {
                confirmed = false;
                if (scriptNode != null && scriptNode.kind == 89 && !scriptNode.closed) {
                    jumpRow = ((Command) scriptNode).x;
                    closeNode(scriptNode);
                    continueScript();
                }
            }
            return;
        case 20:
            heldKey = key;
            if (miniGame != null) {
                miniGame.onKey(key);
            }
            return;
        case 7:
            switch (key) {
            case -7:
            case -6:
            case -5:
            case 53:
                closeMessage();
                break;
            }
            return;
        case 8:
            switch (key) {
            case -7:
                closeMessage();
                break;
            case -6:
            case -5:
            case 53:
                // Yes: the key goes back to the screen that asked, which now finds confirmed
                // set.
                closeMessage();
                confirmed = true;
                display.screen.keyPressed(key);
                break;
            }
            return;
        case 12:
            choiceKey(key);
            return;
        case 16:
            battleHandler.handleKey(key);
            return;
        case 17:
            swapKey(key);
            return;
        case 19:
            battleHandler.handleSkillListKey(key);
            return;
        case 88:
            targetKey(key);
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

    public synchronized void keyReleased(int key) {
        heldKey = -99;
    }

    /**
     * A new game: the first level of the loadLevels data, the hero, the party, the starting gold
     * and items, no task switches set. An old save is left as it is.
     */
    private void newGame() {
        resetWorld();
        gold = Initializer.startGold;
        lineSize = 2;
        allyUnits = new Battler[lineSize];
        activeUnits = new Vector();
        addToParty(newGeneral(0, 1));
        addToParty(newGeneral(1, 1));
        for (int i = 0; i < Initializer.startItems.length; i++) {
            addItem(new Weapon(this, Initializer.startItems[i][0], Initializer.startItems[i][1]));
        }
        int[] level = Initializer.levels[0];
        area = null;
        loadLevel(level[0], level[1] * Config.tileWidth, level[2] * Config.tileHeight, 2);
        addPendingMessage(currentMapName);
    }

    /**
     * Forgets the state of an earlier game.
     */
    private void resetWorld() {
        switches = new int[32];
        stateStack.removeAllElements();
        pendingMessages.removeAllElements();
        message = null;
        shopNode = null;
        itemMenu = null;
        miniGame = null;
        inMiniGame = false;
        confirmed = false;
        endScript();
        if (bags != null) {
            for (int i = 0; i < bags.length; i++) {
                bags[i].removeAllElements();
            }
        }
    }

    // loading and images

    /**
     * Adds step percent to the loading progress and draws it at once: the loaders run inside one
     * update, so the canvas is painted from here with this screen showing the progress.
     */
    static void addProgress(int step, boolean done) {
        GameCanvas.loadingPercent += step;
        if (GameCanvas.loadingPercent > 100) {
            GameCanvas.loadingPercent = 100;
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
            Animation.paint(GameCanvas.loadingAnim, g, 20 + barW * GameCanvas.loadingPercent / 100, barY - 4, 0, GameCanvas.loadingPercent / 5 % frames, false);
        }
        g.setColor(0x808080);
        g.drawRect(20, barY, barW, 6);
        g.setColor(0xFFFFFF);
        g.fillRect(21, barY + 1, (barW - 1) * GameCanvas.loadingPercent / 100, 5);
        String text = new StringBuffer("正在载入 ").append(GameCanvas.loadingPercent).append("%").toString();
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
        upArrowImage = DrawUtil.loadImage(upArrowImage, "/ui/up.png");
    }

    /**
     * The number font, icons and soft key buttons.
     */
    static void loadIconImages() {
        numberImage = DrawUtil.loadImage(numberImage, "/ui/number.png");
        coinImage = DrawUtil.loadImage(coinImage, "/ui/coin.png");
        headerImage = DrawUtil.loadImage(headerImage, "/ui/label.png");
        softKeyImage = DrawUtil.loadImage(softKeyImage, "/logo/button.png");
    }

    /**
     * Frees the map images (the world map needs the memory); renderMap makes them again.
     */
    final void releaseImages(boolean all) {
        tileCache = null;
        if (all) {
            tileSheet = null;
        }
        System.gc();
    }

    /**
     * Drops the cached actor sprites; getActorSprite loads them again.
     */
    static void releaseSprites() {
        spriteCache.clear();
        System.gc();
    }

    /**
     * The mini-game is over: it frees its things and puts the hero back (onExit); the script
     * state takes over (leave then runs the win or loss row).
     */
    final void endMiniGame() {
        if (miniGame == null) return;
        miniGame.onExit();
        miniGame = null;
        enterState(3);
    }

    /**
     * After a jump to another level (world map travel): no script, no key held.
     */
    static void resetState() {
        if (instance == null) return;
        instance.endScript();
        instance.heldKey = -99;
        instance.stepKey = 0;
    }

    // save and continue

    /**
     * Writes the game to record 1 of the RMS store "Game": level, position, facing, gold, task
     * switches, the party and the bag. Returns false when the store cannot be written.
     */
    final boolean saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(currentLevel);
            out.writeInt(area.startX);
            out.writeInt(area.startY);
            out.writeInt(area.count);
            out.writeLong(gold);
            out.writeInt(switches.length);
            for (int i = 0; i < switches.length; i++) {
                out.writeInt(switches[i]);
            }
            out.writeInt(lineSize);
            for (int i = 0; i < allyUnits.length; i++) {
                writeBattler(out, allyUnits[i]);
            }
            out.writeInt(activeUnits.size());
            for (int i = 0; i < activeUnits.size(); i++) {
                writeBattler(out, (Battler) activeUnits.elementAt(i));
            }
            out.writeInt(bags.length);
            for (int i = 0; i < bags.length; i++) {
                out.writeInt(bags[i].size());
                for (int j = 0; j < bags[i].size(); j++) {
                    writeWeapon(out, (Weapon) bags[i].elementAt(j));
                }
            }
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(GameCanvas.storeSuffix + "Game", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void writeBattler(DataOutputStream out, Battler b) throws Exception {
        out.writeBoolean(b != null);
        if (b == null) return;
        int[] v = {b.index, b.level, b.exp, b.nextLevelExp, b.hp, b.maxHp, b.prevMaxHp, b.mp, b.maxMp, b.prevMaxMp,
                b.attack, b.baseAttack, b.defense, b.baseDefense, b.speed, b.baseSpeed, b.dodge, b.baseDodge,
                b.critical, b.baseCritical, b.skillCount};
        for (int i = 0; i < v.length; i++) {
            out.writeInt(v[i]);
        }
        for (int i = 0; i < b.effects.length; i++) {
            for (int j = 0; j < b.effects[i].length; j++) {
                out.writeInt(b.effects[i][j]);
            }
        }
        writeWeapon(out, b.weapon);
        out.writeInt(b.equipment.length);
        for (int i = 0; i < b.equipment.length; i++) {
            writeWeapon(out, b.equipment[i]);
        }
    }

    private static void writeWeapon(DataOutputStream out, Weapon w) throws Exception {
        out.writeBoolean(w != null);
        if (w == null) return;
        out.writeInt(w.index);
        out.writeInt(w.level);
        out.writeInt(w.forgeCost);
        out.writeInt(w.parts.size());
        for (int i = 0; i < w.parts.size(); i++) {
            writeWeapon(out, (Weapon) w.parts.elementAt(i));
        }
    }

    private Battler readBattler(DataInputStream in) throws Exception {
        if (!in.readBoolean()) return null;
        Battler b = new Battler(this, in.readInt());
        b.level = in.readInt();
        b.exp = in.readInt();
        b.nextLevelExp = in.readInt();
        b.hp = in.readInt();
        b.maxHp = in.readInt();
        b.prevMaxHp = in.readInt();
        b.mp = in.readInt();
        b.maxMp = in.readInt();
        b.prevMaxMp = in.readInt();
        b.attack = in.readInt();
        b.baseAttack = in.readInt();
        b.defense = in.readInt();
        b.baseDefense = in.readInt();
        b.speed = in.readInt();
        b.baseSpeed = in.readInt();
        b.dodge = in.readInt();
        b.baseDodge = in.readInt();
        b.critical = in.readInt();
        b.baseCritical = in.readInt();
        b.skillCount = in.readInt();
        for (int i = 0; i < b.effects.length; i++) {
            for (int j = 0; j < b.effects[i].length; j++) {
                b.effects[i][j] = in.readInt();
            }
        }
        b.weapon = readWeapon(in);
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            Weapon w = readWeapon(in);
            if (i < b.equipment.length) {
                b.equipment[i] = w;
            }
        }
        return b;
    }

    private Weapon readWeapon(DataInputStream in) throws Exception {
        if (!in.readBoolean()) return null;
        Weapon w = new Weapon(this, in.readInt(), in.readInt());
        w.forgeCost = in.readInt();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            w.parts.addElement(readWeapon(in));
        }
        return w;
    }

    /**
     * Main menu entry 1 (after command 10): the game as saveGame wrote it.
     */
    final synchronized void loadSavedGame() {
        loadDirectionImages();
        loadIconImages();
        try {
            RecordStore store = RecordStore.openRecordStore(GameCanvas.storeSuffix + "Game", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return;
            }
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            resetWorld();
            int level = in.readInt();
            int x = in.readInt();
            int y = in.readInt();
            int facing = in.readInt();
            gold = in.readLong();
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                int value = in.readInt();
                if (i < switches.length) {
                    switches[i] = value;
                }
            }
            lineSize = in.readInt();
            allyUnits = new Battler[lineSize];
            for (int i = 0; i < lineSize; i++) {
                allyUnits[i] = readBattler(in);
            }
            activeUnits = new Vector();
            n = in.readInt();
            for (int i = 0; i < n; i++) {
                activeUnits.addElement(readBattler(in));
            }
            n = in.readInt();
            for (int i = 0; i < n; i++) {
                int count = in.readInt();
                for (int j = 0; j < count; j++) {
                    Weapon w = readWeapon(in);
                    if (i < bags.length) {
                        bags[i].addElement(w);
                    }
                }
            }
            in.close();
            area = null;
            loadLevel(level, x, y, facing);
        } catch (Exception e) {
            System.out.println(new StringBuffer("load error ").append(e.toString()).toString());
        }
    }

    // drawing helpers

    /**
     * A window box. The main window (true) has a lighter fill and a double border; a panel (false)
     * a darker fill and one border. The colour in use is kept.
     */
    static void drawFrame(Graphics g, int x, int y, int w, int h, boolean mainWindow) {
        int color = g.getColor();
        if (mainWindow) {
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

    static void drawPanel(Graphics g, int x, int y, int w, int h, boolean mainWindow) {
        drawFrame(g, x, y, w, h, mainWindow);
    }

    /**
     * Soft key buttons: tile 0 (confirm) bottom left, tile 1 (back) bottom right.
     */
    static void drawCornerButtons(Graphics g, boolean left, boolean right) {
        if (left) {
            DrawUtil.drawTile(display, g, softKeyImage, 0, display.getHeight() - 17, 40, 17, 0);
        }
        if (right) {
            DrawUtil.drawTile(display, g, softKeyImage, display.getWidth() - 40, display.getHeight() - 17, 40, 17, 1);
        }
    }

    static void drawSoftKeys(Graphics g, boolean left, boolean right) {
        drawCornerButtons(g, left, right);
    }

    /**
     * The shop's backdrop: the whole screen dark.
     */
    static void drawBackground(Graphics g) {
        int color = g.getColor();
        g.setColor(0x101828);
        g.fillRect(0, 0, display.getWidth(), display.getHeight());
        g.setColor(color);
    }

    /**
     * Draws the digits with the number font (6x9 cells, 0 to 9) and returns the width drawn.
     */
    static int drawNumber(Graphics g, long value, int x, int y) {
        String digits = String.valueOf(value);
        int width = 0;
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            if (c < '0' || c > '9') continue;
            DrawUtil.drawTile(display, g, numberImage, x + width, y, 6, 9, c - '0');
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

    /**
     * The level after the HP on the sheet's header: "LV" and the number.
     */
    static void drawLevel(Graphics g, int value, int x, int y) {
        g.drawString("LV", x, y, 0);
        drawNumber(g, value, x + GameCanvas.font.stringWidth("LV") + 2, y + 2);
    }

    /**
     * Draws the part (clipX, clipY, clipW, clipH) of the image with its top centre at (x, y).
     */
    static void drawClippedImage(Graphics g, Image image, int x, int y, int clipX, int clipY, int clipW, int clipH) {
        g.setClip(x - clipW / 2, y, clipW, clipH);
        g.drawImage(image, x - clipW / 2 - clipX, y - clipY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, display.getWidth(), display.getHeight());
    }

    /**
     * value/max in the number font (experience after the MP on the sheet's header).
     */
    final void drawResourcePair(Graphics g, int x, int y, int value, int max) {
        g.drawString("EXP", x, y, 0);
        x += GameCanvas.font.stringWidth("EXP") + 2;
        x += drawNumber(g, value, x, y + 2);
        DrawUtil.drawTile(display, g, numberImage, x, y + 1, 6, 9, 10);
        drawNumber(g, max, x + 6, y + 2);
    }

    /**
     * A damage or heal number (Battler.showNumber): glyph 0 '-', 1 '+', 2.. the digits, 17 px apart;
     * each glyph drops into place as its stage goes 0, 1, 2.
     */
    final void drawHitNumber(Graphics g, int[][] digits, int x, int y) {
        for (int i = 0; i < digits.length; i++) {
            DrawUtil.drawTile(display, g, hitNumberImage, x + i * 17, y - 20 - (2 - digits[i][1]) * 4, 17, 20, digits[i][0]);
        }
    }

    /**
     * The dodge mark over a unit that took no damage (frame 0, then 1 as it fades).
     */
    final void drawMiss(Graphics g, int frame, int x, int y) {
        DrawUtil.drawTile(display, g, missImage, x, y - 16, 34, 16, frame);
    }

    /**
     * The bottom panel (bottomMargin high) with the unit's name, level, status, hp and mp; side -1
     * (left line) writes from the left, 1 from the right.
     */
    final void drawUnitStatus(Graphics g, Battler unit, int side) {
        int w = display.getWidth();
        int y = display.getHeight() - bottomMargin;
        int lineH = GameCanvas.font.getHeight();
        int color = g.getColor();
        drawFrame(g, 0, y, w, bottomMargin, true);
        String name = getUnitName(unit) + " LV" + unit.level;
        if (unit.status != null) {
            name += " " + Bonus.describe(unit.status);
        }
        String points = "HP " + unit.hp + "/" + unit.prevMaxHp + "  MP " + unit.mp + "/" + unit.prevMaxMp;
        int x = side == -1 ? 8 : w - 8;
        int anchor = Graphics.TOP | (side == -1 ? Graphics.LEFT : Graphics.RIGHT);
        g.setColor(0xFFFFFF);
        g.drawString(name, x, y + 4, anchor);
        g.drawString(points, x, y + 4 + lineH, anchor);
        g.setColor(color);
    }

    // messages

    /**
     * Asks yes or no (state 8). Yes sets confirmed and hands the key back to the screen that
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

    /**
     * A box asked for while another is open waits its turn.
     */
    private static void openMessage(String text, int state, Counter next) {
        if (screenState == 7 || screenState == 8) {
            pendingMessages.addElement(new Object[] {text, new Integer(state), next});
            return;
        }
        messageReturn = screenState;
        message = text;
        messageLines = null;
        messageNext = next;
        screenState = state;
    }

    /**
     * Closes the box and shows the next one waiting, if any.
     */
    private static void closeMessage() {
        Counter next = messageNext;
        message = null;
        messageLines = null;
        messageNext = null;
        screenState = messageReturn;
        if (next != null) {
            closeNode(next);
        }
        if (pendingMessages.size() > 0) {
            Object[] box = (Object[]) pendingMessages.elementAt(0);
            pendingMessages.removeElementAt(0);
            openMessage((String) box[0], ((Integer) box[1]).intValue(), (Counter) box[2]);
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
     * A short message, shown now or after the box that is open.
     */
    final void addPendingMessage(String text) {
        showMessage(text, null);
    }

    /**
     * Sets the state, or, while a box is open, the state the box goes back to (a script row that
     * went on at once left it open).
     */
    private static void enterState(int state) {
        if (screenState == 7 || screenState == 8) {
            messageReturn = state;
        } else {
            screenState = state;
        }
    }

    /**
     * Puts the state on stateStack for popState; under an open box, the state below it.
     */
    private static void pushState() {
        int state = screenState == 7 || screenState == 8 ? messageReturn : screenState;
        stateStack.addElement(state + "@" + 0);
    }

    static void tickMessageBox() {
        nextTick();
    }

    static void tickQuestionBox() {
        nextTick();
    }

    /**
     * Back to the state on top of stateStack ("state@n"); the map when the log is empty.
     */
    static void popState() {
        if (stateStack.size() == 0) {
            screenState = 2;
            return;
        }
        String top = (String) stateStack.elementAt(stateStack.size() - 1);
        stateStack.removeElementAt(stateStack.size() - 1);
        screenState = Integer.parseInt(top.substring(0, top.indexOf('@')));
    }

    // map, actors and script

    /**
     * Reads the map file: size, start, tile layers, actors with their script rows, exits. The hero
     * (made if there is none) and the camera go to (x, y) px; -99 takes the map's own start. The
     * screen state is left as it is.
     * <p>
     * A map file is UTF-8 text, one record a line, fields split by '|'; empty lines and lines
     * starting with '#' are skipped. Cells are counted from 0, facings are -1 left, 0 up, 1 right,
     * 2 down.
     * <pre>
     * size|columns|rows
     * start|col|row                 the hero's cell when x or y is -99
     * layer|t,t,...                 one map row of tile ids (Config.tileKinds, 0 empty); rows
     *                               lines make a layer, later layers are drawn over it
     * actor|manId|col|row|facing|behaviour|trigger|hideSwitch
     *                               manId: man.txt id of the sprite; behaviour: MovingActor
     *                               index; trigger 0 fire, 1 touch; hideSwitch &gt; 0: not shown
     *                               while that switch is set
     * script|actor|rowId|kind|args  a script row of the actor (its index among the actor lines);
     *                               kinds: see buildNode
     * exit|col|row|level|col|row|facing
     *                               stepping on the cell goes to that cell of the level
     * </pre>
     * A mini-game's map needs only size, start and layer.
     */
    final void layoutMap(String path, int id, int x, int y) {
        currentLevel = id;
        terrainWidth = Config.tileWidth;
        terrainHeight = Config.tileHeight;
        mapActors.removeAllElements();
        exits.removeAllElements();
        captions.removeAllElements();
        Vector rows = new Vector();
        Vector flags = new Vector();
        int columns = 0;
        int rowCount = 0;
        int startCol = 0;
        int startRow = 0;
        Vector records = Initializer.readRecords(display, path);
        for (int i = 0; i < records.size(); i++) {
            String[] f = (String[]) records.elementAt(i);
            if (f[0].equals("size")) {
                columns = Integer.parseInt(f[1]);
                rowCount = Integer.parseInt(f[2]);
            } else if (f[0].equals("start")) {
                startCol = Integer.parseInt(f[1]);
                startRow = Integer.parseInt(f[2]);
            } else if (f[0].equals("layer")) {
                rows.addElement(Initializer.split(f[1], ','));
            } else if (f[0].equals("actor")) {
                MovingActor a = new MovingActor(this, Integer.parseInt(f[2]) * terrainWidth, Integer.parseInt(f[3]) * terrainHeight,
                        Integer.parseInt(f[5]), 2, Integer.parseInt(f[1]), 1, 0);
                a.count = Integer.parseInt(f[4]);
                a.baseState = a.state;
                a.animSpeed = 20;
                a.table = new Vector();
                int hide = Integer.parseInt(f[7]);
                a.active = hide <= 0 || switches[hide] == 0;
                mapActors.addElement(a);
                flags.addElement(new int[] {Integer.parseInt(f[6]), 0});
            } else if (f[0].equals("script")) {
                Vector row = new Vector();
                for (int j = 2; j < f.length; j++) {
                    row.addElement(f[j]);
                }
                ((Stage) mapActors.elementAt(Integer.parseInt(f[1]))).table.addElement(row);
            } else if (f[0].equals("exit")) {
                int[] exit = new int[6];
                for (int j = 0; j < 6; j++) {
                    exit[j] = Integer.parseInt(f[j + 1]);
                }
                exits.addElement(exit);
            }
        }
        tileMap = new TileMap();
        tileMap.columns = columns;
        tileMap.rows = rowCount;
        int layerCount = rowCount == 0 ? 0 : rows.size() / rowCount;
        tileMap.layers = new byte[layerCount][columns][rowCount];
        for (int i = 0; i < layerCount * rowCount; i++) {
            String[] tiles = (String[]) rows.elementAt(i);
            for (int c = 0; c < columns && c < tiles.length; c++) {
                tileMap.layers[i / rowCount][c][i % rowCount] = (byte) Integer.parseInt(tiles[c]);
            }
        }
        cellCols = columns;
        cellRows = rowCount;
        actorTriggers = new int[flags.size()][];
        flags.copyInto(actorTriggers);
        for (int i = 0; i < mapActors.size(); i++) {
            MovingActor.playStandAnim((MovingActor) mapActors.elementAt(i));
        }
        if (x == -99) {
            x = startCol * terrainWidth;
        }
        if (y == -99) {
            y = startRow * terrainHeight;
        }
        if (area == null) {
            area = new MovingActor(this, x, y, 0, stepSize, 1, 1, 0);
            area.count = 2;
            area.movesCamera = true;
        }
        area.startX = x;
        area.startY = y;
        area.state = 0;
        area.baseState = 0;
        area.parent = null;
        cameraX = x;
        cameraY = y;
        stepKey = 0;
        updateView();
        clearTileCache();
    }

    /**
     * Goes to level scene (/maps/scene.map) with the hero at (x, y) px, turned to facing (-1 left,
     * 0 up, 1 right, 2 down; other values keep the facing), on the map state (after the box, if
     * one is open).
     */
    final void loadLevel(int scene, int x, int y, int facing) {
        layoutMap("/maps/" + scene + ".map", scene, x, y);
        if (facing >= -1 && facing <= 2) {
            area.count = facing;
        }
        MovingActor.playStandAnim(area);
        currentMapName = "";
        for (int i = 0; i < Initializer.levels.length; i++) {
            if (Initializer.levels[i][0] == scene) {
                currentMapName = Initializer.levelNames[i];
            }
        }
        enterState(2);
        playMusic("map");
    }

    /**
     * The view follows the camera, kept inside the map; a map smaller than the screen is centred
     * (viewX 0).
     */
    private void updateView() {
        int w = display.getWidth();
        int h = display.getHeight();
        int mapW = cellCols * terrainWidth;
        int mapH = cellRows * terrainHeight;
        int offX = (mapW - w) / 2;
        int offY = (mapH - h) / 2;
        int left = offX;
        int top = offY;
        if (mapW > w) {
            left = Math.max(0, Math.min(mapW - w, cameraX + terrainWidth / 2 - w / 2));
        }
        if (mapH > h) {
            top = Math.max(0, Math.min(mapH - h, cameraY + terrainHeight / 2 - h / 2));
        }
        viewX = left - offX;
        viewY = top - offY;
    }

    /**
     * Draws every layer of the map once into an image; paintBackdrop shows its part.
     */
    final void renderMap() {
        if (tileMap == null) return;
        tileSheet = DrawUtil.loadImage(tileSheet, Config.tileImage);
        int tw = terrainWidth;
        int th = terrainHeight;
        tileCache = Image.createImage(Math.max(1, tileMap.columns * tw), Math.max(1, tileMap.rows * th));
        Graphics g = tileCache.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, tileCache.getWidth(), tileCache.getHeight());
        if (tileSheet == null) return;
        int sheetCols = Math.max(1, tileSheet.getWidth() / tw);
        int sheetRows = tileSheet.getHeight() / th;
        for (int l = 0; l < tileMap.layers.length; l++) {
            for (int c = 0; c < tileMap.columns; c++) {
                for (int r = 0; r < tileMap.rows; r++) {
                    int tile = tileMap.layers[l][c][r];
                    if (tile <= 0 || tile / sheetCols >= sheetRows) continue;
                    g.drawRegion(tileSheet, tile % sheetCols * tw, tile / sheetCols * th, tw, th, 0, c * tw, r * th, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * The map's tiles at the view; black around a small map.
     */
    final void paintBackdrop(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, display.getWidth(), display.getHeight());
        if (tileCache == null) {
            renderMap();
        }
        if (tileCache != null) {
            g.drawImage(tileCache, -(viewX + (cellCols * terrainWidth - display.getWidth()) / 2),
                    -(viewY + (cellRows * terrainHeight - display.getHeight()) / 2), Graphics.TOP | Graphics.LEFT);
        }
    }

    final void clearTileCache() {
        tileCache = null;
    }

    /**
     * The map with its actors, nearer ones (lower on the screen) drawn last, and the captions.
     */
    private void paintWorld(Graphics g) {
        if (tileMap == null || area == null) {
            g.setColor(0);
            g.fillRect(0, 0, display.getWidth(), display.getHeight());
            return;
        }
        paintBackdrop(g);
        int left = viewX + (cellCols * terrainWidth - display.getWidth()) / 2;
        int top = viewY + (cellRows * terrainHeight - display.getHeight()) / 2;
        Vector list = new Vector();
        for (int i = 0; i < mapActors.size(); i++) {
            Stage s = (Stage) mapActors.elementAt(i);
            if (s.active) {
                insertByY(list, s);
            }
        }
        insertByY(list, area);
        for (int i = 0; i < list.size(); i++) {
            MovingActor a = (MovingActor) list.elementAt(i);
            int x = a.startX - left + terrainWidth / 2;
            int y = a.startY - top + terrainHeight;
            if (a.state == 10) {
                if (a.effectFrame >= 0) {
                    Animation.paint(getShanguangAnim(), g, x, y, 0, a.effectFrame, false);
                }
            } else {
                Animation.paint(getActorSprite(a), g, x, y, a.frame, a.wait, DrawUtil.isFlipped(a.count));
            }
        }
        g.setColor(0xFFFF80);
        for (int i = 0; i < captions.size(); i++) {
            CaptionItem c = (CaptionItem) captions.elementAt(i);
            int x = c.cellX * terrainWidth - left + terrainWidth / 2 - GameCanvas.font.stringWidth(c.caption) / 2;
            int y = c.cellY * terrainHeight - top - 20 - (50 - c.lifetime) / 5;
            g.drawString(c.caption, x, y, 0);
        }
    }

    private static void insertByY(Vector list, Stage s) {
        int i = 0;
        while (i < list.size() && ((Stage) list.elementAt(i)).startY <= s.startY) {
            i++;
        }
        list.insertElementAt(s, i);
    }

    final boolean scrollLeft(int step) {
        if (cameraX - step < 0) return false;
        cameraX -= step;
        updateView();
        return true;
    }

    final boolean scrollRight(int step) {
        if (cameraX + step > (cellCols - 1) * terrainWidth) return false;
        cameraX += step;
        updateView();
        return true;
    }

    final boolean scrollUp(int step) {
        if (cameraY - step < 0) return false;
        cameraY -= step;
        updateView();
        return true;
    }

    final boolean scrollDown(int step) {
        if (cameraY + step > (cellRows - 1) * terrainHeight) return false;
        cameraY += step;
        updateView();
        return true;
    }

    /**
     * 0 when the actor can go step px in direction (-1 left, 0 up, 1 right, 2 down) from (x, y).
     */
    final int tryMove(int direction, int step, int x, int y, MovingActor actor) {
        return checkCollision(x + dx(direction) * step, y + dy(direction) * step, terrainWidth, terrainHeight, actor);
    }

    /**
     * The x step (-1, 0 or 1) of a facing (-1 left, 0 up, 1 right, 2 down).
     */
    private static int dx(int facing) {
        return facing == -1 ? -1 : facing == 1 ? 1 : 0;
    }

    /**
     * The y step (-1, 0 or 1) of a facing.
     */
    private static int dy(int facing) {
        return facing == 0 ? -1 : facing == 2 ? 1 : 0;
    }

    /**
     * 0 when the box touches nothing; 1 a blocking tile on any layer, 2 another actor (each takes
     * one cell at its position). Actors count only on the level map, not in a mini-game.
     */
    final int checkCollision(int x, int y, int w, int h, MovingActor actor) {
        if (tileMap == null) return 0;
        int c0 = Math.max(0, x / terrainWidth);
        int c1 = Math.min(tileMap.columns - 1, (x + w - 1) / terrainWidth);
        int r0 = Math.max(0, y / terrainHeight);
        int r1 = Math.min(tileMap.rows - 1, (y + h - 1) / terrainHeight);
        for (int c = c0; c <= c1; c++) {
            for (int r = r0; r <= r1; r++) {
                for (int l = 0; l < tileMap.layers.length; l++) {
                    if (tileMap.tileKind(tileMap.layers[l][c][r]) != 0) return 1;
                }
            }
        }
        if (inMiniGame) return 0;
        for (int i = 0; i < mapActors.size(); i++) {
            Stage s = (Stage) mapActors.elementAt(i);
            if (s != actor && s.active && intersects(x, y, w, h, s.startX, s.startY, terrainWidth, terrainHeight)) return 2;
        }
        if (area != null && area != actor && intersects(x, y, w, h, area.startX, area.startY, terrainWidth, terrainHeight)) return 2;
        return 0;
    }

    /**
     * Whether an actor at (x, y) px stands on the map.
     */
    final boolean isInsideGrid(int x, int y) {
        return tileMap != null && x >= 0 && y >= 0 && x <= (tileMap.columns - 1) * terrainWidth
                && y <= (tileMap.rows - 1) * terrainHeight;
    }

    final Animation getShanguangAnim() {
        if (flashAnim == null) {
            flashAnim = new Animation("/shanguang.ani");
        }
        return flashAnim;
    }

    /**
     * px rounded down to the grid (used for x).
     */
    static int snapXToGrid(int value) {
        if (terrainWidth <= 0) return value;
        return value - value % terrainWidth;
    }

    /**
     * px rounded down to the grid (used for y).
     */
    static int snapYToGrid(int value) {
        if (terrainHeight <= 0) return value;
        return value - value % terrainHeight;
    }

    static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return intersects(x1, y1, w1, h1, x2, y2, w2, h2);
    }

    /**
     * One step of stepSize px by key (arrows, 2/4/6/8): the actor turns that way and moves
     * when the way is free; the camera follows the hero.
     */
    final void handleAction(int key, MovingActor actor) {
        int direction = directionOf(key);
        if (direction == -99) return;
        actor.count = direction;
        int x = actor.startX + dx(direction) * stepSize;
        int y = actor.startY + dy(direction) * stepSize;
        if (checkCollision(x, y, terrainWidth, terrainHeight, actor) == 0 && isInsideGrid(x, y)) {
            actor.startX = x;
            actor.startY = y;
            MovingActor.playWalkAnim(actor);
            if (actor == area || inMiniGame) {
                cameraX = x;
                cameraY = y;
                updateView();
            }
        } else {
            MovingActor.playStandAnim(actor);
        }
    }

    /**
     * The facing a key walks (arrows, 2/4/6/8), -99 for any other key.
     */
    private static int directionOf(int key) {
        switch (key) {
        case -1:
        case 50:
            return 0;
        case -2:
        case 56:
            return 2;
        case -3:
        case 52:
            return -1;
        case -4:
        case 54:
            return 1;
        }
        return -99;
    }

    private static boolean isDirection(int key) {
        return directionOf(key) != -99;
    }

    /**
     * Starts a step of the hero; update finishes it (the hero stops on whole cells).
     */
    private void startStep(int key) {
        int x = area.startX;
        int y = area.startY;
        handleAction(key, area);
        if (area.startX != x || area.startY != y) {
            stepKey = key;
            if (area.startX % terrainWidth == 0 && area.startY % terrainHeight == 0) {
                stepKey = 0;
                arrive();
            }
        }
    }

    /**
     * Actors, captions, the hero's walk and the running script, once per update.
     */
    private void updateWorld() {
        if (area == null || tileMap == null) return;
        for (int i = 0; i < mapActors.size(); i++) {
            MovingActor a = (MovingActor) mapActors.elementAt(i);
            if (a.active) {
                MovingActor.tick(a);
            }
        }
        MovingActor.tick(area);
        for (int i = captions.size() - 1; i >= 0; i--) {
            CaptionItem c = (CaptionItem) captions.elementAt(i);
            if (--c.lifetime <= 0) {
                captions.removeElementAt(i);
            }
        }
        if (screenState == 2) {
            if (stepKey != 0) {
                int x = area.startX;
                int y = area.startY;
                handleAction(stepKey, area);
                if (area.startX == x && area.startY == y) {
                    stepKey = 0;
                } else if (area.startX % terrainWidth == 0 && area.startY % terrainHeight == 0) {
                    stepKey = 0;
                    arrive();
                }
            } else if (isDirection(heldKey)) {
                startStep(heldKey);
            } else {
                MovingActor.playStandAnim(area);
            }
        } else if (screenState == 3) {
            if (scriptRows == null) {
                screenState = 2;
                return;
            }
            if (scriptNode != null && !scriptNode.closed) {
                if (scriptNode.kind == 89) {
                    // The box is gone and no yes came back: the answer was no.
                    jumpRow = ((Command) scriptNode).y;
                    closeNode(scriptNode);
                } else if (scriptNode.kind == 12) {
                    choiceIndex = 0;
                    screenState = 12;
                }
            }
            continueScript();
        }
    }

    /**
     * The hero has reached a whole cell: an exit takes him to its level; an actor that reacts to
     * touch, next to him, starts its script once.
     */
    private void arrive() {
        int col = area.startX / terrainWidth;
        int row = area.startY / terrainHeight;
        for (int i = 0; i < exits.size(); i++) {
            int[] e = (int[]) exits.elementAt(i);
            if (e[0] == col && e[1] == row) {
                loadLevel(e[2], e[3] * terrainWidth, e[4] * terrainHeight, e[5]);
                addPendingMessage(currentMapName);
                return;
            }
        }
        for (int i = 0; i < mapActors.size(); i++) {
            Stage s = (Stage) mapActors.elementAt(i);
            if (s.active && actorTriggers[i][0] == 1 && actorTriggers[i][1] == 0
                    && Math.abs(s.startX / terrainWidth - col) + Math.abs(s.startY / terrainHeight - row) == 1) {
                actorTriggers[i][1] = 1;
                startScript(i);
                return;
            }
        }
    }

    /**
     * Fire: the actor in the cell the hero faces turns to him and runs its script.
     */
    private void talk() {
        int x = area.startX + dx(area.count) * terrainWidth;
        int y = area.startY + dy(area.count) * terrainHeight;
        for (int i = 0; i < mapActors.size(); i++) {
            MovingActor a = (MovingActor) mapActors.elementAt(i);
            if (a.active && a.table.size() > 0 && intersects(x, y, terrainWidth, terrainHeight, a.startX, a.startY, terrainWidth, terrainHeight)) {
                if (a.state == 0 || a.state == 1) {
                    a.count = area.count == -1 ? 1 : area.count == 1 ? -1 : 2 - area.count;
                    MovingActor.playStandAnim(a);
                }
                MovingActor.playStandAnim(area);
                startScript(i);
                return;
            }
        }
    }

    /**
     * Sprite of an actor: its sprite id (the width field, MovingActor's actorID) names a man.txt
     * record, whose mapman slot gives the .ani. Kept until releaseSprites.
     */
    final Animation getActorSprite(Stage actor) {
        String source = spriteSource(actor.actorId);
        Animation anim = (Animation) spriteCache.get(source);
        if (anim == null) {
            anim = new Animation(source);
            spriteCache.put(source, anim);
        }
        return anim;
    }

    private static String spriteSource(int id) {
        Label man = findMan(id);
        return mapSprites[man == null ? 0 : man.mapManId].source;
    }

    /**
     * The man.txt record with the id, null if none.
     */
    private static Label findMan(int id) {
        for (int i = 1; i < characters.length; i++) {
            if (characters[i] != null && characters[i].id == id) {
                return characters[i];
            }
        }
        return null;
    }

    /**
     * A sprite of its own for the actor; the caller releases it.
     */
    final Animation selectEntries(MovingActor actor) {
        return new Animation(spriteSource(actor.actorId));
    }

    // script

    private void startScript(int owner) {
        Stage s = (Stage) mapActors.elementAt(owner);
        if (s.table == null || s.table.size() == 0) return;
        scriptOwner = owner;
        scriptRows = s.table;
        scriptNode = null;
        jumpRow = -1;
        screenState = 3;
        runFrom(0);
    }

    /**
     * Runs rows from pos on until one waits (its node stays open) or the script ends.
     */
    private void runFrom(int pos) {
        running = true;
        while (scriptRows != null) {
            if (pos < 0 || pos >= scriptRows.size()) {
                endScript();
                break;
            }
            scriptPos = pos;
            Counter node = buildNode((Vector) scriptRows.elementAt(pos));
            if (node == null) {
                endScript();
                break;
            }
            scriptNode = node;
            if (node.kind == 69) {
                Notice n = (Notice) node;
                showMessage(n.title.length() > 0 ? n.title + "：" + n.body : n.body, node);
            } else if (node.kind == 12) {
                choiceLines = null;
                if (screenState == 3) {
                    choiceIndex = 0;
                    screenState = 12;
                }
            } else {
                selectEntries((Command) node);
            }
            if (scriptRows == null || scriptNode != node || !node.closed) break;
            pos = nextPos();
        }
        running = false;
    }

    /**
     * The row after the current one, or the row a jump asked for.
     */
    private int nextPos() {
        int pos = scriptPos + 1;
        if (jumpRow >= 0) {
            Stage owner = (Stage) mapActors.elementAt(scriptOwner);
            Vector row = owner.findRow(jumpRow);
            scriptRows = owner.table;
            pos = row == null ? scriptRows.size() : scriptRows.indexOf(row);
            jumpRow = -1;
        }
        return pos;
    }

    private void endScript() {
        scriptRows = null;
        scriptNode = null;
        scriptOwner = -1;
        jumpRow = -1;
        if (screenState == 3 || screenState == 12) {
            screenState = 2;
        }
        if ((screenState == 7 || screenState == 8) && messageReturn == 3) {
            messageReturn = 2;
        }
    }

    private static String arg(Vector row, int i) {
        return i < row.size() ? (String) row.elementAt(i) : "";
    }

    private static int num(Vector row, int i) {
        return i < row.size() ? Integer.parseInt((String) row.elementAt(i)) : 0;
    }

    private Stage actorOf(int key) {
        if (key == -1) return area;
        if (key == -2) key = scriptOwner;
        if (key < 0 || key >= mapActors.size()) return null;
        return (Stage) mapActors.elementAt(key);
    }

    /**
     * The node of a script row [row id, kind, arguments...]. An actor argument is the actor's
     * index in the map file, -1 the hero, -2 the script's owner. A row that waits goes on when its
     * node is closed; the others go on at once.
     * <pre>
     * kind args                        does
     *  0                               ends the script
     * 69  manId|text                   box "name：text" (name from man.txt); waits
     * 89  text|yesRow|noRow            yes/no box, then jumps to yesRow or noRow
     * 12  text|option:row|...          choice box; fire jumps to the option's row, back to the
     *                                  last option's
     * 37  row                          jumps to the row with that id
     * 22  actor|col|row|mode           actor walks to the cell; mode 2 goes on at once
     * 35  col|row|text                 caption over the cell
     * 36  unit|level                   a general joins the party (box)
     * 38  fixed|winRow|loseRow|unit:level,...
     *                                  battle (fixed != 0: flight fails), then jumps to winRow or
     *                                  loseRow
     *  1  amount                       gold (box)
     *  2  itemId|level                 an item into the bag (box)
     *  3  switch|value                 sets the task switch
     *  4  switch|value|row             jumps to row when the switch has the value
     *  5  actor|ticks                  actor waits; waits
     *  6  actor|behaviour              sets the actor's MovingActor index
     *  7  actor                        death flash, then the actor is gone; waits
     *  8  actor                        the actor is gone
     *  9  actor|facing                 actor turns
     * 10  actor|mode|col&amp;row|...   actor walks the route; mode 2 goes on at once
     * 11  text                         box
     * 13                               shop; waits
     * 14  game|level|winRow|loseRow    mini-game (0 mines, 1 tank, 2 sniper, 3 traitors), then
     *                                  jumps to winRow or loseRow
     * 15  point                        world map travel from the point; ends the script
     * 16  level|col|row|facing         goes to the level; ends the script
     * </pre>
     */
    private Counter buildNode(Vector row) {
        int kind = num(row, 1);
        Command c;
        switch (kind) {
        case 0:
            return null;
        case 69: {
            Label man = findMan(num(row, 2));
            return new Notice(69, man == null ? "" : man.name, arg(row, 3), num(row, 2));
        }
        case 89:
            return new Command(89, arg(row, 2), 0, num(row, 3), num(row, 4));
        case 12: {
            int n = row.size() - 3;
            String[] options = new String[n];
            int[] values = new int[n];
            for (int i = 0; i < n; i++) {
                String option = arg(row, 3 + i);
                int colon = option.lastIndexOf(':');
                options[i] = option.substring(0, colon);
                values[i] = Integer.parseInt(option.substring(colon + 1));
            }
            return new DialogMessage(12, arg(row, 2), options, actorOf(-2), values);
        }
        case 37:
            return new Command(37, num(row, 2));
        case 22:
            return new Command(22, num(row, 5), num(row, 3) * terrainWidth, num(row, 4) * terrainHeight, actorOf(num(row, 2)));
        case 35:
            return new Command(35, 0, num(row, 2), num(row, 3), arg(row, 4));
        case 36:
            return new Command(36, newGeneral(num(row, 2), num(row, 3)));
        case 38: {
            Vector units = new Vector();
            String[] list = Initializer.split(arg(row, 5), ',');
            for (int i = 0; i < list.length; i++) {
                units.addElement(Initializer.parseInts(list[i], ':'));
            }
            return new Command(38, units, num(row, 3), num(row, 4), num(row, 2) != 0);
        }
        case 1:
            return new Command(1, num(row, 2));
        case 2:
        case 3:
            return new Command(kind, num(row, 2), num(row, 3));
        case 4:
            return new Command(4, num(row, 2), num(row, 3), num(row, 4));
        case 5:
        case 6:
        case 9:
            return new Command(kind, num(row, 3), actorOf(num(row, 2)));
        case 7:
        case 8:
            return new Command(kind, 0, actorOf(num(row, 2)));
        case 10: {
            int n = row.size() - 4;
            int[] cols = new int[n];
            int[] rows = new int[n];
            for (int i = 0; i < n; i++) {
                int[] point = Initializer.parseInts(arg(row, 4 + i), '&');
                cols[i] = point[0];
                rows[i] = point[1];
            }
            c = new Command(10, cols, rows, num(row, 2), num(row, 3));
            c.stage = actorOf(num(row, 2));
            return c;
        }
        case 11:
            c = new Command(11, 0, 0);
            c.str = arg(row, 2);
            return c;
        case 14:
            return new Command(14, num(row, 4), num(row, 5), num(row, 2), num(row, 3));
        case 16:
            c = new Command(16, num(row, 2), num(row, 3) * terrainWidth, num(row, 4) * terrainHeight);
            c.w = num(row, 5);
            return c;
        }
        return new Command(kind, num(row, 2));
    }

    /**
     * Runs one script node. Nodes that finish at once are closed here; the others are closed
     * when their actor, box or sub-screen is done. A jump (37) from outside a running row (a
     * mini-game's or a battle's end) goes on with the script at that row.
     */
    final void selectEntries(Command node) {
        MovingActor a = node.stage instanceof MovingActor ? (MovingActor) node.stage : null;
        switch (node.kind) {
        case 89:
            showMessage(node.text);
            return;
        case 37:
            jumpRow = node.ID;
            closeNode(node);
            if (!running && scriptRows != null) {
                scriptNode = node;
                continueScript();
            }
            return;
        case 22:
            if (a == null) break;
            if (a.state != 2 && a.state != 3) {
                a.baseState = a.state;
            }
            MovingActor.setTarget(a, node.x, node.y);
            if (node.ID == 2) {
                a.state = 2;
                break;
            }
            a.state = 3;
            a.parent = node;
            return;
        case 10: {
            if (a == null) break;
            int[][] route = new int[node.points.length][];
            for (int i = 0; i < route.length; i++) {
                // setRoute keeps the points last first
                route[route.length - 1 - i] = new int[] {node.points[i], node.ys[i]};
            }
            if (a.state != 2 && a.state != 3) {
                a.baseState = a.state;
            }
            MovingActor.setRoute(a, route);
            MovingActor.setTarget(a, a.startX, a.startY);
            if (node.y == 2) {
                a.state = 2;
                break;
            }
            a.state = 3;
            a.parent = node;
            return;
        }
        case 35:
            captions.addElement(new CaptionItem(this, 0, 0, node.x, node.y, terrainWidth, terrainHeight, 0, node.str));
            break;
        case 36:
            addToParty(node.owner);
            addPendingMessage(getUnitName(node.owner) + "加入了队伍");
            break;
        case 38:
            startBattle(node);
            return;
        case 1:
            gold += node.ID;
            addPendingMessage("获得金钱 " + node.ID);
            break;
        case 2: {
            Weapon item = new Weapon(this, node.x, node.y);
            addItem(item);
            addPendingMessage("获得 " + Weapon.getName(item, item.index, this));
            break;
        }
        case 3:
            switches[node.x] = node.y;
            break;
        case 4:
            if (switches[node.ID] == node.x) {
                jumpRow = node.y;
            }
            break;
        case 5:
            if (a == null) break;
            a.baseState = a.state;
            a.waitTicks = node.ID;
            a.state = 4;
            a.parent = node;
            return;
        case 6:
            if (a == null) break;
            a.state = node.ID;
            a.baseState = node.ID;
            break;
        case 7:
            if (a == null) break;
            MovingActor.startDeath(a, node);
            return;
        case 8:
            if (node.stage != null) {
                node.stage.active = false;
            }
            break;
        case 9:
            if (a == null) break;
            a.count = node.ID;
            MovingActor.playStandAnim(a);
            break;
        case 11:
            addPendingMessage(node.str);
            break;
        case 13:
            startShop(node);
            return;
        case 14:
            startMiniGame(node);
            return;
        case 15:
            startTravel(node);
            return;
        case 16:
            closeNode(node);
            endScript();
            loadLevel(node.ID, node.x, node.y, node.w);
            addPendingMessage(currentMapName);
            return;
        }
        closeNode(node);
    }

    /**
     * Script kind 13: the shop at its main menu; ItemMenu.exitMenu closes the node and goes on.
     */
    private void startShop(Command node) {
        shopNode = node;
        itemMenu = new ItemMenu(this, display, 0);
        loadItemImages();
        enterState(9);
    }

    private void startBattle(Command node) {
        battleNode = node;
        beginBattle(node.items, node.fixedBattle);
    }

    /**
     * Script row 14: mini-game node.w (0 mines, 1 tank, 2 sniper, 3 traitors) at level node.h;
     * the script goes on with row node.x after a win, node.y after a loss (BaseScreen.leave).
     */
    private void startMiniGame(Command node) {
        BaseScreen.pendingCommand = node;
        switch (node.w) {
        case 0:
            miniGame = new MineGame(this);
            break;
        case 1:
            miniGame = new ShootScreen(this);
            break;
        case 2:
            miniGame = new ShootMission(this);
            break;
        default:
            miniGame = new TraitorHuntScreen(this);
            break;
        }
        arrowImage = DrawUtil.loadImage(arrowImage, "/ui/arrow.png");
        miniGame.onEnter(node.h);
        // the rules wait behind a box still open
        enterState(20);
        showMessage(miniGame.getTitle(), null);
    }

    /**
     * Travel on the world map from point node.ID; the script ends here.
     */
    private void startTravel(Command node) {
        closeNode(node);
        endScript();
        arrowImage = DrawUtil.loadImage(arrowImage, "/ui/arrow.png");
        int state = screenState;
        MapNavigator.show(this, node.ID, 0, 1, 0, 2);
        // show sets 72 itself; a box still open goes back to it
        screenState = state;
        enterState(72);
    }

    /**
     * The node is done; continueScript then goes on.
     */
    static void closeNode(Counter node) {
        if (node == null) return;
        node.closed = true;
        if (node == shopNode) {
            shopNode = null;
        }
    }

    /**
     * Goes on with the script when its current node is done.
     */
    final void continueScript() {
        if (running || scriptRows == null || scriptNode == null || !scriptNode.closed) return;
        if (scriptNode.kind == 7 && ((Command) scriptNode).stage != null) {
            ((Command) scriptNode).stage.active = false;
        }
        if (screenState != 7 && screenState != 8) {
            screenState = 3;
        }
        runFrom(nextPos());
    }

    /**
     * The cursor after up (-1, 2) or down (-2, 8), wrapping round n rows; other keys keep it.
     */
    private static int moveCursor(int key, int index, int n) {
        if (key == -1 || key == 50) {
            return index > 0 ? index - 1 : n - 1;
        }
        if (key == -2 || key == 56) {
            return index < n - 1 ? index + 1 : 0;
        }
        return index;
    }

    /**
     * Fire, 5 or the left soft key.
     */
    private static boolean isFire(int key) {
        return key == -6 || key == -5 || key == 53;
    }

    /**
     * Keys of the choice box (state 12): up and down move, fire takes the option, -7 the last.
     */
    private void choiceKey(int key) {
        DialogMessage d = (DialogMessage) scriptNode;
        choiceIndex = moveCursor(key, choiceIndex, d.options.length);
        if (key == -7) {
            choiceIndex = d.options.length - 1;
        } else if (!isFire(key)) {
            return;
        }
        jumpRow = d.values[choiceIndex];
        screenState = 3;
        closeNode(d);
        continueScript();
    }

    private void paintChoice(Graphics g) {
        if (!(scriptNode instanceof DialogMessage)) return;
        DialogMessage d = (DialogMessage) scriptNode;
        int lineH = GameCanvas.font.getHeight();
        int w = display.getWidth() - 10;
        if (choiceLines == null) {
            choiceLines = DrawUtil.wrapText(d.text, w - 10);
        }
        String[] lines = choiceLines;
        int h = (lines.length + d.options.length) * lineH + 10;
        int x = 5;
        int y = display.getHeight() - h - 20;
        int color = g.getColor();
        drawFrame(g, x, y, w, h, true);
        g.setColor(255, 255, 255);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x + 5, y + 5 + i * lineH, 0);
        }
        int top = y + 5 + lines.length * lineH;
        for (int i = 0; i < d.options.length; i++) {
            g.drawString(d.options[i], x + 20, top + i * lineH, 0);
        }
        if (cursorImage != null) {
            g.drawImage(cursorImage, x + 5 + (animTick / 5) % 2, top + choiceIndex * lineH + ((lineH - cursorImage.getHeight()) >> 1), 0);
        }
        g.setColor(color);
        drawCornerButtons(g, true, true);
    }

    /**
     * Key 0 on the map and on the world map: the in-game menu over the state it came from.
     */
    static void openGameMenu() {
        pushState();
        menuBase = screenState;
        menuIndex = 0;
        screenState = 4;
    }

    /**
     * ItemMenu "给予装备": choose the general who gets the selected item.
     */
    final void chooseEquipTarget() {
        openChooser(1);
    }

    /**
     * ItemMenu "给予使用": choose the general the selected item is used on.
     */
    final void chooseUseTarget() {
        openChooser(2);
    }

    /**
     * The character sheet of unit (InventoryScreen), over whatever state opened it.
     */
    final void openSheet(Battler unit) {
        pushState();
        loadItemImages();
        sheet = new InventoryScreen(this);
        sheet.hero = unit;
        sheet.panel = Battler.getSpriteSheet(unit.index, this);
        InventoryScreen.pageLines = null;
        screenState = 5;
    }

    final void closeSheet() {
        popState();
        sheet.release();
    }

    private void menuKey(int key) {
        menuIndex = moveCursor(key, menuIndex, MENU_ITEMS.length);
        if (key == -7) {
            popState();
            return;
        }
        if (!isFire(key)) return;
        switch (menuIndex) {
        case 0:
            Vector party = partyList();
            if (party.size() > 1) {
                openChooser(0);
            } else if (party.size() == 1) {
                openSheet((Battler) party.elementAt(0));
            }
            return;
        case 1:
            openBag();
            return;
        case 2:
            pushState();
            screenState = 6;
            return;
        case 3: {
            // The point of this level; travel keeps it in mapPointIndex.
            int index = mapPointIndex;
            for (int i = 0; i < MapNavigator.mapPoints.length; i++) {
                if (MapNavigator.mapPoints[i].sceneIndex == currentLevel) {
                    index = i;
                }
            }
            popState();
            MapNavigator.show(this, index, 0, 0, 0, screenState);
            return;
        }
        case 4:
            MenuScreen.openOptions(4);
            return;
        case 5:
            MenuScreen.openHelp(display);
            return;
        case 6:
            if (saveGame()) {
                showMessage("游戏已保存", null);
            } else {
                showMessage("保存失败", null);
            }
            return;
        case 7:
            stateStack.removeAllElements();
            if (MapNavigator.instance != null) {
                MapNavigator.instance.release();
            }
            display.lastKey = 21;
            display.pendingCommand = 1;
            return;
        default:
            popState();
            return;
        }
    }

    /**
     * A framed list in the middle of the screen, the cursor on index.
     */
    private static void paintList(Graphics g, String[] items, int index) {
        int w = 0;
        for (int i = 0; i < items.length; i++) {
            w = Math.max(w, GameCanvas.font.stringWidth(items[i]));
        }
        w += 30;
        int h = items.length * GameCanvas.font.getHeight() + 10;
        drawMenuList(g, items, (display.getWidth() - w) >> 1, (display.getHeight() - h) >> 1, w, h, index);
    }

    /**
     * The tasks of /option/task.txt whose switch the story has set.
     */
    private void paintTasks(Graphics g) {
        Vector names = new Vector();
        for (int i = 0; i < Effect.tasks.length; i++) {
            if (switches[Effect.tasks[i].switchIndex] != 0) {
                names.addElement(Effect.tasks[i].name);
            }
        }
        if (names.size() == 0) {
            names.addElement("暂无任务");
        }
        int lineH = GameCanvas.font.getHeight();
        int w = display.getWidth() - 20;
        int h = (names.size() + 1) * lineH + 15;
        int x = 10;
        int y = (display.getHeight() - h) >> 1;
        int color = g.getColor();
        drawFrame(g, x, y, w, h, true);
        g.setColor(255, 255, 0);
        g.drawString("任务列表", x + 10, y + 5, 0);
        g.setColor(255, 255, 255);
        for (int i = 0; i < names.size(); i++) {
            g.drawString((String) names.elementAt(i), x + 20, y + 10 + (i + 1) * lineH, 0);
        }
        g.setColor(color);
        drawCornerButtons(g, false, true);
    }

    /**
     * The generals: the battle line, then the others, each once.
     */
    private Vector partyList() {
        Vector list = new Vector();
        if (allyUnits != null) {
            for (int i = 0; i < allyUnits.length; i++) {
                if (allyUnits[i] != null) {
                    list.addElement(allyUnits[i]);
                }
            }
        }
        for (int i = 0; i < activeUnits.size(); i++) {
            if (!list.contains(activeUnits.elementAt(i))) {
                list.addElement(activeUnits.elementAt(i));
            }
        }
        return list;
    }

    private void openChooser(int purpose) {
        pushState();
        chooseBase = screenState;
        chooseFor = purpose;
        chooseIndex = 0;
        screenState = 10;
    }

    private void paintChooser(Graphics g) {
        Vector party = partyList();
        String[] names = new String[party.size()];
        for (int i = 0; i < names.length; i++) {
            Battler b = (Battler) party.elementAt(i);
            names[i] = new StringBuffer(getUnitName(b)).append(" LV").append(b.level).append(" ").append(b.hp).append("/").append(b.prevMaxHp).toString();
        }
        paintList(g, names, chooseIndex);
        drawCornerButtons(g, true, true);
    }

    /**
     * Fire on a general: his sheet (from the menu), or the bag's selected item equipped on him or
     * used on him; then back to the bag.
     */
    private void chooseKey(int key) {
        Vector party = partyList();
        chooseIndex = moveCursor(key, chooseIndex, party.size());
        if (key == -7) {
            popState();
            return;
        }
        if (!isFire(key)) return;
        Battler unit = (Battler) party.elementAt(chooseIndex);
        if (chooseFor == 0) {
            openSheet(unit);
            return;
        }
        popState();
        ItemMenu menu = itemMenu;
        Weapon item = menu.selectedItem;
        Vector list = getBag(Weapon.getSetIndex(item.index, this));
        if (chooseFor == 1) {
            Weapon old;
            if (Weapon.isWeapon(item.index, this)) {
                old = unit.weapon;
                unit.weapon = item;
            } else {
                int slot = Battler.indexOfSet(unit, Weapon.getSetIndex(item.index, this));
                old = unit.equipment[slot];
                unit.equipment[slot] = item;
            }
            list.removeElement(item);
            if (old != null) {
                addItem(old);
            }
            Battler.applyAllBuffs(unit);
            showMessage(new StringBuffer(getUnitName(unit)).append(" 装备了 ").append(Weapon.getName(item, item.index, this)).toString(), null);
        } else {
            Weapon.useItem(item, this, unit);
            if (--item.level <= 0) {
                list.removeElement(item);
            }
        }
        menu.cancelAction();
        menu.wrappedLines = null;
        if (menu.subCursor >= list.size()) {
            menu.subCursor = list.size() - 1;
        }
        if (menu.subCursor < 0) {
            menu.subCursor = 0;
            menu.mode = 0;
        }
    }

    /**
     * ItemMenu: 0 the shop's main menu, 1/2 the shops and 8 the forge list (trade page), 4 sell and
     * 5 the bag (item page); 6 and 9 their action menus over the page.
     */
    private void paintItemMenu(Graphics g) {
        ItemMenu menu = itemMenu;
        switch (menu.state) {
        case 0:
            drawBackground(g);
            ItemMenu.drawFrame(g);
            paintPanel(g, SHOP_ITEMS, menu.menuCursor);
            drawCornerButtons(g, true, true);
            return;
        case 1:
        case 2:
        case 8:
            menu.drawTradePage(g);
            return;
        case 9:
            menu.drawTradePage(g);
            paintPanel(g, menu.actionNames, menu.menuCursor);
            return;
        case 6:
            menu.drawItemPage(g);
            paintPanel(g, menu.actionNames, menu.menuCursor);
            return;
        default:
            menu.drawItemPage(g);
            return;
        }
    }

    /**
     * A text panel in the middle of the screen, as wide as its widest item and 40 px, the cursor
     * on index.
     */
    private static void paintPanel(Graphics g, String[] items, int index) {
        int w = 0;
        for (int i = 0; i < items.length; i++) {
            w = Math.max(w, GameCanvas.font.stringWidth(items[i]));
        }
        w += 40;
        int h = items.length * GameCanvas.font.getHeight() + 10;
        ItemMenu.drawTextPanel(g, items, (display.getWidth() - w) >> 1, (display.getHeight() - h) >> 1, w, h, index);
    }

    /**
     * The item icons and the row frame of the bag, the shop and the character sheet.
     */
    private void loadItemImages() {
        weaponIconImage = DrawUtil.loadImage(weaponIconImage, Weapon.iconPath);
        itemFrameImage = DrawUtil.loadImage(itemFrameImage, "/ui/itemframe.png");
    }

    // party and items

    /**
     * The bag's Vector of the item set.
     */
    static Vector getBag(int set) {
        return bags[set];
    }

    /**
     * A new item of the id, whole: its level is the full durability (a stack of one for supplies).
     */
    final Weapon newItem(int itemId) {
        return new Weapon(this, itemId, Weapon.getMaxUses(itemId, this));
    }

    /**
     * Into the bag's Vector of its set; supplies of the same id stack (level is the count).
     */
    final void addItem(Weapon item) {
        Vector list = getBag(item.index / Weapon.itemsPerSet);
        if (Weapon.isSupply(item.index, this)) {
            for (int i = 0; i < list.size(); i++) {
                Weapon held = (Weapon) list.elementAt(i);
                if (held.index == item.index) {
                    held.level += item.level;
                    return;
                }
            }
        }
        list.addElement(item);
    }

    /**
     * A general of unit data index unit at level, with the unit's starting skills.
     */
    private Battler newGeneral(int unit, int level) {
        Battler b = new Battler(this, unit);
        Battler.setupLevel(b, unit, level, this);
        int[][] skills = Battler.getStartingSkills(unit);
        for (int i = 0; i < skills.length; i++) {
            Battler.addSkill(b, skills[i][0], skills[i][1]);
        }
        return b;
    }

    /**
     * Into the first free place of the battle line (allyUnits), else the reserve (activeUnits).
     */
    private void addToParty(Battler b) {
        for (int i = 0; i < allyUnits.length; i++) {
            if (allyUnits[i] == null) {
                allyUnits[i] = b;
                return;
            }
        }
        activeUnits.addElement(b);
    }

    /**
     * The unit's item of that set has broken: it comes off (back into the bag, to be repaired) and the
     * stats are worked out again.
     */
    final void unequipBroken(Battler unit, int set) {
        Weapon item = unit.weapon;
        if (item != null && Weapon.getSetIndex(item.index, this) == set) {
            unit.weapon = null;
        } else {
            int slot = Battler.indexOfSet(unit, set);
            item = unit.equipment[slot];
            unit.equipment[slot] = null;
        }
        Battler.applyAllBuffs(unit);
        getBag(set).addElement(item);
        addPendingMessage(getUnitName(unit) + "的" + Weapon.getName(item, item.index, this) + "损坏了");
    }

    /**
     * An equipped item wears by one in each fight it takes part in; true when it has just broken.
     */
    final boolean wearItem(Weapon item) {
        if (item.level > 0) {
            item.level--;
            return item.level == 0;
        }
        return false;
    }

    /**
     * The shop's healing: every general back to full HP and MP.
     */
    final void healParty() {
        Vector party = partyList();
        for (int i = 0; i < party.size(); i++) {
            Battler b = (Battler) party.elementAt(i);
            b.hp = b.prevMaxHp;
            b.mp = b.prevMaxMp;
            b.visible = true;
        }
    }

    /**
     * The number of skills the unit holds (rows of effects in use).
     */
    static int countSkills(Battler unit) {
        return unit.skillCount;
    }

    final String getUnitName(Battler unit) {
        return Battler.getName(unit.index, this);
    }

    // battle

    /**
     * The battle command 物品行囊: the item bag over the battle; ItemMenu.exitMenu comes back.
     */
    final void openBag() {
        pushState();
        itemMenu = new ItemMenu(this, display, 0);
        loadItemImages();
        itemMenu.resetItemList();
        screenState = 9;
    }

    /**
     * Ends the battle: the generals stand down (statuses and effects end), the living ones in line
     * stay there and the others go back to the reserve, and the screen goes back to where the
     * battle started. Called directly after a successful flight: a script battle then
     * goes on with its loss row.
     */
    final void endBattle() {
        Vector reserve = new Vector();
        for (int i = 0; i < activeUnits.size(); i++) {
            Battler general = (Battler) activeUnits.elementAt(i);
            if (indexOfGeneral(general, true) < 0) {
                reserve.addElement(general);
            }
            Battler.resetState(general);
            general.finished = false;
            general.status = null;
            if (general.effect != null) {
                general.effect = null;
                if (general.hp > 0) {
                    Battler.applyAllBuffs(general);
                }
            }
        }
        activeUnits = reserve;
        Battler.releaseAllCaches();
        playMusic("map");
        popState();
        if (battleNode != null) {
            Command node = battleNode;
            battleNode = null;
            closeNode(node);
            selectEntries(new Command(37, node.y));
        }
    }

    /**
     * Each living general gains the experience his hits earned (expRecords, from expForHit)
     * and goes up a level each time it fills turnCost; gold comes from the enemies' levels and ranks.
     * A script battle goes on with its win row.
     */
    final void onBattleWon() {
        Command node = battleNode;
        battleNode = null;
        StringBuffer text = new StringBuffer("战斗胜利！");
        for (int i = 0; i < expRecords.size(); i++) {
            int[] record = (int[]) expRecords.elementAt(i);
            if (record[0] < 0) {
                continue;
            }
            Battler general = (Battler) activeUnits.elementAt(record[0]);
            if (general.hp <= 0) {
                continue;
            }
            int level = general.level;
            general.exp += record[1];
            while (general.exp >= general.nextLevelExp) {
                Battler.levelUp(general, false);
            }
            text.append("&").append(getUnitName(general)).append(" 经验+").append(record[1]);
            if (general.level > level) {
                text.append(" 升到").append(general.level).append("级");
            }
        }
        int money = 0;
        for (int i = 0; i < enemyQueue.size(); i++) {
            Battler enemy = (Battler) enemyQueue.elementAt(i);
            money += 20 * enemy.level * (Battler.getUnitRank(enemy.index) + 1);
        }
        gold += money;
        text.append("&金币+").append(money);
        endBattle();
        showMessage(text.toString(), null);
        if (node != null) {
            closeNode(node);
            selectEntries(new Command(37, node.x));
        }
    }

    /**
     * All generals down: the game is over; after the box the main menu opens (update, state 15).
     */
    static void onBattleLost() {
        instance.battleNode = null;
        instance.endBattle();
        screenState = 15;
        showMessage("我军全军覆没，游戏结束。", null);
    }

    /**
     * The slot of a unit in the left line (true) or the right line (false), -1 if not there.
     */
    static int indexOfGeneral(Battler unit, boolean ally) {
        Battler[] line = ally ? instance.allyUnits : instance.enemyUnits;
        for (int i = 0; i < line.length; i++) {
            if (line[i] == unit) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first living unit of reserve that is not in line and not already queued to step in.
     */
    static Battler findIdleUnit(Vector reserve, Battler[] line, Vector queue) {
        for (int i = 0; i < reserve.size(); i++) {
            Battler unit = (Battler) reserve.elementAt(i);
            if (unit.hp <= 0 || !unit.visible) {
                continue;
            }
            boolean busy = false;
            for (int j = 0; j < line.length; j++) {
                if (line[j] == unit) {
                    busy = true;
                }
            }
            for (int j = 0; j < queue.size(); j++) {
                if (((MapData) queue.elementAt(j)).bottom == unit) {
                    busy = true;
                }
            }
            if (!busy) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Whether a side still has a living unit, in line or waiting: the party (true) or the enemies.
     */
    final boolean hasLivingUnit(boolean ally) {
        Vector units = ally ? activeUnits : enemyQueue;
        for (int i = 0; i < units.size(); i++) {
            Battler unit = (Battler) units.elementAt(i);
            if (unit.visible && unit.hp > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A general of the swap list who can step in: alive and not in line.
     */
    final boolean canStepIn(Battler unit) {
        return unit.hp > 0 && indexOfGeneral(unit, true) < 0;
    }

    /**
     * Experience needed to go up from the level.
     */
    static int expForLevel(Battler unit, int level) {
        return level * 100;
    }

    /**
     * Experience a hit earns: the hp it changed, more against a higher level.
     */
    static int expForHit(Battler attacker, int value, Battler target) {
        return Math.abs(value) * target.level / attacker.level;
    }

    /**
     * Starts a battle against group (int[] {unit id, level} each) with the party. fixed: flight
     * always fails. The first living generals stand on the left, the first enemies on the right
     * (lineSize places each); the others wait and step in when one falls.
     */
    final void beginBattle(Vector group, boolean fixed) {
        battleHandler = new BattleHandler(this, display);
        enemyUnits = new Battler[lineSize];
        allyLabelWidths = new int[lineSize];
        enemyLabelWidths = new int[lineSize];
        allyOffsets = new int[lineSize];
        enemyOffsets = new int[lineSize];
        enemyQueue = new Vector();
        actionQueue = new Vector();
        expRecords = new Vector();
        actorList = new Vector();
        for (int i = 0; i < group.size(); i++) {
            int[] unit = (int[]) group.elementAt(i);
            Battler enemy = newGeneral(unit[0], unit[1]);
            enemyQueue.addElement(enemy);
            actorList.addElement(enemy);
            if (i < lineSize) {
                enemyUnits[i] = enemy;
            }
        }
        // the whole party, the line first, is the roster of the battle
        activeUnits = partyList();
        allyUnits = new Battler[lineSize];
        int n = 0;
        for (int i = 0; i < activeUnits.size(); i++) {
            Battler general = (Battler) activeUnits.elementAt(i);
            Battler.resetState(general);
            general.finished = false;
            general.visible = general.hp > 0;
            if (general.visible && n < lineSize) {
                allyUnits[n++] = general;
            }
            actorList.addElement(general);
        }
        // the lines stand off screen and slide in (phase 0)
        sideMargin = 40;
        for (int i = 0; i < lineSize; i++) {
            allyLabelWidths[i] = sideMargin + 40;
            enemyLabelWidths[i] = sideMargin + 40;
        }
        bottomMargin = display.getHeight() - (display.getHeight() > 300 ? 260 : 135);
        // cast glow: the six cells of glowImage
        if (glowFrames == null) {
            glowFrames = new int[6][];
            for (int i = 0; i < 6; i++) {
                glowFrames[i] = new int[] { i * 32, 0, 32, 32 };
            }
        }
        battleBgImage = DrawUtil.loadImage(battleBgImage, "/battle/bg.png");
        avatarImage = DrawUtil.loadImage(avatarImage, "/battle/head.png");
        headsImage = DrawUtil.loadImage(headsImage, "/battle/heads.png");
        doneImage = DrawUtil.loadImage(doneImage, "/battle/done.png");
        shadowImage = DrawUtil.loadImage(shadowImage, "/battle/shadow.png");
        glowImage = DrawUtil.loadImage(glowImage, "/battle/glow.png");
        hitNumberImage = DrawUtil.loadImage(hitNumberImage, "/battle/number.png");
        missImage = DrawUtil.loadImage(missImage, "/battle/miss.png");
        arrowImage = DrawUtil.loadImage(arrowImage, "/ui/arrow.png");
        if (attackAnim == null) {
            attackAnim = new Animation("/attack/slash.ani");
            beatAttackAnim = new Animation("/attack/hit.ani");
            buttonAnim = new Animation("/attack/button.ani");
        }
        battlePhase = 0;
        subState = 0;
        selectedSlot = 0;
        slotCursor = 0;
        listCursor = 0;
        battleResult = 0;
        actionDelay = 15;
        hudX = 0;
        hudY = 0;
        hudVisible = false;
        active = false;
        playerTurn = true;
        fixedBattle = fixed;
        targetEnemies = false;
        hitFlash = false;
        commandNames = null;
        actors = null;
        currentUnit = null;
        chosenUnit = null;
        allyReserve = null;
        enemyReserve = null;
        // the battle waits behind a box still open
        pushState();
        enterState(16);
        playMusic("battle");
    }

    /**
     * A battle on the world map: one to three enemies drawn from the unit data's road list.
     */
    private void startRoadBattle() {
        Vector group = new Vector();
        int n = 1 + DrawUtil.randomInt(random, 3);
        for (int i = 0; i < n; i++) {
            group.addElement(DataLoader.roadUnits[DrawUtil.randomInt(random, DataLoader.roadUnits.length)]);
        }
        battleNode = null;
        beginBattle(group, false);
    }

    /**
     * Plays the sound.txt track of a purpose ("map", "battle") while the music is on.
     */
    private static void playMusic(String purpose) {
        if (musicEnabled) {
            for (int i = 0; i < Initializer.soundNames.length; i++) {
                if (Initializer.soundNames[i].equals(purpose)) {
                    musicPlayer.play(Initializer.soundTracks[i]);
                }
            }
        }
    }

    /**
     * The current general's skills with their cost, and the chosen one's description
     * (MenuScreen.pageLines from line pageIndex, as BattleHandler.handleSkillListKey scrolls it).
     */
    private void drawSkillList(Graphics g) {
        int n = countSkills(currentUnit);
        int lineH = GameCanvas.font.getHeight();
        int w = display.getWidth() - 20;
        String[] names = new String[n];
        for (int i = 0; i < n; i++) {
            int skill = currentUnit.effects[i][0];
            names[i] = Battle.getSkillName(skill, this) + " LV" + currentUnit.effects[i][1] + " 消耗 " + Battle.getSkillCost(skill, this);
        }
        drawMenuList(g, names, 10, 30, w, n * lineH + 10, listCursor);
        if (MenuScreen.pageLines == null) {
            MenuScreen.pageLines = DrawUtil.wrapText(Battle.getSkillDescription(currentUnit.effects[listCursor][0], this), w - 10);
            MenuScreen.pageIndex = 0;
        }
        int y = 30 + n * lineH + 15;
        drawFrame(g, 10, y, w, 3 * lineH + 10, false);
        int color = g.getColor();
        g.setColor(0xFFFFFF);
        for (int i = 0; i < 3 && MenuScreen.pageIndex + i < MenuScreen.pageLines.length; i++) {
            g.drawString(MenuScreen.pageLines[MenuScreen.pageIndex + i], 15, y + 5 + i * lineH, 0);
        }
        g.setColor(color);
        drawCornerButtons(g, true, true);
    }

    /**
     * BattleHandler.openTargetSelect set targetEnemies (true: the right side) and attackKind (0 a normal
     * attack, 1 the skill chosen in state 19). Fire queues the action and ends the command input.
     */
    private void targetKey(int key) {
        Battler[] line = targetEnemies ? enemyUnits : allyUnits;
        switch (key) {
        case -7:
            popState();
            return;
        case -1:
        case -3:
        case 50:
        case 52:
            do {
                if (--slotCursor < 0) {
                    slotCursor = line.length - 1;
                }
            } while (line[slotCursor] == null);
            return;
        case -2:
        case -4:
        case 54:
        case 56:
            do {
                if (++slotCursor >= line.length) {
                    slotCursor = 0;
                }
            } while (line[slotCursor] == null);
            return;
        case -6:
        case -5:
        case 53:
            Battler target = line[slotCursor];
            if (attackKind == 0) {
                popState();
                int[] hit = battleHandler.rollAttack(currentUnit.attack, currentUnit.dodge, currentUnit.critical, Battler.getUnitRank(currentUnit.index), target.attack, target.speed, target.dodge, target.critical, Battler.getUnitRank(target.index));
                MapData entry = new MapData();
                entry.frameCount = 1;
                entry.rows = -1;
                entry.critical = hit[1] != 0;
                entry.damage = -hit[0];
                entry.offsetX = -1;
                entry.offsetY = -1;
                entry.top = currentUnit;
                actionQueue.addElement(entry);
                chosenUnit = target;
                if (target.hp - hit[0] <= 0) {
                    battleHandler.queueAction(1, target);
                }
                battleHandler.recordExp(currentUnit, expForHit(currentUnit, -hit[0], target));
            } else {
                // back past the skill list too
                popState();
                popState();
                int skill = currentUnit.effects[listCursor][0];
                int cost = Battle.getSkillCost(skill, this);
                if (cost > currentUnit.mp) {
                    showMessage("武将内力不够!", null);
                    return;
                }
                actors = new Battler[] { target };
                battleHandler.queueSkill(skill, currentUnit.effects[listCursor][1], currentUnit, actors);
                BattleHandler.reduceStamina(currentUnit, cost);
            }
            battleHandler.endPhase(2);
            return;
        }
    }

    /**
     * BattleHandler.drawUnitList shows the party (activeUnits) at listCursor. Fire on a general who can
     * step in queues the same entry as a fallen unit's replacement: the current general walks out
     * and the chosen one walks in.
     */
    private void swapKey(int key) {
        listCursor = moveCursor(key, listCursor, activeUnits.size());
        if (key == -7) {
            popState();
            return;
        }
        if (!isFire(key)) return;
        Battler general = (Battler) activeUnits.elementAt(listCursor);
        if (canStepIn(general)) {
            popState();
            MapData entry = new MapData();
            entry.frameCount = 7;
            entry.rows = -1;
            entry.offsetX = -1;
            entry.offsetY = -1;
            entry.top = currentUnit;
            entry.bottom = general;
            actionQueue.addElement(entry);
            battleHandler.endPhase(2);
        }
    }
}
