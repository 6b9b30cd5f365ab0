import javax.microedition.lcdui.Image;

public final class Stage2 {
	/** 关卡编号 */
    int stageNumber;
    /** 标题 */
    String title;
	String mapName = null;
	Image preview = null;
	/** 是否已加载 */
    boolean loaded;
	/** 是否锁定 */
	boolean locked;
	/** 是否被访问过 */
	boolean visited;
	/** 是否已清空 */
	boolean cleared;
    int rank;
    WeaponInfo[] frames;
	/** 是否被隐藏 */
	boolean hidden;
    
    /**
     * Linear search by id that returns null when nothing matches. frames must not be null or hold
     * null entries.
     */
    final WeaponInfo findFrame(int key) {
        int u = this.frames.length;
        for (int i = 0; i < u; ++i) {
            WeaponInfo k = this.frames[i];
            if (k.id == key) return k;
        }

        return null;
    }
}
