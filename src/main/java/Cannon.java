/*
 * Holds the player's tank sprite, a separate aim marker and a muzzle flash. The tank keeps a fixed
 * x; moveY shifts it vertically and drags the marker along, while moveX slides only the marker.
 * All starting positions come from the display size at construction.
 */
import javax.microedition.lcdui.Graphics;

public final class Cannon {
	Animation tankAnim = null;
	int  tankX = 0;
	int tankY = 0;
	private int tankWidth=0;

	Bounds bounds = null;
	int animState = 0;
	int animFrame = 0;
	Animation centerAnim=null;
	int centerX=0;
	int centerY=0;

	Animation flashAnim = null;
	boolean firing = false;

	public Cannon(){
		tankAnim = new Animation("/monster/tank.ani");
		// Width of frame 0 of action 0, used as the aim marker's right-hand limit.
		tankWidth=Animation.getSize(tankAnim, 0, 0)[0];
		bounds = Animation.getBounds(tankAnim, 0, 0);

		tankX = GameScreen.display.getWidth() - 8;
		tankY = bounds.height + GameScreen.display.getHeight()*3/8;

		centerAnim = new   Animation("/magic/center.ani");

		centerX=GameScreen.display.getWidth()- tankWidth;
		centerY = tankY+bounds.y+8;

		flashAnim = new Animation("/magic/ex3.ani");
	}

	public final void moveX(int value){
		centerX += value;
		if (centerX < 0) {
			centerX = 0;
		} else if (centerX > GameScreen.display.getWidth()- tankWidth) {
			centerX = GameScreen.display.getWidth()- tankWidth;
		}
	}

	public final void moveY(int value){
		tankY += value;
		// On a 208-px-high display the tank's y is held between bounds.height + 78 and 169.
		if (tankY < bounds.height + GameScreen.display.getHeight()*3/8) {
			tankY = bounds.height + GameScreen.display.getHeight()*3/8;
		} else if (tankY > GameScreen.display.getHeight()*13/16) {
			tankY = GameScreen.display.getHeight()*13/16;
		}
		centerY = tankY+bounds.y+8;
	}

	// 只在水平方向偏移绘制
	public final void draw(Graphics g, int offsetX, int offsetY){
		Animation.paint(tankAnim, g, tankX + offsetX, tankY, animState, animFrame, false);
		// The marker blinks: frame 0 for five ticks of animTick, then frame 1 for the next five.
		Animation.paint(centerAnim, g, centerX + offsetX, centerY, 0, (GameScreen.animTick / 5) % 2 == 0 ? 0:1, false);
		if(firing){
			Animation.paint(flashAnim, g, centerX + offsetX - 10, centerY +10, 0, animFrame, true);
		}
	}
}
