import java.util.Vector;

public class Stage {
//Instance
	GameScreen game = null;
	int index=0;
	int kind;
	Counter parent = null;

	int count;
	int group = 0;
	boolean active = true;
	
	int startX = 0;
	int startY = 0;
	Vector items;
	Vector table;	
	int width;
	int height;

	/**
	 * A frame past the last sequence resets to frame 0; changing to a different frame restarts
	 * wait at 0, while setting the same frame keeps it.
	 */
	final void setFrame(int frame, Animation anim){
		if(frame >= Animation.getActionCount(anim)){
			this.wait = 0;
			this.frame = 0;
			return;
		}
		if(frame != this.frame){
			this.wait = 0;
		}
		this.frame = frame;
	}
	
	int speed;
	int frame = 0;
	int wait = 0;
//Constructors
	//stage init
	public Stage(GameScreen game, int startX, int startY, int width, int height, Vector table, int collision) {
		this.game = game;
		this.startX = startX;
		this.startY = startY;
		this.items=null;
		this.width = width;
		this.height = height;
		
		// The collision argument is stored as speed.
		this.speed = collision;
	}
//Methods
	final Vector findRow(int row) {
		if(table == null){
			return null;
		}
		final int size = table.size();
		loop: for (int i = 0; i < size; i++) {
			Vector temp = (Vector) table.elementAt(i);
			if (temp == null) {
				continue loop;
			}
			final int n = temp.size();
			if (n == 0) {
				continue loop;
			}
			// A non-numeric first element throws NumberFormatException out of this method.
			if (Integer.parseInt((String) temp.elementAt(0)) == row) {
				return temp;
			}
		}
		return null;
	}
}
