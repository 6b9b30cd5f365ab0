/*
 * Runs the MIDP canvas that hosts the game. The constructor loads the loading animation, runs the
 * Initializer and restores saved scores and a finished flag from record stores. It then enters the
 * logo screen and starts a thread whose loop repaints, handles one pending command and updates the
 * current GameState each frame. Screens are swapped only in processCommand and openMenu, and both
 * call exit on the old screen first. While the canvas is hidden, paint shows a resume prompt,
 * commands and updates are skipped, and keyPressed acts only on key -6.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
extends Canvas
implements Runnable {
    int frameDelay;
    static String storeSuffix = "";
    GameMidlet midlet;
    private boolean running;
    static boolean showBounds = false;
    GameState screen;
    public static Font font;
    public byte state;
    private Thread thread;
    public byte pendingCommand = -1;
    int lastKey = -1;
    public static String title = " ";
    public static int loadingPercent = 0;
    int bestMines = 0;
    int bestTime = 0;
    int bestScore = 0;
    int bestRank = 0;
    String[] menuItems;
    static boolean loadingDone;
    static Animation loadingAnim;
    private boolean hidden;

    /**
     * Copies the whole resource into memory in 1024-byte chunks and decodes it as UTF-8. A missing
     * resource yields the empty string. Exceptions are printed, and any text decoded before the
     * exception is still returned.
     */
    public final String readResourceText(String resource) {
        String text = "";
        Object stream = null;
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        byte[] buffer = new byte[1024];
        try {
            int count;
            if ((stream = this.getClass().getResourceAsStream(resource)) != null) {
                while ((count = ((InputStream)stream).read(buffer)) > 0) {
                    dataOut.write(buffer, 0, count);
                }
                byte[] bytes = byteOut.toByteArray();
                text = new String(bytes, "UTF-8");
                ((InputStream)stream).close();
            }
            dataOut.close();
            byteOut.close();
        }
        catch (Exception e) {
            System.out.println(new StringBuffer("getTextByUTF Error:").append(e.toString()).toString());
        }
        System.gc();
        return text;
    }

    public GameCanvas(GameMidlet owner) {
        this.hidden = false;
        this.running = true;
        this.frameDelay = 40;
        loadingAnim = new Animation("/loadqiu.ani");
        new Initializer(this).initialize();
        SaveState saveState = new SaveState(null, this);
        try {
            // The store is opened with create set, so a missing store is made empty and its read
            // is skipped. Record 1 holds four single bytes, read in order with read(): each is 0
            // to 255, or -1 once the record runs out. Any exception is swallowed, and fields not
            // yet read keep their values.
            RecordStore store = RecordStore.openRecordStore(new StringBuffer("score").append(storeSuffix).toString(), true);
            int records = store.getNumRecords();
            if (records > 0) {
                byte[] data = store.getRecord(1);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
                DataInputStream dataIn = new DataInputStream(byteIn);
                saveState.canvas.bestMines = dataIn.read();
                saveState.canvas.bestTime = dataIn.read();
                saveState.canvas.bestScore = dataIn.read();
                saveState.canvas.bestRank = dataIn.read();
                byteIn.close();
                dataIn.close();
            }
            store.closeRecordStore();
        }
        catch (Exception e) {
        }
        try {
            // Record 1 of this store carries one boolean for saveState.progress.finished. Failures
            // are ignored, as in the score read.
            RecordStore store = RecordStore.openRecordStore(new StringBuffer("toplevel").append(storeSuffix).toString(), true);
            int records = store.getNumRecords();
            if (records > 0) {
                byte[] data = store.getRecord(1);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
                DataInputStream dataIn = new DataInputStream(byteIn);
                saveState.progress.finished = dataIn.readBoolean();
                byteIn.close();
                dataIn.close();
            }
            store.closeRecordStore();
        }
        catch (Exception e) {
        }
        GameScreen.display = this;
        this.setFullScreenMode(true);
        this.midlet = owner;
        this.screen = LogoScreen.getInstance(this);
        this.screen.enter();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The thread starts last, so the loop and key handlers find screen and musicPlayer already
        // set.
        this.thread = new Thread(this);
        GameScreen.musicPlayer = new MusicPlayer(this);
        this.thread.start();
    }

    /**
     * While hidden, the current screen's paint is skipped. A black frame with a centered prompt
     * and a label near the bottom-left is drawn instead, until key -6 clears hidden.
     */
    protected final void paint(Graphics g) {
        if (this.hidden) {
            String s;
            g.setFont(font);
            Graphics drawing = g;
            Displayable displayable = this;
            drawing.setColor(0, 0, 0);
            drawing.fillRect(0, 0, displayable.getWidth(), displayable.getHeight());
            // (width - textWidth) >> 1 centers the prompt: a 240-pixel-wide canvas and
            // 100-pixel-wide text give x = 70. The same is done vertically with the font height.
            int nWidth = font.stringWidth(s = "按左键继续游戏");
            int nHeight = font.getHeight();
            drawing.setColor(0xFFFFFF);
            drawing.drawString(s, displayable.getWidth() - nWidth >> 1, displayable.getHeight() - nHeight >> 1, 0);
            drawing.drawString("继续", 0, displayable.getHeight() - nHeight - 5, 0);
            return;
        }
        g.setFont(font);
        this.screen.paint(g);
    }

    @Override
    public final void run() {
        long frameEnd;
        long diff;
        long frameStart;
        // sleepMs is captured once, so later writes to frameDelay do not change this loop's
        // pacing.
        int sleepMs = this.frameDelay;
        while (this.running) {
            frameStart = System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();
            if (!this.hidden) {
                this.processCommand();
            }
            // Each frame sleeps for the rest of its period. A frame that took 15 ms sleeps 25 ms,
            // and one that took 40 ms or more loops again at once.
            if ((diff = (frameEnd = System.currentTimeMillis()) - frameStart) >= sleepMs) continue;
            try {
                Thread.sleep(sleepMs - diff);
            }
            catch (InterruptedException interruptedException) {}
        }
        // The loop ends only after stop() clears running; exit then asks the MIDlet to be
        // destroyed.
        this.exit();
    }

    /**
     * Resets frameDelay to 40 on every frame. A pendingCommand of -1 means none. Commands 1 and 5
     * open the menu; 0 and 10 switch to GameScreen with state 0, but only 0 calls enter; other
     * values are simply cleared. The command is consumed before update, so it acts only once.
     */
    final void processCommand() {
        this.frameDelay = 40;
        if (this.pendingCommand != -1) {
            switch (this.pendingCommand) {
                case 1: 
                case 5: {
                    this.openMenu();
                    break;
                }
                case 10: 
                case 0: {
                    GameCanvas gameCanvas = this;
                    if (gameCanvas.screen != null) {
                        gameCanvas.screen.exit();
                    }
                    gameCanvas.state = 0;
                    gameCanvas.screen = GameScreen.getInstance(gameCanvas);
                    switch (gameCanvas.pendingCommand) {
                        case 0: {
                            gameCanvas.screen.enter();
                            break;
                        }
                    }
                }
            }
            this.pendingCommand = -1;
        }
        // State 9 suspends updates of the current screen, while run keeps repainting.
        if (this.state == 9) return;
        this.screen.update();
    }

    /**
     * Exits the old screen before MenuScreen is fetched. lastKey then picks the menu's starting
     * action before enter runs: 0 resets its state, 21, 81 and 82 call their own methods, and any
     * other value does nothing extra.
     */
    private void openMenu() {
        if (this.screen != null) {
            this.screen.exit();
        }
        this.state = 1;
        this.screen = MenuScreen.getInstance(this);
        switch (this.lastKey) {
            case 0: {
                MenuScreen.resetState();
                break;
            }
            case 21: {
                ((MenuScreen)this.screen).enterMenu();
                break;
            }
            case 81: {
                ((MenuScreen)this.screen).beginGame();
                break;
            }
            case 82: {
                ((MenuScreen)this.screen).startTransition();
                break;
            }
        }
        this.screen.enter();
    }

    protected final void keyPressed(int key) {
        if (this.hidden) {
            // Keys other than -6 are dropped while hidden. Music resumes only if GameScreen.musicEnabled
            // is set.
            if (key == -6) {
                this.hidden = false;
                if (GameScreen.musicEnabled) {
                    GameScreen.musicPlayer.play(-1);
                }
            }
            return;
        }
        // Otherwise every press goes straight to the current screen. keyReleased forwards releases
        // even while hidden.
        this.screen.keyPressed(key);
    }

    protected final void keyReleased(int key) {
        this.screen.keyReleased(key);
    }

    public final void stop() {
        this.running = false;
    }

    /**
     * Exceptions from notifyDestroyed are swallowed, so exit always returns normally.
     */
    public final void exit() {
        try {
            this.midlet.notifyDestroyed();
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    @Override
    public final void showNotify() {
    }

    @Override
    public final void hideNotify() {
        // Switches paint and run to the resume-prompt mode. showNotify does nothing, so leaving
        // this mode takes key -6 in keyPressed.
        this.hidden = true;
        if (GameScreen.musicEnabled) {
            GameScreen.musicPlayer.stop();
        }
    }

    static {
        loadingDone = false;
        // loadingAnim starts null here and is assigned in the constructor.
        loadingAnim = null;
    }
}
