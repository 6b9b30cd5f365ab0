/*
 * Holds an actor's position, current animation action and a table of string rows. setFrame changes
 * the action, and findRow looks up a row by its numeric first entry.
 */
import java.util.Vector;

public class Stage {
//Instance
	GameScreen game = null;
	int state=0;
	int baseState;
	Counter parent = null;

	int count;
	int effectFrame = 0;
	boolean active = true;
	
	int startX = 0;
	int startY = 0;
	Vector items;
	Vector table;	
	int actorId;
	int height;

	/**
	 * Switching to a different action restarts its wait counter; an action number past the
	 * animation's count falls back to action 0.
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
	
	int lifetime;
	int frame = 0;
	int wait = 0;
//Constructors
	//stage init
	public Stage(GameScreen game, int startX, int startY, int actorId, int height, Vector table, int lifetime) {
		this.game = game;
		this.startX = startX;
		this.startY = startY;
		this.items=null;
		this.actorId = actorId;
		this.height = height;
		
		this.lifetime = lifetime;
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
			if (temp.size() == 0) {
				continue loop;
			}
			// A first entry that isn't a number makes parseInt throw out of this method.
			if (Integer.parseInt((String) temp.elementAt(0)) == row) {
				return temp;
			}
		}
		return null;
	}
}
