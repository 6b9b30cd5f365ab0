/**
 * Enemy slot that starts inactive at x -16, with a frame timer of 2.
 */
public final class Runner {
	int posX=0;
	int posY=0;
	int type = 0;
	int frame = 0;
	boolean active=false;
	int frameTimer = 2;
	public Runner(int posY, int type) {
		active = false;
		this.posY = posY;
		this.posX = -16;
		this.type = type;
	}
}
