import javax.microedition.lcdui.Image;

public final class Stage2 {
	/** The set's id (@id), also its index in Weapon.sets */
    int id;
    /** 标题 */
    String title;
	String imagePath = null;
	Image preview = null;
	/** Items may be discarded (@isDrop) */
    boolean discardable;
	/** Supplies, used on a general (@isU) */
	boolean supplies;
	/** Equipment (@isE) */
	boolean equipment;
	/** Weapons, held in a general's main slot (@isW) */
	boolean weapons;
    int imageId;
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
