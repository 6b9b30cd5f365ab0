/**
 * One entry of the battle's action queue (see BattleHandler.update); critical starts false.
 */
public final class MapData {
	int frameCount;

	int rows;
	int cols;
	int[] sizes;
	int damage;
	/** Per target: the hp change. */
	int[] layers;
	/** Per target: the skill's effect. */
	Bonus[] bonuses;
	int offsetX;
	int offsetY;
	Battler top;
	Battler bottom;
	boolean critical = false;
}
