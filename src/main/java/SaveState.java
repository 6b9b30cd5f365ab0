/**
 * Holds what the canvas reads from its record stores at start: the canvas for the mini-game
 * bests, and progress for the finished flag.
 */
public final class SaveState {
	GameCanvas canvas;
	SaveState progress;
	boolean finished;

	public SaveState(SaveState progress, GameCanvas canvas) {
		this.canvas = canvas;
		// Without a record of its own to fill, it fills itself.
		this.progress = progress == null ? this : progress;
	}
}
