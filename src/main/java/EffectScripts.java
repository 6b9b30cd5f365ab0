/**
 * The effect script of each skill, as loadSkills read it.
 */
public final class EffectScripts {

	public EffectScripts(GameScreen game) {
	}

	static String getPath(int effectId) {
		return Battle.skillScripts[effectId];
	}
}
