/**
 * Pairs a MovingActor with a tick countdown and an alive flag.
 */
public final class TimedActor {
	MovingActor actor;
	int remaining;
	boolean alive;
	public TimedActor(MovingActor actor, int time) {
		this.actor = actor;
		remaining = time;
		alive = true;
	}
}
