/*
 * Draws and moves one particle whose kind picks its look: 0 a white diagonal streak, 1 a light
 * blue rounded square, 2 a yellow bar one pixel high, and any other kind draws nothing. Each draw
 * restores the previous color. moveAndCheckOut moves it left by speedX and returns true once posX
 * is below -size, for example at posX -5 with size 4.
 */
import javax.microedition.lcdui.Graphics;

public final class Particle {
    GameCanvas world;
    int originX;
    int originY;
    int posX;
    int posY;
    int speedX;
    int kind, size = 0;
    int timer = 0;

    public Particle(GameCanvas world, int particleType) {
        stepSize = 1;
        maxSteps = 3;
        this.world = world;
        kind = particleType;
    }

    final void draw(Graphics graphics, int cameraX, int cameraY) {
        Graphics g = graphics;
        switch (kind) {
            default:
                return;

            case 0:
                int color = g.getColor();
                g.setColor(255, 255, 255);
                g.drawLine(posX, posY, posX - size, posY + size);
                g.setColor(color);
                return;

            case 1:
                int color2 = g.getColor();
                g.setColor(154, 208, 239);
                // Only kind 1 uses the camera: originX 100, cameraX 130 and posX 50 draw at x 20.
                g.fillRoundRect(posX - (cameraX - originX), posY - (cameraY - originY), size, size, 5, 5);
                g.setColor(color2);
                return;

            case 2:
                int color3 = g.getColor();
                g.setColor(255, 255, 0);
                g.fillRect(posX, posY, size, 1);
                g.setColor(color3);
                return;
        }
    }

    final boolean moveAndCheckOut() {
        posX -= speedX;
        if (posX < -1 * size) {
            return true;
        }
        return false;
    }

    int stepSize;
    int maxSteps;
}
