/*
 * Holds one command record: an id passed to Counter's constructor, plus optional position, size,
 * text, item list, point lists, owner battler and stage. Each constructor first resets the same
 * defaults (null references, fixedBattle true) and then fills only its own fields. Several
 * constructors pass a fixed id to super and ignore their first int.
 */
import java.util.Vector;

public final class Command extends Counter {
	int ID;
	int x;
	int y;
	int w;
	int h;
	Vector items;
	int points[];
	int ys[];
	Battler owner;
	String text;
	boolean fixedBattle;
	String str;
	Stage stage;

	/**
	 * Sets x and y but leaves ID at 0.
	 */
	Command(int id, int x, int y) {
		super(id);
		items = null;
		points = null;
		ys = null;
		owner = null;
		fixedBattle = true;
		str = null;
		this.x = x;
		this.y = y;
	}

	Command(int i, int j, int k, int l) {
		super(i);
		items = null;
		points = null;
		ys = null;
		owner = null;
		fixedBattle = true;
		str = null;
		ID = j;
		x = k;
		y = l;
	}

	/**
	 * The only constructor that sets w and h.
	 */
	Command(int i, int j, int k, int l, int i1) {
		super(i);
		items = null;
		points = null;
		ys = null;
		owner = null;
		fixedBattle = true;
		str = null;
		x = j;
		y = k;
		w = l;
		h = i1;
	}

	/**
	 * Fixed id 89; i is not stored.
	 */
	Command(int i, String s, int j, int k, int l) {
		super(89);
		items = null;
		points = null;
		ys = null;
		owner = null;
		fixedBattle = true;
		str = null;
		text = s;
		ID = j;
		x = k;
		y = l;
	}

	/**
	 * Always id 38; the flag is assigned last, so it replaces the default of fixedBattle.
	 */
	Command(int i, Vector vector, int j, int k, boolean flag) {
		super(38);
		items = null;
		points = null;
		ys = null;
		owner = null;
		fixedBattle = true;
		str = null;
		items = vector;
		x = j;
		y = k;
		fixedBattle = flag;
	}

	/**
	 * Fixed id 36; only owner is set.
	 */
	Command(int i, Battler battler) {
		super(36);
		items = null;
		points = null;
		ys = null;
		owner = null;
		fixedBattle = true;
		str = null;
		owner = battler;
	}

	Command(int i, int j) {
		super(i);
		items = null;
		points = null;
		ys = null;
		owner = null;
		fixedBattle = true;
		str = null;
		ID = j;
	}

	Command(int i, int j, Stage stageRef) {
		super(i);
		items = null;
		points = null;
		ys = null;
		owner = null;
		fixedBattle = true;
		str = null;
		ID = j;
		stage = stageRef;
	}

	/**
	 * Fixed id 22, with i unused.
	 */
	Command(int i, int j, int k, int l, Stage stageref) {
		super(22);
		items = null;
		points = null;
		ys = null;
		owner = null;
		fixedBattle = true;
		str = null;
		ID = j;
		x = k;
		y = l;
		stage = stageref;
	}

	/**
	 * Fixed id 35; ID is forced to 0 and j is not stored.
	 */
	Command(int i, int j, int k, int l, String string) {
		super(35);
		items = null;
		points = null;
		ys = null;
		owner = null;
		fixedBattle = true;
		str = null;
		ID = 0;
		str = string;
		x = k;
		y = l;
	}

	/**
	 * Both arrays are kept by reference, so later changes by the caller show up here.
	 */
	Command(int i, int pointList[], int yList[], int xpos, int ypos) {
		super(i);
		items = null;
		points = null;
		ys = null;
		owner = null;
		fixedBattle = true;
		str = null;
		points = pointList;
		ys = yList;
		x = xpos;
		y = ypos;
	}
}
