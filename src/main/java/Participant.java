/**
 * One copy of a skill effect on one target.
 */
public final class Participant {
	Battler unit;
	int x;
	int y;
	/** Ticks left before it starts. */
	int delay;
	/** Frame of the effect animation. */
	int progress;
	boolean mirrored;
	boolean finished;
}
