/**
 * How a skill effect is laid out, read from the <init> block of its effect script.
 */
public final class BattleConfig {
	Animation animation;
	/** "" places the effect at the target's origin; see Battler.startUltra for the others. */
	String layout = "";
	boolean reversed;
	/** Copies per target. */
	int count;
	/** Ticks between two copies on the same target. */
	int interval;

	public BattleConfig(GameScreen game) {
	}
}
