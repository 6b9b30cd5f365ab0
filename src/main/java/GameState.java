/*
 * Screen contract: GameCanvas exits and enters screens on swaps, then drives update, paint and
 * keys.
 */
import javax.microedition.lcdui.Graphics;

public interface GameState {
    public void exit();

    public void enter();

    public void update();

    public void paint(Graphics graphics);

    public void keyPressed(int key);

    public void keyReleased(int key);
}
