/**
 * Pairs a MovingActor with hit points, starting at 1, and an alive flag used by ShootMission.
 */
public final class TargetEntry {
    MovingActor actor;
    int hp;
	/**
     * 表示任务中的角色是否存活。
     * <p>默认值为 true，表示角色存活。
     * <p>如果设置为 false，表示角色已死亡或被销毁。
	 */
    boolean alive = true;
    
    public TargetEntry(MovingActor actor) {
        this.actor = actor;
        hp = 1;
        alive = true;
    }
}
