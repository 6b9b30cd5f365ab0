import javax.microedition.lcdui.Image;

public final class Stage2 {
	/** The set's id (@id), also its index in Weapon.sets */
    int stageNumber;
    /** 标题 */
    String title;
	String mapName = null;
	Image preview = null;
	/** Items may be discarded (@isDrop) */
    boolean loaded;
	/** Supplies, used on a general (@isU) */
	boolean locked;
	/** Equipment (@isE) */
	boolean visited;
	/** Weapons, held in a general's main slot (@isW) */
	boolean cleared;
    int rank;
    WeaponInfo[] frames;
	/** Sold in the shops (@isShopShow) */
	boolean available;
    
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
